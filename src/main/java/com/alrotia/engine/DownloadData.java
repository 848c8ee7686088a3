/*
 * Runs a master-data import in the background. onPreExecute opens the database and shows a
 * horizontal progress dialog. doInBackground authenticates with up to four attempts, refreshes
 * user, multi-firm and version details, and then takes one of two paths: a full import, which
 * starts one thread per download slot (each calls downloadTasks with its slot number) and waits
 * for all of them, or a stock-only refresh. The download threads share the XMLError and
 * processResult fields to report failures, and they move the dialog forward through publishProg.
 * onPostExecute closes the database, builds the result text from authResult, XMLError and
 * processResult, and shows it in an alert; attach and detach carry the dialogs across activity
 * recreation.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alrotia.liveorder.HomeAct;
import com.alrotia.liveorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Progress is published as decimal strings: "0" only refreshes the dialog message, and any
 * positive value advances the bar by that many points.
 */
public class DownloadData extends AsyncTask<Void, String, Void>{

	/**
	 * Set in onPostExecute and read by showAlert; both start empty, so an alert built before the
	 * task finishes has no title or message.
	 */
	public String resultTitle, resultMsg;

	/**
	 * Stays null until the first authentication attempt. After that, onPostExecute branches on
	 * "true", "false", "serverError" or "networkError"; any other value keeps the default title
	 * and leaves resultMsg unchanged.
	 */
	String authResult;

	/**
	 * Text pushed onto the progress dialog on every onProgressUpdate, so it survives a dialog
	 * rebuilt by attach.
	 */
	String dlgMsg;

	/**
	 * Starts as "success". Any download action that gets "serverError" overwrites it, and it is
	 * never set back, so one failed request marks the whole run incomplete.
	 */
	String processResult;

	HomeAct parentActivity = null;

	/**
	 * Null between detach and the next attach; onPostExecute only shows the alert while this is
	 * set.
	 */
	Context ctx;

	ProgressDialog pDlg;

	public AlertDialog ad;

	/**
	 * Opened in onPreExecute and closed in onPostExecute; every download thread uses the same
	 * instance meanwhile.
	 */
	DB mDb ;

	WS ws;

	XMLProcessor xProcessor ;

	/**
	 * Holds the most recent thread started by publishProg; both wait loops in doInBackground check
	 * it before returning.
	 */
	Thread progThread ;

	private long startTime;

	/**
	 * Built once and appended to every WHERE clause; firm code AB gives " c_firm_code = 'AB'",
	 * with the leading space already included.
	 */
	String firmCondn;

	SharedPreferences sPref;

	/**
	 * When true, doInBackground skips the threaded import and fetches only the stock list.
	 */
	boolean refreshStockOnly;

	/**
	 * Re-enabled and recoloured in onPostExecute once the run ends.
	 */
	Button btnImport;

	/**
	 * The task must be executed after construction. The thread array size decides which slots
	 * exist: 19 for the PHP server (slots 0–18) and 12 otherwise (slots 0–11).
	 */
	public DownloadData(Context c, DB myDb, Button btnImport, boolean onlyRefreshStock){
		ws = new WS();
		resultTitle = ""; resultMsg = "";
		ad = null;
		parentActivity = null;
		processResult = "success";
		XMLError = false;
		count = 0;
		// Also serves as the limit for the count check at the end of downloadTasks.
		this.phpThreads = 19;
		downloadThreads = new Thread[App.isPhpServer? phpThreads: 12];
		proCount = 0;
		ctx = c;
		mDb = myDb;
		refreshStockOnly = onlyRefreshStock;
		xProcessor = new XMLProcessor(mDb, ctx);
		// sqlEscapeString quotes the firm code and escapes it, so the fragment can be concatenated
		// straight into SQL.
		firmCondn	= " c_firm_code = " + DatabaseUtils.sqlEscapeString(App.firmCode);
		sPref = PreferenceManager.getDefaultSharedPreferences(c);
		this.btnImport = btnImport;
	}

	/**
	 * Called with a new activity and the last known progress. While the task is running and no
	 * result alert exists, the progress dialog is rebuilt at proCount; in any other case the
	 * result alert is rebuilt from resultTitle and resultMsg.
	 */
	public void attach(HomeAct activity, int proCount){
		parentActivity = activity;
		ctx = activity;

		// The message resets to the authentication text until the next onProgressUpdate writes
		// dlgMsg back.
		if(this.getStatus() == Status.RUNNING  && ad == null){
			DlgDispose();
			pDlg = new ProgressDialog(ctx);
			pDlg.setTitle("Please wait");
			pDlg.setMessage("Authenticating User...");
			pDlg.setIndeterminate(false);
			pDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDlg.setCancelable(false);
			pDlg.setCanceledOnTouchOutside(false);
			pDlg.setMax(100);
			pDlg.setProgress(proCount);
			pDlg.setIcon(R.drawable.app_icon);
			pDlg.show();

		}
		else{
			DlgDispose();
			showAlert();
		}
	}

