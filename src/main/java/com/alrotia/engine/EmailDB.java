/*
 * Zips the app's LiveOrderDB database into the cache directory and mails it as an attachment
 * through GMailSender, with the firm and user codes in the subject. A progress dialog shows each
 * step's message, and an alert reports the outcome. Mobile data is switched on at the start of the
 * background work and off in onPostExecute. The background step returns "networkError",
 * "attachmentError", "serverError" or "success", and the temporary zip is deleted on every path
 * after it is created.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.alrotia.liveorder.R;

import java.io.File;

public class EmailDB extends AsyncTask<Void, String, String> {

	Context ctx;
	ProgressDialog pDlg;
	/**
	 * Fixed recipient for every database mail.
	 */
	String E_MAIL = "db-reports@example.com";

	public EmailDB(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("EmailDB", "onPreExecute");
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Initializing...");
		pDlg.setCancelable(false);
		pDlg.setIcon(R.drawable.app_icon);
		// If the dialog cannot be shown, the stack trace is printed and the task carries on.
		try {
			pDlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected String doInBackground(Void... arg0) {
		ToolBox.setMobileDataEnabled(ctx, true,true);

		publishProgress("Checking network connection...");

		if (!ToolBox.checkNetwork(ctx)) {
			return "networkError";
		}

		publishProgress("Compressing...");

		// Only the one database file goes into the archive.
		String filePaths[] = { ctx.getDatabasePath("LiveOrderDB").getPath() };
		Compress c = new Compress(filePaths,
				ctx.getCacheDir() + "/LiveOrderDB.zip");
		c.zip(false);

		final GMailSender sender = new GMailSender();

		sender.setTo(E_MAIL);
		sender.setSubject("DB - Firm:" + App.firmCode + "  UserCode:"+App.userCode);

		try {
			sender.addAttachment(
					"LiveOrderDB.zip",
					ctx.getCacheDir() + "/LiveOrderDB.zip");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ATTACHMENT OF FILE :  LiveOrderDB.zip", "ERRORR!!! ");
			// Removes the zip here, because this path returns before the send block's finally.
			new File(ctx.getCacheDir(),"LiveOrderDB.zip").delete();
			return "attachmentError";
		}

		publishProgress("Sending E-mail...");

		try {
			// A false return and an exception both map to "serverError". The finally block deletes
			// the zip in either case and on success.
			if (!sender.send()) {
				return "serverError";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("SENDING FUNCTION", "ERRORR!!! ");
			return "serverError";
		} finally {
			new File(ctx.getCacheDir(),"LiveOrderDB.zip").delete();
		}

		return "success";
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Replaces the dialog text with each published step message.
		pDlg.setMessage(values[0]);

		try {
			// This sleep runs on the UI thread, so each step message stays visible for at least
			// half a second while the UI is blocked.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		super.onPostExecute(result);
		ToolBox.setMobileDataEnabled(ctx, false,true);
		pDlg.dismiss();
		// Any result other than the three error codes, in practice "success", falls through to the
		// success alert.
		if(result.equalsIgnoreCase("networkError")){
			ToolBox.playSound(ctx,"error");
			new AlertDialog.Builder(ctx)
			.setTitle("Attention")
			.setMessage(
							"Please check your internet connection and try again!")
			.setCancelable(false).setIcon(R.drawable.app_icon)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
		else if(result.equalsIgnoreCase("serverError") || result.equalsIgnoreCase("attachmentError")){
			ToolBox.playSound(ctx,"error");
			new AlertDialog.Builder(ctx).setTitle("Attention").setMessage("Error while sending, please try again!").setCancelable(false).setIcon(R.drawable.app_icon)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}else{
			ToolBox.playSound(ctx,"syncFinish");
			new AlertDialog.Builder(ctx)
			.setTitle("LiveOrder")
			.setMessage("Database mailed to Acme Soft. Please inform support.")
			.setCancelable(false).setIcon(R.drawable.app_icon)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}

	}
}
