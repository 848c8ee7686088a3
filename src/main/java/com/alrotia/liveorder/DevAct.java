/*
 * Provides a support screen with three actions: emailing a zipped copy of the local database,
 * restoring a database through ToolBox, and resetting the app. A tap on the send button asks for
 * confirmation. pullDB then copies the database file to external storage and zips it, and the
 * DBSending task mails the zip off the UI thread and deletes both copies whatever the outcome. The
 * reset action clears the firm code and the chemist flag, in memory and in preferences, before
 * relaunching the launcher activity. onCreate and onConfigurationChanged run the same inflate,
 * bind and label steps, because every inflation replaces the buttons.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.alrotia.engine.App;
import com.alrotia.engine.Compress;
import com.alrotia.engine.DB;
import com.alrotia.engine.EmailAttachmentSender;
import com.alrotia.engine.ToolBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class DevAct extends Activity {

	SharedPreferences sPref;
	Button btnPullDB, btnPushDB, btnResetApp;
	DB mDb = App.db;

	/**
	 * Created in DBSending.onPreExecute and dismissed in onPostExecute; it is held at activity
	 * level so both callbacks reach the same instance.
	 */
	ProgressDialog pDlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_dev);
		sPref = PreferenceManager.getDefaultSharedPreferences(DevAct.this);

		initializeViews();
		setListeners();
		// The label set in code replaces the layout's text, so it must be applied again after each
		// setContentView.
		btnPullDB.setText("Send DB for support");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is inflated again, so the old button references point at discarded views and
		// must be looked up and wired again.
		setContentView(R.layout.act_dev);
		initializeViews();
		setListeners();
		btnPullDB.setText("Send DB for support");
	}

	private void initializeViews() {
		btnPullDB = (Button) findViewById(R.id.btn_pull_db);
		btnPushDB = (Button) findViewById(R.id.btn_push_db);
		btnResetApp = (Button) findViewById(R.id.btn_reset_app);
	}

	private void setListeners() {
		btnPullDB.setOnClickListener(mClickListener);
		btnPushDB.setOnClickListener(mClickListener);
		btnResetApp.setOnClickListener(mClickListener);

		// A long press calls ToolBox.pullDB directly, with no confirmation and no email; returning
		// true consumes the event so the short-click handler does not also run.
		btnPullDB.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ToolBox.pullDB(DevAct.this);
				return true;
			}
		});
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_pull_db:
				new AlertDialog.Builder(DevAct.this)
						.setTitle("Attention!")
						.setMessage("Send database to C-Square?")
						.setIcon(R.drawable.app_icon)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// pullDB runs on the UI thread and finishes before the
										// task starts, since the task attaches the zip that pullDB
										// writes.
										pullDB(DevAct.this);
										new DBSending().execute(new String[0]);
									}

								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).show();
				break;

			case R.id.btn_push_db:
				// Restoring is handed entirely to ToolBox, with no confirmation dialog.
				ToolBox.pushDB(DevAct.this);

				break;

			case R.id.btn_reset_app:
				new AlertDialog.Builder(DevAct.this)
						.setTitle("Attention!")
						.setMessage("Reset application?")
						.setIcon(R.drawable.app_icon)
						.setPositiveButton("Confirm",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										App.firmCode = "";
										ToolBox.resetApp(DevAct.this);

										// The chemist flag is kept both in preferences and in App,
										// and both are cleared so the stored value and the running
										// process agree.
										if (App.isChemist) {
											SharedPreferences.Editor editor = sPref
													.edit();
											editor.putBoolean("IsChemist", false);
											editor.commit();
											App.isChemist = false;
										}

										/*
										 * Relaunch the app's launcher activity
										 */

										Intent i = getBaseContext()
												.getPackageManager()
												.getLaunchIntentForPackage(
														getBaseContext()
																.getPackageName());

										// CLEAR_TOP drops any activities above an existing
										// instance of the launcher activity in the task instead of
										// stacking a new copy on top.
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}

								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										return;
									}
								}).show();
				break;

			}
		}
	};

	/**
	 * Static so it can be called without an instance. It copies the database file LiveOrderDB to
	 * LiveOrderDB.db in external storage, then zips that copy to /sdcard/LiveOrderDB.zip. Any
	 * failure, such as a missing database or unwritable storage, is caught here and shown in a
	 * short toast instead of being thrown to the caller.
	 */
	public static void pullDB(Context ctx) {
		File currentDB = ctx.getDatabasePath("LiveOrderDB");
		File backupDB = new File(Environment.getExternalStorageDirectory(),
				"LiveOrderDB.db");
		try {
			FileChannel src = new FileInputStream(currentDB).getChannel();
			FileChannel dst = new FileOutputStream(backupDB).getChannel();
			// Opening the output stream truncates any earlier copy, and transferFrom writes
			// src.size() bytes starting at position 0.
			dst.transferFrom(src, 0, src.size());
			src.close();
			dst.close();

			File filelocation = new File(
					Environment.getExternalStorageDirectory(), "LiveOrderDB.db");
			String[] filesToZip = { filelocation.getAbsolutePath() };
			String zipPath = "/sdcard/LiveOrderDB.zip";
			new Compress(filesToZip, zipPath).zip(false);
		}

		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ctx, "Failed to Pull DB." + e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the DBSending background thread because it does network I/O. It sends the zip with
	 * the App mail credentials over SMTP on port 587, with the firm code, user code and build
	 * version in the body. It returns one of two fixed strings, and doInBackground compares
	 * against these exact literals.
	 */
	private String sendEmail() {

		String fromMail = App.emailId;
		String passwd = App.mailPassword;

		String subject = "LiveOrder Tab Application Issue";

		String body = "Hi, \n\nPFA. \n" + "Extra details which can help to "
				+ "resolve the issue faster, if any: \n\n" + "DB - "
				+ "Firm:" + App.firmCode + "  UserCode:" + App.userCode
				+ " AppVersion:" + BuildConfig.VERSION_NAME + "-";

		File extStore = Environment.getExternalStorageDirectory();
		String zipFilePath = "LiveOrderDB.zip";
		File zipfile = new File(extStore, zipFilePath);

		try {
			EmailAttachmentSender.sendEmailWithAttachments("smtp.gmail.com",
					"587", fromMail, passwd, "support@mail.example", subject,
					body, zipfile);

			System.out.println("Email sent.");
			return "Email sent";
		} catch (Exception e) {
			System.out.println("Could not send email.");
			e.printStackTrace();
			return "Could not send email";
		}
	}

	/**
	 * Sends the zip off the UI thread. doInBackground only records an outcome in toast_flag; all
	 * UI work, including deleting the two temporary files, happens in onPostExecute on the UI
	 * thread.
	 */
	private class DBSending extends AsyncTask<String, String, String> {

		/**
		 * Set to mailsend, mailNotsend or noNetwork by doInBackground; if it stayed empty,
		 * onPostExecute would only dismiss the dialog.
		 */
		String toast_flag = "";

		@Override
		protected void onPreExecute() {
			// Keeps the screen from turning off while the send is running.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			pDlg = new ProgressDialog(DevAct.this);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Processing...");
			// The dialog cannot be cancelled, so the user stays on it until onPostExecute
			// dismisses it.
			pDlg.setCancelable(false);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// With no network the email is never attempted.
			if (ToolBox.checkNetwork(DevAct.this)) {
				String send_mail = sendEmail();
				Log.e("StatusSendd", send_mail + "--");

				if (send_mail.equalsIgnoreCase("Email sent")) {

					toast_flag = "mailsend";
				} else if (send_mail.equalsIgnoreCase("Could not send email")) {

					toast_flag = "mailNotsend";
				}
			} else {
					toast_flag = "noNetwork";
			}

			// The outcome travels through toast_flag rather than through the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pDlg.dismiss();
			// In each of the three outcomes both the .db copy and the .zip are deleted, so the
			// database copy does not stay in external storage; only the toast text differs.
			if (toast_flag.equalsIgnoreCase("mailsend")) {

				File currentDB = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.db");
				File zipfile = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.zip");
				currentDB.delete();
				zipfile.delete();
				Toast.makeText(DevAct.this, "Mail sent successfully", Toast.LENGTH_SHORT).show();
			} else if (toast_flag.equalsIgnoreCase("mailNotsend")) {

				File currentDB = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.db");
				File zipfile = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.zip");
				currentDB.delete();
				zipfile.delete();
				Toast.makeText(DevAct.this,
						"Could not send email,Please try again", Toast.LENGTH_SHORT).show();
			} else if (toast_flag.equalsIgnoreCase("noNetwork")) {

				File currentDB = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.db");
				File zipfile = new File(
						Environment.getExternalStorageDirectory(),
						"LiveOrderDB.zip");
				currentDB.delete();
				zipfile.delete();
				Toast.makeText(DevAct.this,
						"Please check your internet connection", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