	/**
	 * Drops the activity references so later callbacks do not touch the old window; onPostExecute
	 * then skips showAlert and leaves that to attach.
	 */
	public void detach(){
		Log.e("detach()", "DownloadData");
		parentActivity = null;
		ctx = null;
		DlgDispose();
	}

	/**
	 * Only dismisses the dialogs; pDlg and ad keep their references, and attach depends on ad
	 * being non-null to tell a finished run apart.
	 */
	public void DlgDispose(){
		if(pDlg != null){
			Log.e("pDlgStatus", "NotNull");
			pDlg.dismiss();
		}
		else{
			Log.e("pDlgStatus", "Null");

		}
		if(ad != null){
			Log.e("adStatus", "NotNull");
			ad.dismiss();
		}
		else{
			Log.e("adStatus", "Null");
		}

	}

	
	/**
	 * Runs on the UI thread before doInBackground, so the database is open before any download
	 * thread queries it.
	 */
	protected void onPreExecute() {
		super.onPreExecute();
		mDb.open();

		// On API 15 and below, the whole run happens inside one transaction, which onPostExecute
		// ends before closing the database.
		if(ToolBox.deviceAPI() <= 15 ){
			mDb.beginTransact(); 
		}
		// Dismisses any dialog left from an earlier attach before this one replaces it.
		if(pDlg != null)
			pDlg.dismiss();
		pDlg = new ProgressDialog(ctx);
		pDlg.setTitle("Please wait");
		pDlg.setMessage("Authenticating User...");
		pDlg.setIndeterminate(false);
		pDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDlg.setCancelable(false);
		pDlg.setCanceledOnTouchOutside(false);
		pDlg.setMax(100);
		pDlg.setIcon(R.drawable.app_icon);
		pDlg.show();
		// Starting point for the elapsed time shown in onPostExecute.
		startTime = System.currentTimeMillis();
	}

	
	protected Void doInBackground(Void... voids) {
		Log.e("doInBackground", "STARTED");
		// Mobile data is switched on here and switched off again in onPostExecute.
		// the application context throughout: ctx is null once the activity detaches mid-import
		ToolBox.setMobileDataEnabled(App.getInstance(), true, true);
		// Takes the first firm row for this firm code and sends its five columns as the
		// credentials, so at least one row must exist.
		List<String[]> fDet = mDb.getUserData(
				"tbl_firm_mst",
				new String[] { "c_service_id", "c_firm_code", "c_imei", "c_user_name", "c_admin_psw" },
				firmCondn, null);
		// Without a network the auth calls are skipped and authResult becomes "networkError".
		if(ToolBox.checkNetwork(App.getInstance())){
			int count = 0;
			// Retries only while there is no answer or a server error, with at most four calls:
			// serverError, serverError, true makes three. The local count shadows the field of the
			// same name.
			while((authResult == null || authResult.equalsIgnoreCase("serverError")) && count < 4){
				// Both branches send the same five credentials.
				if(!App.isChemist){
					authResult = ws.authenticate(new String[]{fDet.get(0)[0],fDet.get(0)[1],fDet.get(0)[2],fDet.get(0)[3],fDet.get(0)[4]});
				}
				else{
					authResult = ws.authenticate(new String[]{fDet.get(0)[0],fDet.get(0)[1],fDet.get(0)[2],fDet.get(0)[3],fDet.get(0)[4]});
				}
				count += 1;
			}
		}
		else{
			authResult = "networkError";
		}

		// After a successful authentication, a chemist user has the firm, chemist and user tables
		// cleared and rebuilt by saveChemistInfo. Any other user fetches service "100v2", and the
		// result counts as success only if it has LoginID rows and updateUserInfo accepts it.
		if(authResult.equalsIgnoreCase("true")){

			if(App.isChemist){
				mDb.deleteRows("tbl_firm_mst", null);
				mDb.deleteRows("tbl_chem_mst", null);
				mDb.deleteRows("tbl_user_info", null);
				if(ToolBox.saveChemistInfo(App.userCode, App.password, App.getInstance())){
					authResult =  "true";
				}
				else{
					authResult = "false";
				}
			}
			else{
				String result = ws.callService(new String[]{App.firmCode, App.userCode, "", "100v2", ToolBox.getTabDet(App.getInstance()), ""});
				if(!result.equals("serverError")){
					String[] ids = XMLfunctions.ParseData(result, "LoginID","Mastersrow");
					if(ids.length > 0){
						if(ToolBox.updateUserInfo(result,"c_code = "  + DatabaseUtils.sqlEscapeString(App.userCode)  + " and " + firmCondn)){
							// The success path only prints; authResult stays "true".
							System.out.println("doNothing");
						}
						else{
							authResult = "false";
						}
					}
					else{
						authResult = "false";
					}
				}
				else{
					authResult = "serverError";
				}
			}
		}

		// Rebuilds this firm's rows in tbl_multi_firm_det. Row x takes the x-th value of each of
		// the three parsed columns, so the columns are expected to be the same length as the
		// c_multi_firm_code list.
		if(authResult.equalsIgnoreCase("true")){
			String result = ws.callService(new String[]{App.firmCode, App.userCode, App.password, "100MLT","",""});
			if(!result.equals("serverError")){
				int cr = XMLfunctions.ParseData(result, "c_multi_firm_code","Mastersrow").length;
				mDb.deleteRows("tbl_multi_firm_det", "c_multi_firm_code = " + DatabaseUtils.sqlEscapeString(App.firmCode));
				for(int x = 0; x < cr; x++){
					mDb.insertRow(new String[]{"c_multi_firm_code","c_firm_code","n_firm_no"},
							new String[]{XMLfunctions.ParseData(result, "c_multi_firm_code","Mastersrow")[x],
							XMLfunctions.ParseData(result, "c_firm_code","Mastersrow")[x],
							XMLfunctions.ParseData(result, "n_firm_no","Mastersrow")[x]}
							, "tbl_multi_firm_det");
				}
				// Called after the table is rewritten, so it sees the new multi-firm rows.
				ToolBox.checkMultiFirmAndSettings(mDb);
			}
			else{
				authResult = "serverError";
			}
		}

		// The version check runs whatever authResult holds. Any exception, such as a missing
		// n_show_notif or a non-numeric value, is printed and otherwise ignored.
		try{
			String result = ws.callService(new String[]{App.firmCode, App.userCode, App.password, "100VER","",""});
			if(!result.equals("serverError")){
				if(XMLfunctions.ParseData(result, "n_version_id", "Mastersrow").length > 0){
					int newVersionId = Integer.parseInt(XMLfunctions.ParseData(result, "n_version_id", "Mastersrow")[0]);
					int showNotif = Integer.parseInt(XMLfunctions.ParseData(result, "n_show_notif", "Mastersrow")[0]);
					// LatestVersion is stored only when the server asks for a notification;
					// otherwise the old stored value remains.
					if(showNotif == 1){
						sPref.edit().putInt("LatestVersion", newVersionId).apply();
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// The full import needs a successful authentication and must not be a stock-only run.
		if(authResult.equalsIgnoreCase("true") && !refreshStockOnly){
			Log.v("doInBackground", "auth success");
			// The sync date is recorded before any download starts, whether or not the downloads
			// later succeed.
			mDb.updateSyncDate(firmCondn);
			dlgMsg = "Downloading data...";
			// A change of "0" shows "Downloading data..." without moving the bar.
			publishProgress(new String[]{"0"});

			// Slot numbers match the action numbers in downloadTasks; priorities are only
			// scheduling hints, and every thread runs at the same time as the others.
			downloadThreads[0] = new Thread(){
				@Override
				public void run() {
					downloadTasks(0);
				}
			};
			downloadThreads[0].setPriority(Thread.MAX_PRIORITY);
			downloadThreads[0].start();

			downloadThreads[1] = new Thread(){
				@Override
				public void run() {
				}
			};
			downloadThreads[1].setPriority(Thread.MAX_PRIORITY);
			downloadThreads[1].start();

			downloadThreads[2] = new Thread(){
				@Override
				public void run() {
					// The chemist check sits inside run, so the thread still starts and ends at
					// once, and the wait loop still sees it reach TERMINATED.
					if(!App.isChemist)// don't download customer master for chemist
						downloadTasks(2);
				}
			};
			downloadThreads[2].setPriority(Thread.MAX_PRIORITY);
			downloadThreads[2].start();

			downloadThreads[3] = new Thread(){
				@Override
				public void run() {
					downloadTasks(3);
					// Receipt statuses are updated on this same thread, only after the
					// outstanding-bill download in action 3 has returned.
					ToolBox.updateReceiptStatus(App.getInstance());
					ToolBox.updateReceiptDownloadStatus(App.getInstance());
				}
			};
			downloadThreads[3].setPriority(Thread.MAX_PRIORITY);
			downloadThreads[3].start();

			downloadThreads[4] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download Area master for chemist
						downloadTasks(4);
				}
			};
			downloadThreads[4].setPriority(Thread.MIN_PRIORITY);
			downloadThreads[4].start();

			downloadThreads[5] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download Sales Ret for chemist
						downloadTasks(5);
				}
			};
			downloadThreads[5].setPriority(Thread.MIN_PRIORITY);
			downloadThreads[5].start();

			downloadThreads[6] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download Lost Orders for chemist
						downloadTasks(6);
				}
			};
			downloadThreads[6].setPriority(Thread.NORM_PRIORITY);
			downloadThreads[6].start();

