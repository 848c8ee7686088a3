/*
 * Uploads locally stored receipts to a web service in the background, with a progress dialog and
 * then an alert that reports the result. onPreExecute opens the database and shows the dialog.
 * doInBackground authenticates with the credentials in tbl_firm_mst, then sends each receipt by
 * its temporary number, marks the ones the server accepts in tbl_chem_rec and counts them in
 * sent_count. onPostExecute records the export time, closes the database and chooses an alert from
 * authResult and the returned code. The alerts shown for "true", "false", "serverError" and
 * "networkError" run rAfterTask from their OK button when it is not null.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alrotia.liveorder.R;
import com.alrotia.liveorder.ReceiptEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SendReceipts extends AsyncTask<String, Void, Integer>{
	Context ctx;
	DB db;
	WS ws = new WS();
	
	ProgressDialog pDlg;
	String dlgMsg;
	
	/**
	 * Condition fragment from ToolBox.getFirmCondn, built once in the constructor and appended to
	 * the sync-date update, the joined lookup (as "rec." + firmCondn) and the export-time update.
	 */
	String firmCondn;
	/**
	 * Temporary receipt numbers passed to execute; each one is matched against n_temp_srno.
	 */
	String[] recNos;
	Runnable rAfterTask;
	/**
	 * Null until doInBackground sets it; onPostExecute compares it with "true", "false",
	 * "serverError" and "networkError", and any other value shows no alert.
	 */
	String authResult;
	ReceiptEntry receipt = new ReceiptEntry();
	/**
	 * Number of receipts the server gave a number to; compared with recNos.length for the result
	 * code and shown in the alert, e.g. "2/3".
	 */
	int sent_count = 0;
	
	/**
	 * Stays empty unless the SMS branch stores the failure text.
	 */
	String smsResult="";
	
	public SendReceipts(Context ctx, DB db, Runnable rAfterTask) {
		
		this.ctx = ctx;
		this.db=db;
		this.rAfterTask = rAfterTask;
		
		firmCondn = ToolBox.getFirmCondn(db, false);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("SendReciepts", "STARTTT!!!");
		
		// Opened here and closed in onPostExecute; the reads and updates in doInBackground run in
		// between.
		db.open();
		
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Authenticating User...");
		// The dialog cannot be dismissed by the user, so it stays up until onPostExecute dismisses
		// it.
		pDlg.setCancelable(false);
		pDlg.setCanceledOnTouchOutside(false);
		pDlg.setIcon(R.drawable.app_icon);
		// A failure to show is only printed, and the task carries on without a visible dialog.
		try{
			pDlg.show();	
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	protected Integer doInBackground(String... tempSrNos) {
		// Mobile data is switched on for the upload; onPostExecute switches it off again.
		ToolBox.setMobileDataEnabled(ctx, true, true);
		
		this.recNos = tempSrNos;
		
		// Only the first row is used, and its five columns go to authenticate in this order.
		List<String[]> firmDet = db.getUserData("tbl_firm_mst",
				new String[] { "c_service_id", "c_firm_code", "c_imei", "c_user_name", "c_admin_psw" }, firmCondn, null);
	
		if(ToolBox.checkNetwork(ctx)) {
			// retry authentication up to 4 times while there is no answer or the server fails
			for(int retryCount = 0; (authResult==null || authResult.equalsIgnoreCase("serverError")) && retryCount<4; retryCount++){
				authResult = ws.authenticate(new String[]{firmDet.get(0)[0], firmDet.get(0)[1], firmDet.get(0)[2], firmDet.get(0)[3], firmDet.get(0)[4]});
			}
		} else {
			// With no network no attempt is made; this value selects the "Network Unavailable"
			// alert.
			authResult = "networkError";
		}
		
		// Any other answer skips every upload, so sent_count stays 0.
		if(authResult.equalsIgnoreCase("true")){
			
			db.updateSyncDate(firmCondn);
			
			// publishProgress makes onProgressUpdate show dlgMsg on the UI thread.
			dlgMsg = "Syncing with LiveOrder server...";
			publishProgress();
			for (int i = 0; i < recNos.length; i++) {
				String data = ToolBox.generateReceiptString(db, recNos[i]);
				// The receipt string goes fifth, after the firm code, user code and password held
				// in App.
				String[] param = new String[]{App.firmCode, App.userCode, App.password, "113v1", data, ""};
				String response = ws.callService(param);
				// Sent only when the server gives the receipt a number: its n_srno replaces the
				// temporary number, and the status becomes 1. An error reply or 0 leaves it pending.
				String srNo = ToolBox.serverNo(response, "n_srno");
				if(srNo != null) {
					int res = db.updateData("tbl_chem_rec", new String[]{"n_srno","n_status"}, new String[]{srNo,"1"}, "n_temp_srno = "+recNos[i]);
					Log.e("RECSENDDDDDDDD", ""+res+"   ~~~~~");
					sent_count++;
					// Looks up the receipt total and the customer phone by joining tbl_chem_mst
					// with tbl_chem_rec on the temporary number.
					if(App.isDevVersion){
					db.open();
					List<String[]> amountAndPhone = db.getUserData("select rec.n_total, chemst .c_phone from tbl_chem_mst chemst" +
									" left join tbl_chem_rec rec on (rec.c_chem_code = chemst .c_code ) " +
									"where rec.n_temp_srno = "+recNos[i]+" "+" and rec." + firmCondn +" "  ); 
					db.close();
					// A phone value that is not a number, e.g. "98-765", makes parseDouble throw,
					// which skips the SMS part but leaves sent_count already counted.
					try
			        {
			         // validates that the phone number is numeric
			         Double phoneNo=Double.parseDouble(amountAndPhone.get(0)[1]) ;
			         // Goes on only when the user flag n_rec_sms reads "1"; a failed SIM check
			         // stores the failure text in smsResult.
			         if(ToolBox.getUserFlag (db, "n_rec_sms").toString().equalsIgnoreCase("1")){
			         Log.e("SMSCHECK",ToolBox.getUserFlag (db,"n_rec_sms").toString());
			         Log.e("Send SMS",amountAndPhone.get(0)[0] +" - "+ amountAndPhone.get(0)[1]);
			        	 if(ToolBox.checkSimStatus (ctx)){
						        String phNumber = amountAndPhone.get(0)[1].trim();
						        String msgBody = "Receipt for Amount Rs " + amountAndPhone.get(0)[0] + " is Generated and has been Sent for Processing";
						       
						        try
						        {
						        Log.e("Send SMS",phNumber+" - " +msgBody);
						        }
		
							  		catch(Exception e)
							  		{
								  	 Log.e("Send SMSException",amountAndPhone.get(0)[0] +" - "+ amountAndPhone.get(0)[1]);
								  	smsResult="SMS faild, please try again later!";
							  		}
						           }else
						           {
						           smsResult="SMS faild, please try again later!"; 
						           }
			         }
		              
		            }catch (NumberFormatException nfe)
			         {
		            	 Log.e("SMSERRORCATCH",nfe.toString());
			         }
					}
					
				}
			}
		}
		Log.i("SendReciepts", "doInBack over");
		// 3 of 3 sent gives 1, 2 of 3 gives 0; an empty recNos gives 1 because 0 equals 0.
		if(sent_count == recNos.length) return 1;
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		pDlg.setMessage(dlgMsg);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(smsResult.equalsIgnoreCase("SMS faild, please try again later!"))
		{
		 
		}
		Log.i("SendReciepts", "onPostExecute");
		// Mobile data is switched off whatever the outcome.
		ToolBox.setMobileDataEnabled(ctx, false, true);
		
		// Day-month-year with 24-hour time.
		SimpleDateFormat s = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String format = s.format(new Date());
		// The export time is written for this user even when authentication failed or nothing was
		// sent.
		db.updateData("tbl_user_info", new String[]{"d_last_export"}, new String[]{format}, "c_code = '"+ App.userCode+"' and "+firmCondn);
		db.close();
		
		pDlg.dismiss();
		
		// The success sound plays only when authentication passed and every receipt was sent.
		if (authResult.equalsIgnoreCase("true") && result==1)
			ToolBox.playSound(ctx, "syncFinish");
		else ToolBox.playSound(ctx, "error");
		
		AlertDialog ad;
		if(authResult.equalsIgnoreCase("true")){
			
			// Authentication passed but at least one receipt got no server number.
			if(result==0) {
				ad=new AlertDialog.Builder(ctx)
				.setTitle("Network Error")
				.setMessage("Order Sync Incomplete. Please try again.\n\n"+sent_count+"/"+recNos.length+" reciepts exported.")
				.setIcon(R.drawable.app_icon)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (rAfterTask != null)
		 					rAfterTask.run();
					}
				}).create();
				// The title feature is requested before show, and the gravity places the alert at
				// the right edge, centred vertically; each branch repeats this.
				ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
				wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				ad.getWindow().setAttributes(wmlp);
				ad.show();
			}else {
				// Only this alert is not cancelable, so the user leaves it through OK, which runs
				// rAfterTask; the others can be closed with back without running it.
				ad=new AlertDialog.Builder(ctx)
				.setTitle("Success")
				.setMessage("Receipt Synchronization complete.\n\n"+sent_count+"/"+recNos.length+" reciepts exported.")
				.setCancelable(false)
				.setIcon(R.drawable.app_icon)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (rAfterTask != null)
		 					rAfterTask.run();
					}
				}).create();
				ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
				WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
				wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				ad.getWindow().setAttributes(wmlp);
				ad.show();
			}
			
		}else if(authResult.equalsIgnoreCase("false")){
			ad=new AlertDialog.Builder(ctx)
			.setTitle("Error!")
			.setMessage("User Authentication failed. Please contact support.")
			.setIcon(R.drawable.app_icon)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (rAfterTask != null)
	 					rAfterTask.run();
				}
			}).create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
			wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			ad.getWindow().setAttributes(wmlp);
			ad.show();
		}else if(authResult.equalsIgnoreCase("serverError")){
			ad=new AlertDialog.Builder(ctx)
			.setTitle("LiveOrder")
			.setMessage("Network Error. Please try again.")
			.setIcon(R.drawable.app_icon)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (rAfterTask != null)
	 					rAfterTask.run();
				}
			}).create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
			wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			ad.getWindow().setAttributes(wmlp);
			ad.show();
		}else if(authResult.equalsIgnoreCase("networkError")){
			ad=new AlertDialog.Builder(ctx)
			.setTitle("LiveOrder")
			.setMessage("Network Unavailable, Please try again.")
			.setIcon(R.drawable.app_icon)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (rAfterTask != null)
	 					rAfterTask.run();
				}
			}).create();
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
			wmlp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			ad.getWindow().setAttributes(wmlp);
			ad.show();
		}
		Log.i("SendReciepts", "OVERRR!!!");
	}

}
