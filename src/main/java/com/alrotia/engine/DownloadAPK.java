/*
 * Downloads the app's APK from a fixed URL into the app's external files directory, showing a
 * horizontal progress dialog and holding a partial wake lock while it runs. After the download,
 * the archive is kept only if its signatures match the installed package's signatures. Otherwise
 * it is deleted. doInBackground returns null on success, or "networkError", "serverError" or
 * "error". attach and detach let the hosting HomeAct be swapped while the task runs: detach drops
 * the context and dialogs, and attach either rebuilds the progress dialog or shows the stored
 * result alert, which covers results that arrived while detached.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alrotia.liveorder.HomeAct;
import com.alrotia.liveorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadAPK extends AsyncTask<Void, Integer, String> {

	Context ctx;
	ProgressDialog pDlg;
	PowerManager.WakeLock wakeLock;
	/**
	 * Set by attach and cleared by detach.
	 */
	HomeAct parentActivity = null;
	/**
	 * Filled in onPostExecute and read by showAlert, so the result alert can be rebuilt later on a
	 * newly attached activity.
	 */
	public String resultTitle = "", resultMsg = "";
	/**
	 * Holds the result alert. attach treats a running task with no alert as still downloading.
	 */
	public AlertDialog ad = null;
	/**
	 * Highest percentage published so far.
	 */
	int perc = 0;
	/**
	 * Set in onPreExecute and used by the download, the signature check and the Install button.
	 */
	String filePath = "";
	private String apkUrl = "";


	public DownloadAPK(Context ctx) {
		this.ctx = ctx;
		// The URL is fixed at construction, so App.isPhpServer must already be set when the task
		// is created.
		if(App.isPhpServer) apkUrl = "http://www.apk-downloads.example/apkdownload/liveconnect/liveorder.apk";
		else  apkUrl = "http://www.apk-downloads.example/apkdownload/liveorder.apk";
	}

	public void attach(HomeAct parentActivity) {
		Log.e("attachhhhhhhhhhhh", "DownloadAPK");
		this.parentActivity = parentActivity;
		ctx = parentActivity;

		// The new progress dialog starts at 0 and catches up on the next publishProgress.
		if (getStatus() == AsyncTask.Status.RUNNING && ad == null) {
			DlgDispose();
			pDlg = new ProgressDialog(ctx);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Downloading...");
			pDlg.setIndeterminate(false);
			pDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDlg.setCancelable(false);
			pDlg.setCanceledOnTouchOutside(false);
			pDlg.setMax(100);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();
		} else {
			// TASK ENDED, THROW ALERT
			DlgDispose();
			// Rebuilds the alert from resultTitle and resultMsg on the new context.
			showAlert();
		}
	}

	/**
	 * Dismisses both dialogs but keeps the references, so ad stays non-null afterwards.
	 */
	public void DlgDispose() {
		if (pDlg != null) {
			Log.e("pDlgStatus", "NotNull");
			pDlg.dismiss();
		} else
			Log.e("pDlgStatus", "Null");
		if (ad != null) {
			Log.e("adStatus", "NotNull");
			ad.dismiss();
		} else
			Log.e("adStatus", "Null");
	}

	public void detach() {
		Log.e("detach()", "DownloadAPK");
		parentActivity = null;
		// A null ctx makes onPostExecute skip the alert, leaving it for the next attach.
		ctx = null;
		DlgDispose();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("DownloadAPK", "STARTTT!!!");
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Downloading...");
		pDlg.setIndeterminate(false);
		pDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDlg.setCancelable(false);
		pDlg.setCanceledOnTouchOutside(false);
		pDlg.setMax(100);
		pDlg.setIcon(R.drawable.app_icon);
		pDlg.show();

		// Keeps the CPU running while the screen is off during the download, and is released in
		// onPostExecute.
		PowerManager pm = (PowerManager) ctx
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
		wakeLock.acquire();

		// The file name is fixed, so each download overwrites the last one.
		filePath = ctx.getExternalFilesDir(null).getPath() + "/LiveOrder.apk";

	}

	@Override
	protected String doInBackground(Void... arg0) {

		if (!ToolBox.checkNetwork(ctx)) return "networkError";

		// Read before the download so the signature check afterwards uses these locals rather than
		// ctx.
		PackageManager packageManager = ctx.getPackageManager();
		String packageName = ctx.getPackageName();

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {

			URL url = new URL(ToolBox.serverUrl(apkUrl));
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK, so we don't mistakenly save error report
			// instead of the file
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("DownloadAPK exception",
						"Server returned HTTP "
								+ connection.getResponseCode() + " "
								+ connection.getResponseMessage());
				return "serverError";
			}

			// this will be useful to display download percentage
			// might be -1: server did not report the length
			int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
			output = new FileOutputStream(filePath);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			// Progress uses long arithmetic, so total*100 cannot overflow. For example, 50000 of
			// 200000 bytes gives 25.
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				if (fileLength > 0) // only if total length is known
					publishProgress((int) (total * 100 / fileLength));
				output.write(data, 0, count);
			}

		} catch (Exception e) {
			// Any failure while connecting, reading or writing reports "error". The finally block
			// still closes the streams and the connection.
			return "error";
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}

		// Runs only after the output stream is closed, so the whole file is on disk when it is
		// inspected.
		if (!hasOwnSignature(packageManager, packageName, filePath)) {
			new File(filePath).delete();
			return "error";
		}
		return null;

	}

	/**
	 * Returns true only when the archive has at least one signature and its signature array equals
	 * the installed package's, element by element and in the same order. A missing archive, an
	 * absent signature list or an unknown package returns false.
	 */
	private static boolean hasOwnSignature(PackageManager pm, String packageName, String apkPath) {
		try {
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
			PackageInfo own = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		pDlg.setIndeterminate(false);
		pDlg.setMax(100);
		// A value no higher than perc leaves perc unchanged, while a higher one replaces it.
		if (perc != 0 && perc >= progress[0]) {
			pDlg.setProgress(perc); // Same as before,
		} else {
			perc = progress[0];
			pDlg.setProgress(progress[0]);
		}
		pDlg.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Log.i("DownloadAPK", "JUST FINISHHH!!!");
		// Pairs with the acquire in onPreExecute.
		wakeLock.release();
		pDlg.dismiss();

		// set msg

		if (result != null) {
			// "serverError" and "error" share the generic message.
			resultMsg = result.equals("networkError") ? "Network Unavailable, Please try again." : "An unexpected error occurred, please try again.";
			resultTitle = "Download Failed!";
		} else {
			resultMsg = "APK Downloaded Successfully";
			resultTitle = "Success";
		}

		// throw alert based on result; while detached, attach throws it
		if (ctx != null) showAlert();
	}

	private void showAlert() {
		// Success is recognised by the title text that onPostExecute set.
		if (resultTitle.equalsIgnoreCase("Success")) {
			// throw installation alert

			ad = new AlertDialog.Builder(ctx)
					.setTitle("Success")
					.setMessage("APK Downloaded Successfully")
					.setIcon(R.drawable.app_icon)
					.setPositiveButton("Install",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Hands the downloaded file, by file URI and the APK MIME
									// type, to whatever activity installs packages.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setDataAndType(
											Uri.fromFile(new File(filePath)),
											"application/vnd.android.package-archive");
									ctx.startActivity(intent);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
								}
							}).show();
		} else {
			// throw alert with result msg

			ad = new AlertDialog.Builder(ctx)
					.setTitle(resultTitle)
					.setMessage(resultMsg)
					.setIcon(R.drawable.app_icon)
					.setCancelable(true)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// Clearing ad before opening HomeAct means a later attach does
									// not treat this alert as still showing.
									ad.dismiss();
									ad = null;
									Log.i("DownloadAPK", "FINISHHH!!!");
									Intent intent = new Intent(ctx,
											HomeAct.class);
									ctx.startActivity(intent);
								}
							}).create();
			// Places the failure alert centred vertically against the right edge of the screen.
			ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams lp = ad.getWindow()
					.getAttributes();
			lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			ad.getWindow().setAttributes(lp);
			ad.show();

		}
	}

}