			downloadThreads[7] = new Thread(){
				@Override
				public void run() {
					downloadTasks(7);
				}
			};
			downloadThreads[7].setPriority(Thread.NORM_PRIORITY);
			downloadThreads[7].start();

			downloadThreads[8] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download NH map for chemist
						downloadTasks(8);
				}
			};
			downloadThreads[8].setPriority(Thread.NORM_PRIORITY);
			downloadThreads[8].start();

			downloadThreads[9] = new Thread(){
				@Override
				public void run() {
					downloadTasks(9);
				}
			};
			downloadThreads[9].setPriority(Thread.NORM_PRIORITY);
			downloadThreads[9].start();

			downloadThreads[10] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download salesman map for chemist
						downloadTasks(10);
				}
			};
			downloadThreads[10].setPriority(Thread.MIN_PRIORITY);
			downloadThreads[10].start();

			downloadThreads[11] = new Thread(){
				@Override
				public void run() {
					if(!App.isChemist)// don't download bank master for chemist
						downloadTasks(11);
				}
			};
			downloadThreads[11].setPriority(Thread.MIN_PRIORITY);
			downloadThreads[11].start();

			// slots 12 and up exist only when the array was sized for the PHP server
			if(App.isPhpServer){
				downloadThreads[12] = new Thread(){
					@Override
					public void run() {
						if(!App.isChemist)// don't download customer schemes for chemist
							downloadTasks(12);
					}
				};
				downloadThreads[12].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[12].start();

				downloadThreads[13] = new Thread(){
					@Override
					public void run() {
						if(!App.isChemist)// don't download special rates for chemist
							downloadTasks(13);
					}
				};
				downloadThreads[13].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[13].start();

				downloadThreads[14] = new Thread(){
					@Override
					public void run() {
						if(!App.isChemist)// don't download customer category rates for chemist
							downloadTasks(14);
					}
				};
				downloadThreads[14].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[14].start();

				downloadThreads[15] = new Thread(){//Ref
					@Override
					public void run() {
						if(!App.isChemist)// don't download reference master for chemist
							downloadTasks(15);
					}
				};
				downloadThreads[15].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[15].start();

				downloadThreads[16] = new Thread(){//Manually recommended
					@Override
					public void run() {
						if(!App.isChemist)// don't download recommendations for chemist
							downloadTasks(16);
					}
				};
				downloadThreads[16].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[16].start();

				downloadThreads[17] = new Thread(){//Deleted Masters
					@Override
					public void run() {
						if(!App.isChemist)// don't download deleted masters for chemist
							downloadTasks(17);
					}
				};
				downloadThreads[17].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[17].start();

				downloadThreads[18] = new Thread(){//Get account details
					@Override
					public void run() {
						if(!App.isChemist)// don't download account details for chemist
							downloadTasks(18);
					}
				};
				downloadThreads[18].setPriority(Thread.MIN_PRIORITY);
				downloadThreads[18].start();
			}

			// wait for every download thread started and the progress thread
			boolean flag = false;
			// Polls every non-null slot again and again with no sleep until all of them and the
			// latest progress thread have reached TERMINATED.
			int i = 0;
			while(flag == false){

				flag = true;
				for(i = 0; i < downloadThreads.length;i++){
					if(downloadThreads[i] != null){
						if(downloadThreads[i].getState() != Thread.State.TERMINATED){
							flag = false;
						}
					}
				}
				// Only the progress thread started last is checked; earlier ones may still be
				// posting steps.
				if(progThread != null){
					if(progThread.getState() != Thread.State.TERMINATED){
						flag = false;
					}
				}
			}
			// the server's deletions (index 5000, thread 17) are applied once every download has finished
			deleteData();
		}
		else if(refreshStockOnly){
			// Reached whenever refreshStockOnly is set, whatever authResult holds. It requests
			// "102STK" from the stored stock date and queues 100 steps before parsing, so the bar
			// fills while processStockList runs.
			String lDate = ToolBox.getLDate(mDb, "stk");
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102STK","",lDate});
			if(!result.equalsIgnoreCase("serverError")){
				publishProg(100);
				if(xProcessor.processStockList(result) == 0){
					XMLError = true;
				}
			}
			else{
				processResult = "serverError";
			}
			// Waits for the 100 steps, about five seconds at 50 ms each, to finish, so the bar is
			// full before onPostExecute dismisses the dialog.
			int i = 0;
			while(i == 0){
				if(progThread != null && progThread.getState() != Thread.State.TERMINATED){
					continue;
				}
				i = 1;

			}
		}
		Log.v("doInBackground", "OVER");
		return null;
	}
	
	/**
	 * proCount keeps the larger of itself and the bar, and each step adds to that value. For
	 * example, proCount 10 with the bar at 10 gives 11. The ProgressBar clamps anything above its
	 * max of 100.
	 */
	protected void onProgressUpdate(String... changeVal) {
		super.onProgressUpdate(changeVal);
		int change = Integer.parseInt(changeVal[0]);
		pDlg.setMessage(dlgMsg);
		if(proCount > pDlg.getProgress()){
			System.out.println("doNothing");
		}
		else{
			proCount = pDlg.getProgress();
		}
		if(change > 0){
			pDlg.setProgress(proCount + change);
		}
	}

	
	/**
	 * The order matters here: the dialog goes first, then the transaction is ended before the
	 * database is closed, then mobile data is turned off and the import button restored.
	 */
	protected void onPostExecute(Void voids) {
		super.onPostExecute(voids);
		Log.e("onPostExecute", "ENTERED");
		String pageTitle = "LiveOrder";
		resultTitle = pageTitle;
		pDlg.dismiss();

		if(ToolBox.deviceAPI() <= 15 ){
			mDb.endTransact();
		}
		mDb.close();
		// the application context: ctx is null while the activity is detached
		ToolBox.setMobileDataEnabled(App.getInstance(), false, true);

		//Enable import button
		btnImport.setEnabled(true);
		btnImport.setTextColor(Color.parseColor("#000000"));

		// Example: 125000 ms gives 125 s, so minutes = 125 % 3600 / 60 = 2 and seconds = 5, shown
		// as "02:05"; whole hours are dropped.
		long millis = System.currentTimeMillis() - startTime;
		int seconds = (int) (millis / 1000);
		int minutes = seconds % 3600 / 60;
		seconds     = seconds % 60;
		String timeElapsed = String.format("%02d:%02d", minutes, seconds);
		if(authResult.equalsIgnoreCase("true") && !XMLError && processResult.equalsIgnoreCase("success")){
			ToolBox.playSound(App.getInstance(), "syncFinish");
		}
		else{
			ToolBox.playSound(App.getInstance(), "error");
		}


		// Success needs all three: authResult "true", no XMLError, and processResult still
		// "success". Only then is d_last_import written, which means reopening the database closed
		// above.
		if(authResult.equalsIgnoreCase("true")){
			if(!this.XMLError){
				if(processResult.equalsIgnoreCase("success")){
					SimpleDateFormat formatter = new SimpleDateFormat ("dd-MM-yyyy HH:mm");
					Date dNow = new Date( );
					String d_last_import = formatter.format(dNow);
					mDb.open();
					mDb.updateData("tbl_user_info", 
							new String[]{"d_last_import"}, 
							new String[]{d_last_import}, firmCondn);
					mDb.close();
					resultMsg = "Data downloaded successfully (Time elapsed : " + timeElapsed + ")";
				}
				else{
					resultMsg= "Please try again. (Time elapsed : " + timeElapsed + ")";
					resultTitle = "Download Incomplete!";
				}
			}
			else{
				resultMsg = "Data Error! Please contact support";
				resultTitle = "XML Error!";
			}
		}
		else if(authResult.equalsIgnoreCase("false")){
			resultMsg = "User Authentication failed. Please contact support.";
			resultTitle = "Error!";
		}
		else if(authResult.equalsIgnoreCase("serverError")){
			resultMsg = "No server Response. Please try again.";
			resultTitle = "Download Incomplete";
		}
		else if(authResult.equalsIgnoreCase("networkError")){
			resultMsg = "Network Unavailable, Please try again.";
			resultTitle = pageTitle;
		}
		if(ctx != null) showAlert(); // else attach shows it
		// In the dev build the database is pulled for inspection after every run.
		if(App.isDevVersion){
			ToolBox.pullDB(App.getInstance());
		}
		Log.v("onPostExecute", "OVER XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
	}

	/**
	 * Each call starts its own thread that posts newProg one-point steps, 400 ms apart (50 ms for
	 * a stock-only run). For example, publishProg(15) adds 15 points over about six seconds. Calls
	 * from different download threads run side by side.
	 */
	public void publishProg(final int newProg){
		// download threads call this at once: start the thread made here, not what progThread holds by then
		Thread thread = new Thread(){
			@Override
			public void run() {
				for(int i = 0;i < newProg;i++){
					publishProgress(new String[]{"1"});
					try {
						if(refreshStockOnly){
							Thread.sleep(50);
						}
						else{
							Thread.sleep(400);	
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}}
			}
		};
		progThread = thread;
		thread.start();

	}

	/**
	 * Replaces any open alert with a non-cancelable one. Its OK button starts HomeAct through ctx,
	 * so this method must only be called while an activity is attached.
	 */
	private void showAlert() {
		if(ad != null){
			ad.dismiss();ad = null;
		}
		ad = new AlertDialog.Builder(ctx)
		.setTitle(resultTitle)
		.setMessage(resultMsg)
		.setIcon(R.drawable.app_icon)
		.setCancelable(false)
		.setPositiveButton("OK", (dialog, which) -> {
	        // Handle dialog button click
	        ad.dismiss();
	        ad = null;
	        Intent i = new Intent(ctx, HomeAct.class);
	        ctx.startActivity(i);
	    }).create();
		// Window features have to be requested before show installs the dialog's content.
		ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wmlp = ad.getWindow().getAttributes();
		// Places the alert at the right edge, centred vertically.
		wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		ad.getWindow().setAttributes(wmlp);
		ad.show();
	}
	/**
	 * count is incremented by every downloadTasks call from the worker threads; reaching
	 * phpThreads - 1 only writes a log line.
	 */
	int count, phpThreads;
	/**
	 * Slots that are never started stay null, and the wait loop skips them.
	 */
	Thread[] downloadThreads;
	/**
	 * Set to true by any processor that returns 0, and never reset during a run.
	 */
	boolean XMLError;
	/**
	 * Highest progress value seen so far; attach receives it to restore the bar.
	 */
	public int proCount;

	/**
	 * Runs one download, chosen by action. Each request goes through ws, a "serverError" reply
	 * sets processResult, and any other reply is handed to an XMLProcessor method whose 0 result
	 * sets XMLError. Progress advances by fixed amounts. Actions 12–18 also need the PHP server;
	 * with it off, or with an unknown action, only count changes.
	 */
	public void downloadTasks(int action){
		if(action == 0){
			// All four last-download dates are read before any request, so the stock, content and
			// manufacturer fetches below use the dates stored before this run.
			String itemLDate = ToolBox.getLDate(mDb, "item");
			String cntLDate = ToolBox.getLDate(mDb, "cnt");
			String mfcLDate = ToolBox.getLDate(mDb, "mfc");
			String stkLDate = ToolBox.getLDate(mDb, "stk");
			String result;
			boolean itemProcessed = false;
			if(!App.isChemist){
				result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102",""	,itemLDate});

			}
			else{
				// A chemist user sends the first chemist code stored for this firm, so that table
				// must hold at least one row.
				String chemCode = mDb.getUserData("select c_code from tbl_chem_mst where " + firmCondn + " ").get(0)[0];
				result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102CHEM",chemCode	,itemLDate});
			}

			if(!result.equals("serverError")){
				// A stored date of "" or "~" counts as a full import and passes true to
				// processItemMst. That adds 15+5 points, or 15+100 for a chemist.
				if(itemLDate.equalsIgnoreCase("") || itemLDate.equalsIgnoreCase("~")){//Full Import
					publishProg(15);
					if(xProcessor.processItemMst(result, true) == 0){
						XMLError = true;
					}
					else{
						itemProcessed = true;
					}
					if(!App.isChemist){
						publishProg(5);
					}
					else{
						publishProg(100);
					}

				}
				else{
					// An incremental import adds 5 points before parsing and 5 after.
					publishProg(5);
					if(xProcessor.processItemMst(result, false) == 0){
						XMLError = true;
					}
					else{
						itemProcessed = true;
					}
					publishProg(5);
				}
			}
			else{
				processResult = "serverError";
			}

			// Item deletions are requested with the same item date as the item master.
			result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102D","",itemLDate});
			if(!result.equals("serverError")){
				publishProg(5);
				if(xProcessor.processItemDelList(result) == 0){
					XMLError = true;
				}
				if(itemLDate.equalsIgnoreCase("") || itemLDate.equalsIgnoreCase("~")){//Full Import
					publishProg(5);
				}

			}
			else{
				processResult = "serverError";
			}

			// Stock, content and manufacturer are fetched only when the item date is a real date
			// (not "", "~", "~~" or "~~~") and the item master parsed. If the date is a
			// placeholder, those fetches are replaced by 10 points of progress instead; a real
			// date with a failed item parse adds neither.
			if(!itemLDate.equalsIgnoreCase("") && !itemLDate.equalsIgnoreCase("~") && !itemLDate.equalsIgnoreCase("~~") && !itemLDate.equalsIgnoreCase("~~~")){
				if(itemProcessed){
					result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102STK","",stkLDate});
					if(!result.equalsIgnoreCase("serverError")){
						publishProg(5);
						if(xProcessor.processStockList(result) == 0){
							XMLError = true;
						}
						publishProg(5);
					}
					else{
						processResult = "serverError";
					}

					result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102CNT","",cntLDate});
					if(!result.equalsIgnoreCase("serverError")){
						publishProg(3);
						if(xProcessor.processContentMst(result) == 0){
							XMLError = true;
						}
					}
					else{
						processResult = "serverError";
					}
					result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102MFC","",mfcLDate});
					if(!result.equalsIgnoreCase("serverError")){
						publishProg(2);
						if(xProcessor.processMfacMst(result) == 0){
							XMLError = true;
						}
					}
					else{
						processResult = "serverError";
					}
				}
			}
			else{
				publishProg(10);
			}


			// The scheme master is always fetched at the end of action 0, even when earlier
			// requests failed.
			result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102SCH","",""});//Scheme Master
			if(!result.equalsIgnoreCase("serverError")){
				publishProg(3);
				if(xProcessor.processSchemeMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}

		}
		else if(action == 1){
			// Makes the same scheme-master request as the end of action 0.
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "102SCH","",""});//Scheme Master
			if(!result.equals("serverError")){
				publishProg(3);
				if(xProcessor.processSchemeMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 2){
			String chemLDate;
			String result;

			// An empty table, or a null max(d_ldate), leaves the date empty, and an empty date
			// makes processChemMst run a full import.
			if(mDb.getUserData("select c_code from tbl_chem_mst where "  + firmCondn).size() > 0){
				chemLDate = mDb.getUserData("select max(d_ldate) from tbl_chem_mst where "  + firmCondn).get(0)[0];
				if(chemLDate == null)
					chemLDate = "";
			}
			else{
				chemLDate = "";
			}

			result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "103","",chemLDate});
			if(!result.equals("serverError")){
				publishProg(5);
				if(chemLDate.equalsIgnoreCase("")){//Full Import
					if(xProcessor.processChemMst(result, true) == 0){
						XMLError = true;
					}
				}
				else{
					if(xProcessor.processChemMst(result, false) == 0){
						XMLError = true;
					}

				}
				publishProg(5);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 3){
			String result;
			// A single firm makes one "104v3" request. A multi-firm user has tbl_pending_bills
			// cleared once, then one request per firm code in App.multiFirms. A failure for one
			// firm sets serverError, but the loop still goes on to the remaining firms.
			if(!App.isMultiFirm){
				result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "104v3","",""});
				if(!result.equals("serverError")){
					publishProg(5);
					if(xProcessor.processOutBills(result) == 0){
						XMLError = true;
					}
					publishProg(5);
				}
				else{
					processResult = "serverError";
				}
			}
			else{
				publishProg(5);
				mDb.deleteRows("tbl_pending_bills", null);

				for(int i = 0; i < App.multiFirms.size(); i++){
					result = ws.getMasters(new String[]{App.multiFirms.get(i)[0], App.userCode, App.password, "104v3","",""});
					if(!result.equals("serverError")){
						if(xProcessor.processOutBills(result) == 0){
							XMLError = true;
						}
					}
					else{
						processResult = "serverError";
					}
				}

				publishProg(5);
			}
		}
		else if(action == 4){
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "106","",""});
			if(!result.equals("serverError")){
				// The area master adds its 3 points only after parsing.
				if(xProcessor.processAreaMst(result) == 0){
					XMLError = true;
				}
				publishProg(3);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 5){
			String result;
			// The sales-return service code depends on the server type; both replies go to the
			// same processor.
			if(!App.isPhpServer){
				result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "105","",""});
			}
			else{
				result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "105v1","",""});
			}
			if(!result.equals("serverError")){
				publishProg(5);
				if(xProcessor.processSalesRet(result) == 0){
					XMLError = true;
				}
				publishProg(5);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 6){
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "107","",""});
			if(!result.equals("serverError")){
				publishProg(3);
				if(xProcessor.processLostOrderDet(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 7){
			String shipLDate;
			String result;

			if(mDb.getUserData("select c_code from tbl_ship_det where "  + firmCondn).size() > 0){
				// ifnull turns a null max into '', so shipLDate is never null, and '' selects the
				// full-import path below.
				shipLDate = mDb.getUserData("select ifnull(max(d_ldate), '') from tbl_ship_det where "  + firmCondn).get(0)[0];
			}
			else{
				shipLDate = "";
			}

			result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "103S","",shipLDate});
			if(!result.equals("serverError")){
				publishProg(3);
				if(shipLDate.equalsIgnoreCase("")){//Full Import
					if(xProcessor.processShipDet(result, true) == 0){
						XMLError = true;
					}
				}
				else{
					if(xProcessor.processShipDet(result, false) == 0){
						XMLError = true;
					}

				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}


		}
		else if(action == 8){
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "108","",""});
			if(!result.equals("serverError")){
				publishProg(3);
				if(xProcessor.processNHMap(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 9){
			// Outstanding cheques are fetched with no date, every run.
			String result = ws.getMasters(new String[]{App.firmCode, App.userCode, App.password, "104B","",""});
			if(!result.equals("serverError")){
				publishProg(5);
				if(xProcessor.processOutChecks(result) == 0){
					XMLError = true;
				}
				publishProg(5);
			}
			else{
				processResult = "serverError";
			}
		}
		else if(action == 10){
			String result = ws.getMasters(new String[]{App.firmCode,App.userCode, App.password, "100A","",""});
			if(!result.equals("serverError")){
				publishProg(3);
				if(xProcessor.processSmanMap(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 11){
			String result = ws.getMasters(new String[]{App.firmCode,App.userCode, App.password, "109","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processBankMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 12 && App.isPhpServer){
			String result = ws.getMasters(new String[]{App.firmCode,App.userCode, App.password, "1120","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processCustSchemeMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 13 && App.isPhpServer){
			String result = ws.getMasters(new String[]{App.firmCode,App.userCode, App.password, "102SPR","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processCustSpecialRateMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 14 && App.isPhpServer){
			String result = ws.getMasters(new String[]{App.firmCode,App.userCode, App.password, "102CUSTCAT","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processCustCatSpecialRateMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 15 && App.isPhpServer){
			// Actions 15, 16 and 17 use getMasters2 instead of getMasters.
			String result = ws.getMasters2(new String[]{App.firmCode,App.userCode, App.password, "SYSPARA","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processRefMst(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 16 && App.isPhpServer){
			String result = ws.getMasters2(new String[]{App.firmCode,App.userCode, App.password, "MANREC","",""});
			if(!result.equals("serverError")){
				if(xProcessor.processRefDet(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 17 && App.isPhpServer){
			// An aggregate with no GROUP BY always returns one row, so get(0) exists even when the
			// table is empty; its null value becomes "".
			String lDate = mDb.getUserData("select max(d_ldate) from tbl_delete_mst where "  + firmCondn).get(0)[0];
			if(lDate == null)
				lDate = "";
			// Deletions are requested with only the firm code, service "5000" and the last delete
			// date; user and password are left blank.
			String result = ws.getMasters2(new String[]{App.firmCode,"", "", "5000", "", lDate});
			if(!result.equals("serverError")){
				if(xProcessor.processDeleteMaster(result) == 0){
					XMLError = true;
				}
				publishProg(2);
			}
			else{
				processResult = "serverError";
			}
		}

		else if(action == 18 && App.isPhpServer){
			// The reply must have at least four '%'-separated fields. "A%B%C%D" sets address A,
			// pin B, phone C and GST number D. Unlike the other actions, a server error here
			// leaves processResult unchanged.
			String result = ws.getMastersAccDet(new String[]{App.firmCode, App.userCode, "100"});
			if(!result.equalsIgnoreCase("serverError")){
				String[] accDet = result.split("\\%");
				App.db.updateData("tbl_firm_mst", new String[]{"c_firm_address","n_firm_pin", "c_firm_phone", "c_firm_gst_no"}
						, new String[]{accDet[0],accDet[1], accDet[2], accDet[3]}, "c_firm_code = " + DatabaseUtils.sqlEscapeString(App.firmCode));
			}
		}

		// Counted per call, so action numbers that do nothing still count.
		count++;
		if(count == (this.phpThreads - 1)){
			Log.i("dataa", "avoided");
		}
	}

	/**
	 * Applies the rows in tbl_delete_mst whose n_delete is '1'. Type '1' codes are removed from
	 * the customer table and six customer-linked tables, type '23' codes from the item table and
	 * three item-linked tables, and type '50' codes from the scheme table. Type '52' sets n_qty to
	 * '0' instead of deleting.
	 */
	void deleteData(){

		String chemDel = "delete from tbl_chem_mst where " + firmCondn + " " +
				"and c_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String favDel = "delete from tbl_fav_item where " + firmCondn + " " +
				"and c_cust_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String lostOrderDel = "delete from tbl_lost_order where " +
				firmCondn + " and c_chem_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String nhDel = "delete from tbl_nh_map where " +
				firmCondn + " and c_cust_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String salesDel = "delete from tbl_sales where " +
				firmCondn + " and c_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String outBillsDel = "delete from tbl_pending_bills where " +
				firmCondn + " and c_cust_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String outChecksDel = "delete from tbl_pending_cheq where " +
				firmCondn + " and c_cust_code in(select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '1')";
		String itemsDel = "delete from tbl_item_mst where " +
				firmCondn + " and c_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '23')";
		String custCatRateDel = "delete from tbl_cust_cat_rate_mst where " +
				firmCondn + " and c_item_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '23')";
		String spRateDel = "delete from tbl_special_rate_mst where " +
				firmCondn + " and c_item_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '23')";
		String itemFavDel = "delete from tbl_fav_item where " +
				firmCondn + " and c_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '23')";
		String schemeDel = "delete from tbl_scheme_mst where " +
				firmCondn + " and c_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '50')";
		String unsaleableDel = "update tbl_item_mst set n_qty = '0' where " +
				firmCondn + " and c_code in (select c_code from tbl_delete_mst where n_delete = '1' and n_mst_type = '52')";

		// Each statement reads only tbl_delete_mst, which none of them changes, so their order
		// does not change the result. They run on the doInBackground thread after every download
		// thread has ended.
		mDb.execSQL(chemDel);
		mDb.execSQL(favDel);
		mDb.execSQL(lostOrderDel);
		mDb.execSQL(nhDel);
		mDb.execSQL(salesDel);
		mDb.execSQL(outBillsDel);
		mDb.execSQL(outChecksDel);
		mDb.execSQL(itemsDel);
		mDb.execSQL(custCatRateDel);
		mDb.execSQL(spRateDel);
		mDb.execSQL(itemFavDel);
		mDb.execSQL(schemeDel);
		mDb.execSQL(unsaleableDel);
	}
}
