/*
 * Runs one order sync in the background behind a progress dialog. It authenticates with up to four
 * tries, refreshes user or chemist details and the multi-firm links, can send pending receipts,
 * exports unsent orders and then pulls back their server statuses. doInBackground returns 1 only
 * when a final re-check finds no order still waiting, and onPostExecute turns that result and
 * authResult into a title and a message. An activity can detach and reattach during the run;
 * whichever of onPostExecute or attach runs with a context present shows the result alert.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alrotia.liveorder.HomeAct;
import com.alrotia.liveorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SyncOrders extends AsyncTask<Void, Void, Integer> {

	HomeAct parentActivity = null;

	/**
	 * Context used for the dialogs; it is null between detach and the next attach, so the
	 * background code uses the application context instead.
	 */
	Context ctx;
	DB mDb;
	String firmCondn;
	WS ws = new WS();
	/**
	 * authResult starts null and each step runs only while it is still "true". onPostExecute
	 * recognises "true", "false", "serverError" and "networkError"; any other value leaves the
	 * result fields empty.
	 */
	String authResult, dlgMsg, dlgReceiptMsg;
	ProgressDialog pDlg;
	/**
	 * The result alert. It stays non-null after DlgDispose, and attach reads a non-null ad as
	 * meaning the result was already produced, so it does not bring the progress dialog back.
	 */
	public AlertDialog ad = null;
	public String resultTitle = "", resultMsg = "";
	/**
	 * The sent count is reported against the unsent count, so 3 sent out of 5 pending reads "3/5
	 * orders exported."
	 */
	int sent_count = 0, sentReceiptCount = 0;
	int unsent_count = 0, unsentReceiptCount = 0;
	private boolean isRecSend = false;

	/**
	 * firmCondn is computed once, here. Every query in the run is scoped by it.
	 */
	public SyncOrders(Context c, DB db, boolean isRecSend) {
		this.ctx = c;
		mDb = db;
		firmCondn = ToolBox.getFirmCondn(mDb, false);
		this.isRecSend = isRecSend;
	}

	/**
	 * Uses App.db and sends no receipts. The new task is still PENDING, so attach here only
	 * records the activity.
	 */
	SyncOrders(HomeAct activity) {
		this(activity, App.db, false);
		attach(activity);
	}

	/**
	 * Rebinds the task to a recreated activity. While the task runs with no alert yet, a new
	 * progress dialog is shown on the new context, and its text starts again from the
	 * authentication message. After the task finishes, the stored result is shown again as an
	 * alert.
	 */
	public void attach(HomeAct activity) {
		this.parentActivity = activity;
		this.ctx = activity;
		Log.e("attach", "SyncOrders");
		if (this.getStatus() == Status.RUNNING && ad == null) {
			DlgDispose();
			pDlg = new ProgressDialog(ctx);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Authenticating User...");
			pDlg.setCancelable(false);
			pDlg.setCanceledOnTouchOutside(false);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();
		} else if (this.getStatus() != Status.PENDING) { // a pending task has no result to show yet
			DlgDispose();
			showAlert();
		}
	}

	/**
	 * Drops the references to the old activity and closes its dialogs. The background work keeps
	 * running.
	 */
	public void detach() {
		Log.e("detach()", "SyncOrders");
		parentActivity = null;
		ctx = null;
		DlgDispose();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("SendData", "STARTTT!!!");

		// Both doInBackground and onPostExecute close the database at the end.
		mDb.open();

		// Not cancelable, so the user cannot dismiss it while the sync runs.
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Authenticating User...");
		pDlg.setCancelable(false);
		pDlg.setCanceledOnTouchOutside(false);
		pDlg.setIcon(R.drawable.app_icon);
		pDlg.show();
	}

	/**
	 * Works through these steps in order: authenticate, refresh user details, refresh multi-firm
	 * rows, send receipts, export orders, then fetch server statuses. A step runs only while
	 * authResult is still "true", and the pending-order re-check at the end runs in every case.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		// the application context throughout: ctx is null once the activity detaches
		ToolBox.setMobileDataEnabled(App.getInstance(), true, true);

		// Only row 0 is read below, so at least one firm row must match firmCondn.
		List<String[]> userInfo = mDb.getUserData("tbl_firm_mst", new String[] { "c_service_id", "c_firm_code", "c_imei", "c_user_name",
				"c_admin_psw" }, firmCondn, null);

		// 0 - ServiceID, 1 - FirmCode, 2 - IMEI, 3 - user name, 4 - Password

		if (checkNetwork()) {
			// Any answer other than null or "serverError" ends the loop at once, including
			// "false". For example, three serverErrors followed by "true" end with "true", while
			// four serverErrors leave "serverError".
			int trial = 0;
			// retry up to four times on server connectivity errors
			while ((authResult == null || authResult.equalsIgnoreCase("serverError")) && trial < 4) {
				authResult = ws.authenticate(new String[] { userInfo.get(0)[0], userInfo.get(0)[1], userInfo.get(0)[2], userInfo.get(0)[3],
						userInfo.get(0)[4] });
				trial++;
			}
		} else {
			// With no network, every later step gated on "true" is skipped.
			authResult = "networkError";
		}

		if (authResult.equalsIgnoreCase("true")) {
			if (!App.isChemist) {
				String userInfoData = ws.callService(new String[] { App.firmCode, App.userCode, "", "100v2", ToolBox.getTabDet(App.getInstance()), "" });

				// For a user, the reply must contain at least one LoginID row and must update
				// tbl_user_info; if either fails, the run is reported as failed authentication.
				if (userInfoData != "serverError") {
					if (XMLfunctions.ParseData(userInfoData, "LoginID", "Mastersrow").length > 0) {
						if (!ToolBox.updateUserInfo(userInfoData, "c_code = '" + App.userCode + "' and " + firmCondn)) {
							authResult = "false";
						}
					} else {
						authResult = "false";
					}
				} else {
					authResult = "serverError";
				}
			} else {
				// For a chemist, all three tables are cleared before saveChemistInfo runs. If that
				// call fails, authResult becomes "false" and the later steps are skipped.
				mDb.deleteRows("tbl_firm_mst", null);
				mDb.deleteRows("tbl_chem_mst", null);
				mDb.deleteRows("tbl_user_info", null);

				if (!ToolBox.saveChemistInfo(App.userCode, App.password, App.getInstance())) {
					authResult = "false";
				}
			}

		}

		if (authResult.equalsIgnoreCase("true")) {
			String multiData = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "100MLT", "", "" });

			if (multiData != "serverError") {
				int nResults = XMLfunctions.ParseData(multiData, "c_multi_firm_code", "Mastersrow").length;

				// The rows for this firm are deleted before the reply's rows are inserted, so a
				// reply with zero rows leaves none.
				mDb.deleteRows("tbl_multi_firm_det", "c_multi_firm_code = '" + App.firmCode + "'");

				// Each insert parses the whole reply three times and takes the i-th value of each
				// column. The columns are expected to line up by index.
				for (int i = 0; i < nResults; i++) {
					mDb.insertRow(new String[] { "c_multi_firm_code", "c_firm_code", "n_firm_no" }, new String[] {
							XMLfunctions.ParseData(multiData, "c_multi_firm_code", "Mastersrow")[i],
							XMLfunctions.ParseData(multiData, "c_firm_code", "Mastersrow")[i],
							XMLfunctions.ParseData(multiData, "n_firm_no", "Mastersrow")[i] }, "tbl_multi_firm_det");
				}
			} else {
				authResult = "serverError";
			}
		}

		if (authResult.equalsIgnoreCase("true")) {

			if (isRecSend) {
				// each pending receipt once, whether it settles several bills or none
				String sqlQ = " select n_temp_srno from tbl_chem_rec where n_status = -1 and " + firmCondn + " ";

				mDb.open();
				List<String[]> pendingReceipts = mDb.getUserData(sqlQ);
				mDb.close();

				// Every receipt with status -1 counts as unsent, and the count of receipts sent
				// comes from sendAllReceipts.
				unsentReceiptCount = pendingReceipts.size();
				String[] receiptNoList = new String[pendingReceipts.size()];
				Log.e("recCounttttt", pendingReceipts.size() + "~");
				for (int i = 0; i < pendingReceipts.size(); i++) {
					receiptNoList[i] = pendingReceipts.get(i)[0];
					Log.e("recCounttttt111", pendingReceipts.size() + "~");

				}

				this.sentReceiptCount = ToolBox.sendAllReceipts(receiptNoList);// for receipt-export
			}

			mDb.updateSyncDate(firmCondn);

			// Pending orders are those with status 'CNF', or 'SNT' with server status -1. They are
			// picked by temporary number, since a server number may not exist yet.
			List<String[]> newOrders = mDb
					.getUserData("tbl_orders", new String[] { "n_temp_orderNo" },
							"((c_status = 'SNT' and n_server_status = -1) or (c_status = 'CNF')) and " + firmCondn, null);

			unsent_count = newOrders.size();
			dlgMsg = "Syncing with LiveOrder server...";
			// Runs onProgressUpdate on the UI thread, which shows dlgMsg in the progress dialog.
			publishProgress();

			Log.e("SendDataaaaaaaaaaaaaaa", "here" + unsent_count);

			// If the network is lost here, no orders are sent and the re-check at the end returns
			// 0.
			if (checkNetwork() && unsent_count > 0) {
				Log.i("SendData", "UNSENT ORDERS > ZERO  = " + unsent_count);

				// Export all unsent orders to server
				for (int i = 0; i < unsent_count; i++) {
					String dataString = ToolBox.generateOrderString(mDb, newOrders.get(i)[0]);
					Log.i("dataString", dataString);
					String result = "";

					if (!App.isChemist) {
						// The service version depends on App.isPhpServer for users. Chemists send
						// a blank user code.
						result = ws.callService(new String[] { App.firmCode, App.userCode, App.password, App.isPhpServer ? "110v7" : "110v6",
								dataString, "" });
					} else {
						result = ws.callService(new String[] { App.firmCode, "", App.password, "110v6", dataString, "" });
					}

					// An order that gets a server error or no number stays pending, and the loop
					// goes on to the next one, so one failure does not stop the others.
					if (!result.equalsIgnoreCase("serverError")) {
						String newSrNo = ToolBox.serverNo(result, "orderNo");
						Log.i("SendData TEST srNo :", "" + newSrNo);

						// a positive order number; 0, none or a non-number leaves the order unsent
						if (newSrNo != null) {
							// update orders table and order item table as per the server
							// codes and
							// change status to 'SNT' which means sent

							mDb.updateData("tbl_orders", new String[] { "n_orderNo", "c_status" }, new String[] { newSrNo, "SNT" },
									"n_temp_orderNo = " + newOrders.get(i)[0]);

							// The items are keyed by the temporary number too, so after this the
							// order and its items carry the same server number.
							mDb.updateData("tbl_order_items", new String[] { "n_orderNo" }, new String[] { newSrNo },
									"n_temp_orderNo = " + newOrders.get(i)[0]);

							if (App.isPhpServer) {
								// Only on this server kind does export itself clear the -1 status
								// and take the order out of the pending filter. On the other kind
								// the status is left as it was, and verifyAllOrders runs next.
								mDb.updateData("tbl_orders", new String[] { "n_server_status" }, new String[] { "0" },
										"n_temp_orderNo = " + newOrders.get(i)[0]);
								updateFavItems(newOrders.get(i)[0]); // verifyAllOrders skips it now, so its items feed "Favourite Item Help" here
							}

							// Counts only orders that received a server number.
							sent_count++;
						}
					}
				}
			}

			// checking orders
			ToolBox.verifyAllOrders(mDb, firmCondn);

			// Any exception here, such as a non-numeric order number or an entry without '~', is
			// logged. Entries after it in the same reply are not applied, and the run still
			// reaches the re-check.
			try {
				// get the orders SRs & their current status in remote server
				if (!App.isPhpServer) {

					// The reply's orderStats field holds entries such as "1201~3|1202~5". Each
					// entry sets the server status of the order whose number comes before '~'; for
					// example, order 1201 gets 3.
					String orderData = generateOrderString();
					String syncStat = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "112", orderData, "" });

					Log.i("TEST", syncStat);
					if (syncStat != "serverError") {
						// Only the first row is read. An empty parse throws and is caught below.
						String orderStats = XMLfunctions.ParseData(syncStat, "orderStats", "Mastersrow")[0];

						if (orderStats.trim().length() != 0) {
							// A limit of -1 keeps empty entries. An empty entry has no second part
							// and throws.
							String[] eachOrderStat = orderStats.split("\\|", -1);

							for (int i = 0; i < eachOrderStat.length; i++) {
								String sr = eachOrderStat[i].split("\\~", -1)[0];
								String serverStatus = eachOrderStat[i].split("\\~", -1)[1];

								Log.e("SERVERSTATUSSSSSSSSSS", serverStatus + " no " + sr);

								mDb.updateData("tbl_orders", new String[] { "n_server_status" }, new String[] { serverStatus }, "n_orderNo = "
										+ Long.parseLong(sr.trim()));
							}
						}
					}
				} else {
					// Uses the static helper: comma-joined numbers scoped by the App firm settings
					// rather than firmCondn.
					String orderData = generateOrderString(ctx);
					String syncStat = ws.callService(new String[] { App.firmCode, App.userCode, App.password, "112v2", orderData, "" });

					if (syncStat != "serverError") {
						for (HashMap<String, String> orderStat : XMLfunctions.ParseData(syncStat, new String[] { "n_srno", "n_status" },
								"Mastersrow")) {
							String sr = orderStat.get("n_srno").trim();
							String status = orderStat.get("n_status").trim();
							Log.e("SERVER-STATUS-SYNCORDER", status + "-");
							// Server codes are remapped as 4→2, 12→3, 5→4, 6→5 and 7→6, and any
							// other code is stored unchanged. So a server 12 is stored as 3, and a
							// 2 stays 2.
							if (status.equalsIgnoreCase("4")) {
								status = "2";
							} else if (status.equalsIgnoreCase("12"))
							{
								status = "3";
							} else if (status.equalsIgnoreCase("5")) {
								status = "4";
							} else if (status.equalsIgnoreCase("6")) {
								status = "5";
							} else if (status.equalsIgnoreCase("7")) {
								status = "6";
							}

							App.db.updateData("tbl_orders", new String[] { "n_server_status" }, new String[] { status }, "n_orderNo = "
									+ Long.parseLong(sr));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// RE-VERIFY TO CONFIRM ALL-OK
		List<String[]> newOrders = mDb
				.getUserData("tbl_orders", new String[] { "n_orderNo" },
						"((c_status = 'SNT' and n_server_status = -1) or (c_status = 'CNF')) and " + firmCondn, null);

		Log.e("INCOMPPPPPPPPPP", newOrders.size() + " no ");

		Log.i("SendData", "doInBack over");

		// This check runs whatever authResult is. onPostExecute uses the returned value only
		// together with authResult.
		if (newOrders.size() == 0) { // if all orders are synced
			// update time-stamp when unsent orders are zero or all send were successful
			String dStr = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
			mDb.updateData("tbl_user_info", new String[] { "d_last_export" }, new String[] { dStr }, "c_code = '" + App.userCode + "' and "
					+ firmCondn);

			mDb.close();
			return 1;
		} else {
			mDb.close();
			return 0;
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		pDlg.setMessage(dlgMsg);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.i("SendData", "onPostExecute");

		mDb.close();

		pDlg.dismiss();

		// the application context: ctx is null while the activity is detached
		ToolBox.setMobileDataEnabled(App.getInstance(), false, true);

		if (authResult.equalsIgnoreCase("true") && result == 1) {
			ToolBox.playSound(App.getInstance(), "syncFinish");
		} else {
			ToolBox.playSound(App.getInstance(), "error");
		}

		if (authResult.equalsIgnoreCase("true")) {
			String detOrder = "";
			if (sent_count > 0) {
				detOrder = "\n\n" + sent_count + "/" + unsent_count + " orders exported. ";
			}

			String detReceipt = "";
			if (sentReceiptCount > 0) {
				detReceipt = "\n\n" + sentReceiptCount + "/" + unsentReceiptCount + " Receipt exported. ";
			}

			// Each count line appears only when something was sent. A 0 result is titled "Network
			// Error" whatever the cause.
			if (result == 0) { // first incomplete send details
				resultMsg = "Data Sync Incomplete. Please try again. " + detOrder + " " + detReceipt;
				resultTitle = "Network Error";
			} else {
				resultMsg = "Orders Synchronization complete. " + detOrder + " " + detReceipt;
				resultTitle = "Success";
			}
		} else if (authResult.equalsIgnoreCase("false")) {
			resultMsg = "User Authentication failed. Please contact support.";
			resultTitle = "Error!";
		} else if (authResult.equalsIgnoreCase("serverError")) {
			resultMsg = "Network Error. Please try again.";
			resultTitle = "LiveOrder";
		} else if (authResult.equalsIgnoreCase("networkError")) {
			resultMsg = "Network Unavailable, Please try again.";
			resultTitle = "LiveOrder";
		}

		if (ctx != null) showAlert(); // else attach shows it
		Log.i("SendData", "OVERRR!!!");
	}

	/**
	 * The alert shows resultTitle and resultMsg, closes any progress dialog first and sits on the
	 * right edge, centred vertically.
	 */
	private void showAlert() {
		ad = new AlertDialog.Builder(ctx)
				.setTitle(resultTitle)
				.setMessage(resultMsg)
				.setIcon(R.drawable.app_icon)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ad.dismiss();
						// Opens a new instance of the context's own class, so the current screen
						// starts again.
						Intent intent = new Intent(ctx, ctx.getClass());
						ctx.startActivity(intent);
					}
				}).create();

		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		ad.getWindow().setAttributes(wmlp);

		if (pDlg != null) {
			pDlg.dismiss();
		}

		ad.show();
	}

	/**
	 * Dismisses the dialogs but keeps the references, which attach relies on.
	 */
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

	/**
	 * For each item of the order: if no row exists for that item, customer and firm, a row is
	 * inserted with count 1, the ordered quantity and today's date. Otherwise the count goes up by
	 * 1 and the quantity is added. For example, count 2 and quantity 10 plus an order of 5 become
	 * count 3 and quantity 15. The last-purchase date changes only on insert, and the order row
	 * must exist, because row 0 is read below.
	 */
	public void updateFavItems(String tempOrderNo) {

		// 0 - Code, 1 - qty, 2 - firm code
		String d_lastPur = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()); // today's date

		List<String[]> items = mDb.getUserData("tbl_order_items", new String[] { "c_code", "n_qty" , "c_firm_code"}, "n_temp_orderNo =  "
				+ tempOrderNo, null);

		// 0 - customer code
		String custCode = mDb.getUserData(
				"select c_chem_code from tbl_orders  where n_temp_orderNo = " + tempOrderNo).get(0)[0];

		// update favTable
		for (int i = 0; i < items.size(); i++) {
			List<String[]> itemExist = mDb.getUserData("select c_code from tbl_fav_item where c_code = '" + items.get(i)[0]
					+ "' and c_cust_code = '" + custCode + "' and c_firm_code = '"+ items.get(i)[2] +"'");

			// if item for this customer doesn't exist then insert
			if (itemExist.size() == 0) {

				mDb.insertRow(new String[] { "c_firm_code", "c_cust_code", "c_code", "n_count", "n_qty", "d_last_pur" }, new String[] {
						items.get(i)[2], custCode, items.get(i)[0], "1", items.get(i)[1], d_lastPur }, "tbl_fav_item");
			} else // UPDATE
			{
				String query = "update tbl_fav_item set n_count = n_count + 1, n_qty = n_qty + " + items.get(i)[1] + " where c_cust_code = '"
						+ custCode + "' and c_code = '" + items.get(i)[0] + "' and c_firm_code = '"+ items.get(i)[2] +"'";
				mDb.execSQL(query);
			}
		}
	}

	/**
	 * Joins the order numbers with '|', so orders 11, 12 and 13 give "11|12|13", and no orders
	 * give "".
	 */
	private String generateOrderString() {
		String dataString = "";

		// export orders with status 'SENT' and sql status ">=" -1. here sql status -1 means yet to be exported to server
		String condition = "c_status = 'SNT' and n_server_status >= -1 and " + firmCondn;

		if (!App.isPhpServer) {
			// export orders with status 'SENT' and sql status ">" -1. here sql status -1 means yet to be exported to server
			condition = "c_status = 'SNT' and n_server_status > -1 and " + firmCondn;
		}

		List<String[]> items = mDb.getUserData("tbl_orders", new String[] { "n_orderNo" }, condition, null);

		for (int i = 0; i < items.size(); i++) {
			dataString = dataString + items.get(i)[0];
			if (i != items.size() - 1) {
				dataString = dataString + "|";
			}
		}
		return dataString;
	}

	/**
	 * A network counts as available when it is connected or connecting; this says nothing about
	 * whether the server can be reached.
	 */
	public boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * The firm scope comes from App. With several firms, say A and B, it becomes c_firm_code in
	 * ('A','B'); otherwise it is the single firm code. The numbers are comma-joined, and the query
	 * reads App.db.
	 */
	public static String generateOrderString(Context ctx) {
		String dataString = "";

		String firmCondn = "";
		if (App.isMultiFirm == true) {
			String code = "";

			for (int i = 0; i < App.multiFirms.size(); i++) {
				if (i > 0) {
					code = code + ",";
				}

				code = code + "'" + App.multiFirms.get(i)[0] + "'";
			}

			firmCondn = "c_firm_code in (" + code + ")";
		} else {
			firmCondn = "c_firm_code = '" + App.firmCode + "'";
		}

		// export orders with status 'SENT' and sql status ">" -1. here sql status -1 means yet to
		// be exported to server
		String condition = "c_status = 'SNT' and n_server_status > -1 and " + firmCondn;

		List<String[]> items = App.db.getUserData("tbl_orders", new String[] { "n_orderNo" }, condition, null);

		for (int i = 0; i < items.size(); i++) {
			dataString = dataString + items.get(i)[0];
			if (i != items.size() - 1) {
				dataString = dataString + ",";
			}
		}
		return dataString;
	}

}
