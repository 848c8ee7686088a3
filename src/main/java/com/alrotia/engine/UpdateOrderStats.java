/*
 * Runs an order-status refresh in the background behind a non-cancelable progress dialog.
 * doInBackground leaves the whole job to ToolBox.updateOrderStatus and keeps its result string.
 * onPostExecute then closes the database, turns mobile data off, plays a sound and builds the
 * result alert. attach and detach move ctx and the dialogs between activity instances, so the
 * alert comes either from onPostExecute or, when no context was attached then, from the next
 * attach.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alrotia.liveorder.HomeAct;
import com.alrotia.liveorder.R;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class UpdateOrderStats extends AsyncTask<Void, Void, Integer> {

	HomeAct parentActivity = null;

	Context ctx;
	DB mDb;
	/**
	 * This field is static, so it is shared by all instances, and each constructor overwrites it
	 * with the current App.firmCode.
	 */
	static String firmCondn;
	public String updateResult = "";
	ProgressDialog pDlg;
	public String resultTitleUpdate = "", resultMsgUpdate = "";

	WS ws = new WS();
	public AlertDialog ad = null;

	public UpdateOrderStats(Context c, DB db) {
		this.ctx = c;
		this.mDb = db;
		firmCondn = "c_firm_code = '" + App.firmCode + "'";
	}

	UpdateOrderStats(HomeAct activity) {
		this(activity, App.db);
		attach(activity);
	}

	public void attach(HomeAct activity) {
		this.parentActivity = activity;
		this.ctx = activity;
		// While the task runs with no alert yet, a fresh progress dialog goes on the new context.
		// After the run, the stored result is shown again.
		if (this.getStatus() == Status.RUNNING && ad == null) {
			DlgDispose();
			pDlg = new ProgressDialog(ctx);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Updating Status...");
			pDlg.setCancelable(false);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();
		} else if (this.getStatus() != Status.PENDING) { // a pending task has no result to show yet
			DlgDispose();
			showAlert();
		}
	}

	public void DlgDispose() {
		if (pDlg != null) {
			Log.e("pDlgStatus", "NotNull");
			pDlg.dismiss();
		} else {
			Log.e("pDlgStatus", "Null");
		}

		if (ad != null) {
			Log.e("adStatus", "NotNull");
			ad.dismiss();
		} else {
			Log.e("adStatus", "Null");
		}
	}

	public void detach() {
		Log.e("detach()", "UpdateOrderStats");
		parentActivity = null;
		ctx = null;
		DlgDispose();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("UpdateOrderStats", "STARTTT!!!");

		mDb.open();

		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Updating Status...");
		pDlg.setCancelable(false);
		pDlg.setIcon(R.drawable.app_icon);
		pDlg.show();
	}

	@Override
	public Integer doInBackground(Void... params) {

		// The return value is always 0; the real outcome is kept in updateResult.
		updateResult = ToolBox.updateOrderStatus(App.getInstance()); // ctx is null once the activity detaches

		return 0;

	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.i("UpdateOrderStats", "onPostExecute");

		mDb.close();

		// the application context: ctx is null while the activity is detached
		ToolBox.setMobileDataEnabled(App.getInstance(), false, true);

		pDlg.dismiss();

		resultTitleUpdate = "LiveOrder";

		// "networkError" and "serverError" get the same text. Any other non-success value leaves
		// resultMsgUpdate as it was, which is "" on the first run.
		if (updateResult.equalsIgnoreCase("success")) {
			ToolBox.playSound(App.getInstance(), "syncFinish");

			resultMsgUpdate = "Status updated successfully!";
		} else {
			ToolBox.playSound(App.getInstance(), "error");

			if (updateResult.equalsIgnoreCase("networkError")) {
				resultMsgUpdate = "Network Unavailable, Please try again.";
			}
			if (updateResult.equalsIgnoreCase("serverError")) {
				resultMsgUpdate = "Network Unavailable, Please try again.";
			}
		}
		// The alert is always titled with the fixed resultTitleUpdate, whatever the outcome.
		if (ctx != null) showAlert(); // else attach shows it

		Log.i("UpdateOrderStats", "OVERRR!!!");
	}

	/**
	 * The numbers of orders with status 'SNT' and a server status above -1 are joined with '|'; no
	 * matching orders give "".
	 */
	public String generateOrderString() {
		String dataString = "";

		String condition = "c_status = 'SNT' and n_server_status > -1 and " + firmCondn;

		List<String[]> items = mDb.getUserData("tbl_orders", new String[] { "n_orderNo" }, condition, null);

		for (int i = 0; i < items.size(); i++) {
			dataString = dataString + items.get(i)[0];
			if (i != items.size() - 1) {
				dataString = dataString + "|";
			}
		}
		return dataString;
	}

	public void showAlert() {
		ad = new AlertDialog.Builder(ctx).setTitle(resultTitleUpdate).setMessage(resultMsgUpdate).setIcon(R.drawable.app_icon).setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The OK button moves to HomeAct only from another screen. On HomeAct, the
						// click adds nothing beyond the button's default behaviour.
						if (!ctx.getClass().equals(HomeAct.class)) {
							ad.dismiss();
							Intent intent = new Intent(ctx, HomeAct.class);
							ctx.startActivity(intent);
						}
					}
				}).create();

		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		ad.getWindow().setAttributes(wmlp);
		ad.show();
	}

	/**
	 * Returns true only when a connection opens within the 1500 ms connect timeout; any exception
	 * gives false.
	 */
	public boolean checkNetwork() {
		boolean result = true;

		try {
			URL url = new URL(ToolBox.serverUrl("http://www.orderhost.example/"));
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(1500);
			conn.connect();

			Log.i("checkNetwork", "NETWORK OK");
		} catch (Exception e) {
			result = false;
			Log.i("checkNetwork", "NETWORK ERROR " + e.toString());
		}

		return result;
	}
}
