/*
 * Runs in the background to ask the web service for the latest published version id and compares
 * it with the installed version code. If the server's number is higher, it shows a dialog that
 * opens the app's store listing. Mobile data is switched on before the check and off again in
 * onPostExecute. autoCheck makes the check silent: there is no progress dialog, and the "no
 * network" and "already latest" toasts are skipped, but the update dialog still appears.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alrotia.liveorder.R;

public class CheckForUpdates extends AsyncTask<Void, Void, String> {
	
	Context ctx;
	ProgressDialog pDlg;
	/**
	 * Set on the background thread when there is no network and read in onPostExecute to choose
	 * the toast.
	 */
	String toast_flg = "";
	boolean autoCheck;

	public CheckForUpdates(Context ctx,boolean autoCheck) {
		this.ctx = ctx;
		this.autoCheck = autoCheck;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Checking for Software Updates...");
		pDlg.setCancelable(false);
		pDlg.setCanceledOnTouchOutside(false);
		pDlg.setIcon(R.drawable.search_light);
		// The dialog is always built, because onPostExecute dismisses it whether or not it was
		// shown.
		if(!autoCheck)	pDlg.show();
	}

	@Override
	protected String doInBackground(Void... arg0) {
		ToolBox.setMobileDataEnabled(ctx, true,true);
		if (ToolBox.checkNetwork(ctx)) {

			String result = new WS().callService(new String[] { App.firmCode,
					App.userCode, "", "100VERLC",
					ToolBox.getTabDet(ctx), "" });

			// A server error, or a reply with no n_version_id row, becomes null, so onPostExecute
			// only parses replies that have at least one version row.
			if (result.equals("serverError")
					|| XMLfunctions.ParseData(result, "n_version_id", "Mastersrow").length <= 0) result = null;
			return result;
		}else{
			toast_flg = "nonetwork";
		}
		return null;
	}

	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		pDlg.dismiss();
		ToolBox.setMobileDataEnabled(ctx, false,true);
		if (result == null) {
			if (toast_flg.equals("nonetwork") && !autoCheck) Toast.makeText(ctx, "Network Unavailable, Please try again.", Toast.LENGTH_SHORT).show();
			return ;
		}
			// An n_show_notif of 0 adds a Cancel button. Any other value leaves only "Update Now"
			// on a non-cancelable dialog, which forces the update.
			int show_notif = Integer.parseInt(XMLfunctions.ParseData(result,
					"n_show_notif", "Mastersrow")[0]);

			int prev_version = Integer.parseInt(XMLfunctions.ParseData(result,
					"n_version_id", "Mastersrow")[0]);

			int cur_version = ToolBox.getVersionCode(ctx);

			// For example, a server id of 42 against an installed 41 shows the dialog, while 41
			// against 41 gives the "latest version" toast, and only on a manual check.
			if (prev_version > cur_version) {
				final AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
				ad.setTitle("LiveOrder").setCancelable(false)
						.setMessage("Please Update New Version From Playstore.")
						.setIcon(R.drawable.app_icon)
						.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String appPackageName = ctx.getPackageName();
                                // Tries the store app's market URI first and falls back to the web
                                // listing when no activity handles it.
                                try {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        });
				if (show_notif == 0) ad.setNegativeButton("Cancel", null);
				ad.show();

			} else if (!autoCheck) Toast.makeText(ctx, "You are using latest version of LiveOrder!!", Toast.LENGTH_SHORT).show();
		}

	}
