/*
 * Runs the home dashboard of the order app. It reads order and receipt totals for the current firm
 * from the shared local database and shows them, and it turns the export and status-update buttons
 * on or off depending on which orders are waiting. It starts the background jobs for import,
 * export, order status update and app download from buttons and dialogs. A sliding drawer picks
 * the sales area, and the navigation drawer opens the other screens, most of which need master
 * data to be imported first. Across a configuration change, any running job and its dialog are
 * handed from onRetainNonConfigurationInstance to the next onCreate in a SavedObject and
 * reattached there.
 */
package com.alrotia.liveorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.alrotia.classes.C;
import com.alrotia.engine.App;
import com.alrotia.engine.CheckForUpdates;
import com.alrotia.engine.DB;
import com.alrotia.engine.DownloadAPK;
import com.alrotia.engine.DownloadData;
import com.alrotia.engine.SyncOrders;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.UpdateOrderStats;
import com.alrotia.engine.WS;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation drawer fragment reports each menu tap to onNavigationDrawerItemSelected, which
 * routes to the matching screen.
 */
public class HomeAct extends Activity implements FragNavDrawer.NavigationDrawerCallbacks {
   /**
    * Shared database handle; each method opens it before a batch of queries and closes it
    * afterwards.
    */
   DB db = App.db;
   WS ws = new WS();

   TextView tvFirmName, tvSmanName;
   TextView tvBooked, tvPending, tvConfirmed, tvSynced,tvValue;
   TextView tvRecBooked, tvRecPending, tvRecSynced, tvRecValue;
   TextView tvLastImport, tvLastExport, tvVersion, tvNoRecord;
   Button btnImport, btnExport, btnEmailOrders, btnUpdateStats,btnArea;
   Button  btnResetDB;
   LinearLayout lytFrame, lytWelcome;
   LinearLayout lytSyncData;
   LinearLayout lytDashButton;
   ToggleButton tbInternet;

   SlidingDrawer sdAreas;
   ImageView imvHider;
   ListView lvAreas;
   /**
    * Area rows as {code, name}. The list is filled the first time the area drawer opens and is
    * read by AreaListAdapter by position.
    */
   List<String[]> areaMst = new ArrayList<String[]>();
   List<String[]> menus = new ArrayList<String[]>();
   AreaListAdapter adap = new AreaListAdapter();
   /**
    * initializeViews builds all four jobs up front so onRetainNonConfigurationInstance can always
    * call getStatus on them. Each user action replaces the field with a new instance.
    */
   private DownloadData importTask; private SyncOrders sendTask; private UpdateOrderStats updateTask; private DownloadAPK downloadApk;

   /**
    * SQL fragment that restricts a query to the current firm; it is appended after WHERE or after
    * "and" in every query here.
    */
   String firmCondn;

   SharedPreferences sPref;

   public AlertDialog alrtD;
   private FragNavDrawer navDrawerFragment;
   private String mTitle;
   public boolean backPressedOnce = false;
    /**
     * isPhone selects the phone menu and the dashboard panel toggle. isDownLoadApkMsgDisplay stays
     * true while the update prompt is showing, so a rotation can show the prompt again.
     */
    public boolean isPhone=false;public boolean isDownLoadApkMsgDisplay=false;
    FrameLayout lytDashDetails;
    /**
     * Tracks whether the area drawer is open, because SavedObject stores it to reopen the drawer
     * after recreation.
     */
    public boolean areaVisibleCheck=false;
    MenuItem item,itemphone;
    /**
     * Starts true and is cleared at the end of every drawer selection, which blocks the ORDER
     * entry on the first selection only.
     */
    public boolean isfirstAccess=true;


    @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // When the environment check fails, no layout is set and no later setup runs.
      if (!ToolBox.environmentCheck(this)) return;
       if (App.isDevVersion) Toast.makeText(getApplicationContext(),App.firmCode,Toast.LENGTH_SHORT).show();

       // The deviceSize string resource is "normal" on phone layouts, and that value turns on the
       // phone-only menu and panel handling.
       if(getResources().getString(R.string.deviceSize).equalsIgnoreCase("normal")){
           isPhone=true;
           Log.e("mobilecheck","true");
       }
       setContentView(R.layout.act_home);


      // Views must be found before setListeners attaches handlers to them.
      initializeViews();
      setListeners();
      if (App.isChemist) tvSmanName.setText("Chemist");
      firmCondn = ToolBox.getFirmCondn(db, false);

       navDrawerFragment = (FragNavDrawer)
               getFragmentManager().findFragmentById(R.id.navigation_drawer);
       mTitle = getTitle().toString();
       // Set up the drawer.
       navDrawerFragment.setUp(
               R.id.navigation_drawer,
               (DrawerLayout) findViewById(R.id.drawer_layout));

      sPref = PreferenceManager.getDefaultSharedPreferences(this);

      firmCondn = ToolBox.getFirmCondn(db, false);

      lvAreas.setAdapter(adap);

      tbInternet.setChecked(ToolBox.isMobileDataEnabled(this));


      // These counts are taken before expired orders are deleted. onStart runs after onCreate and
      // calls loadDashboard again, so the screen ends up with the counts after deletion.
      loadDashboard();
      deleteExpiredOrders();
       db.open();ToolBox.checkMultiFirmAndSettings(db);db.close();

       // Auto-sync after login clicks the import button, so it goes through the same full-import
       // or stock-refresh choice as a user tap. Clearing justLoggedIn here means the version check
       // further down is skipped on this path.
       if (sPref.getBoolean("AutoSync",false) && App.justLoggedIn) {
      App.justLoggedIn=false;
      btnImport.performClick();
      }

       else if (getLastNonConfigurationInstance()!=null){
          // A task or its dialog was saved only if it was running or had a dialog open. attach
          // binds it to this new activity so its progress and results reach the new views.
          SavedObject savedObj = (SavedObject)getLastNonConfigurationInstance();
          if(savedObj.getImportTask()!=null|| savedObj.getAlertdialogueForDownload()!=null){
              importTask = savedObj.getImportTask();
              importTask.attach(this, savedObj.getImportProgress());
          }
          if(savedObj.getOrderSynchAsyncTask()!=null||savedObj.getAlertdialogueForSyncOrders()!=null) {
              sendTask = savedObj.getOrderSynchAsyncTask();
              sendTask.attach(this);
          }
          if(savedObj.getUpdateOrderAsyncTask()!=null||savedObj.getAlertdialogueForUpdate()!=null) {
              updateTask = savedObj.getUpdateOrderAsyncTask();
              updateTask.attach(this);
          }
          if(savedObj.getDownloadApk()!=null||savedObj.getAlertdialogueForDownApk()!=null) {
              downloadApk = savedObj.getDownloadApk();
              downloadApk.attach(this);
          }

          // The drawer is closed first and then reopened only if it was open before recreation.
          navDrawerFragment.toggleDrawer(false);
           if(savedObj.getNavDrawerVisibility()){navDrawerFragment.toggleDrawer(true);}
           if (savedObj.getAreaVisibility()){
               sdAreas.open();

           }
           // Dashboard panel visibility is saved only on phones, so it is only restored on phones.
           if (isPhone==true){

           if(savedObj.getDashVisibility()) {
               lytDashButton.setVisibility(View.VISIBLE);
           }
           else{
               lytDashButton.setVisibility(View.GONE);
           }

       }
           // Shows the new-version prompt again if it was showing when the previous instance was
           // torn down.
           if(savedObj.getDownloadApkMsg()){
               checkVersion();
           }


      }
       // The version check runs once per login; the flag is cleared first so it does not run on
       // later recreations.
       try{
       if(App.justLoggedIn){
           Log.e("22222","false");
           App.justLoggedIn=false;
           checkVersion();
       }}
       catch (Exception e){}
   }

    @Override
    protected void onResume() {
        super.onResume();
        // The "from" = "login" extra starts one update check. Removing the extra stops later
        // resumes with the same intent from checking again.
        if (getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("login")) {
            new CheckForUpdates(this, false).execute();
            getIntent().removeExtra("from");
        }
    }

    void setListeners() {

       sdAreas.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
         public void onDrawerClosed() {
            imvHider.setImageResource(R.drawable.sd_handle_open);
             // The open listener sets "%" when there is more than one customer, so closing without
             // tapping an area leaves "%" in place and shows this warning.
             if (App.areaCode==null || App.areaCode.equals("%")) Toast.makeText(HomeAct.this, "No area selected", Toast.LENGTH_SHORT).show();
             areaVisibleCheck=false;
         }
      });

       tbInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
            ToolBox.setMobileDataEnabled(HomeAct.this, isChecked, false);
         }
      });

       // With exactly one customer for the firm, the drawer closes at once because there is no
       // area to pick. Otherwise the area resets to "%" and the list is loaded only if it is still
       // empty; later opens reuse the cached rows.
       sdAreas.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
         public void onDrawerOpened() {
             areaVisibleCheck=true;
             int rows = Integer.parseInt(db.getUserData("select count(c_code) from tbl_chem_mst where " + firmCondn).get(0)[0]);

             if (rows == 1) sdAreas.animateClose();
             else {
                 imvHider.setImageResource(R.drawable.sd_handle_close);
                 App.areaCode = "%";
                 if (areaMst.size() == 0) {
                     db.open();
                     // DISTINCT gives each area that has at least one customer once, joined on
                     // both firm code and area code. Because "area." is prefixed to the firm
                     // condition, that condition has to start with a bare column name.
                     String query = "SELECT DISTINCT area.c_code , area.c_name FROM tbl_chem_mst chem LEFT JOIN tbl_area_mst area ON chem.c_firm_code= area.c_firm_code " +
                             "and chem.c_area_code=area.c_code WHERE area." + firmCondn +
                             " order by area.c_name";
                     areaMst = db.getUserData(query);
                     db.close();
                     adap.notifyDataSetChanged();
                 }
             }
         }
      });

   }

    /**
     * Finds every view and creates the default job instances that onRetainNonConfigurationInstance
     * and onCreate rely on being non-null.
     */
    void initializeViews() {
       sdAreas = (SlidingDrawer)findViewById(R.id.slider_area);
       imvHider = (ImageView) findViewById(R.id.imv_hider);
       lvAreas = (ListView)findViewById(R.id.lv_area);
        lytFrame=(LinearLayout)findViewById(R.id.lyt_frame);
        lytWelcome=(LinearLayout)findViewById(R.id.lyt_welcome);

       tvFirmName = (TextView) findViewById(R.id.tv_stockist);
       tvSmanName = (TextView) findViewById(R.id.tv_sman_name);
       tvBooked = (TextView) findViewById(R.id.tv_booked);
       tvPending = (TextView) findViewById(R.id.tv_pending);
       tvConfirmed = (TextView) findViewById(R.id.tv_confirmed);
       tvValue=(TextView)findViewById(R.id.tv_value);
       tvSynced = (TextView) findViewById(R.id.tv_synced);

       tvRecBooked= (TextView)findViewById(R.id.tv_recBooked);
       tvRecPending= (TextView)findViewById(R.id.tv_recPending);
       tvRecValue= (TextView)findViewById(R.id.tv_recValues);
       tvRecSynced= (TextView)findViewById(R.id.tv_recSynced);

       lytSyncData = (LinearLayout) findViewById(R.id.lyt_sync_data);tbInternet = (ToggleButton)findViewById(R.id.tb_internet);
       btnImport = (Button) findViewById(R.id.btn_import_data);
       tvLastImport = (TextView) findViewById(R.id.tv_last_import);
       btnExport = (Button) findViewById(R.id.btn_export_data);
       tvLastExport = (TextView) findViewById(R.id.tv_last_export);
       btnEmailOrders = (Button) findViewById(R.id.btn_email_orders);
       btnUpdateStats = (Button) findViewById(R.id.btn_update_order_stats);
       lytDashButton = (LinearLayout) findViewById(R.id.lytDashButton);
       lytDashDetails = (FrameLayout) findViewById(R.id.lytDashDetails);
       item =(MenuItem)findViewById(R.id.action_dashChanges);
       itemphone =(MenuItem)findViewById(R.id.action_dashChanges);

       // The import default is a stock refresh (true); a tap on import creates a new job with the
       // flag the user picks.
       importTask = new DownloadData(this, db, btnImport,true);
       sendTask = new SyncOrders(this, db,false);
       updateTask = new UpdateOrderStats(this, db);
       downloadApk=new DownloadAPK(this);
       btnImport.setOnClickListener(btnOnclickListener);
       btnExport.setOnClickListener(btnOnclickListener);
       btnEmailOrders.setOnClickListener(btnOnclickListener);
       btnUpdateStats.setOnClickListener(btnOnclickListener);

       // Stops a second finger from starting a touch on another area row while one row is being
       // tapped.
       lvAreas.setMotionEventSplittingEnabled(false);

    }
    /**
     * Removes sent orders ('SNT') whose server status is 0 or more and that are older than the
     * expiry day count. For each one, the item rows are deleted, then the header row, then the
     * backup file. Example: with an expiry of 30, an order 31 days old gives a julianday
     * difference of 31 > 30 and is deleted, while one exactly 30 days old is kept.
     */
    private void deleteExpiredOrders() {
      db.open();

      String query = "select n_temp_orderNo from tbl_orders where (julianday('now') - julianday(d_orderDate)) > " +
      		ToolBox.getExpiryDays(db) + " and c_status = 'SNT' and n_server_status >= 0 and " + firmCondn;

      List<String[]> orders = db.getUserData(query);

      for (int i=0;i<orders.size();i++) {

         // The order number is quoted as text in both deletes; items are removed before the header
         // that owns them.
         db.deleteRows("tbl_order_items", "n_temp_orderNo = '" + orders.get(i)[0] + "'");
         db.deleteRows("tbl_orders", "n_temp_orderNo = '" + orders.get(i)[0] + "'");
         ToolBox.deleteBackupFile(orders.get(i)[0]);
      }

      db.close();
   }
   /**
    * Recomputes every dashboard figure from the database and sets the button states; it is called
    * from onCreate, onStart and the back key.
    */
   private void loadDashboard() {

      firmCondn = ToolBox.getFirmCondn(db,false);// re-read the firm condition

      String booked, pending, confirmed, synced,recBooked,recPending,recSynced;
      String recValue,value;
      String lastImport = null, lastExport = null;
      List<String[]> companies, users;

      db.open();

      // Counts come from the size of the fetched row list, turned into a string for the TextViews.
      // Booked is all orders; pending is 'SAV'; confirmed is anything but 'SAV'; synced is 'SNT'.
      booked = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, firmCondn, null).size() + "";
      pending = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, "c_status = 'SAV' and " + firmCondn, null).size() + "";
      confirmed = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, "c_status <> 'SAV' and " + firmCondn, null).size() + "";
      // ifnull makes the sum "0" rather than null when the firm has no orders.
      value = db.getUserData("select ifnull(sum(n_orderValue),0) from tbl_orders where " + firmCondn).get(0)[0];
      synced = db.getUserData("tbl_orders", new String[]{"n_temp_orderNo"}, "c_status = 'SNT' and " + firmCondn, null).size() + "";

      recBooked= db.getUserData("tbl_chem_rec", new String[]{"n_temp_srno"}, firmCondn, null).size() + "";
      // Receipts use n_status: -1 counts as pending and 1 as synced.
      recPending=db.getUserData("tbl_chem_rec", new String[]{"n_temp_srno"}, "n_status = -1 and " + firmCondn, null).size() + "";
      recValue = db.getUserData("select ifnull(sum(n_total),0) from tbl_chem_rec where " + firmCondn).get(0)[0];
      recSynced=db.getUserData("tbl_chem_rec", new String[]{"n_temp_srno"}, "n_status = 1 and " + firmCondn, null).size() + "";

      if (db.getUserData("tbl_user_info", new String[]{"d_last_import"}, firmCondn, null).size() > 0)
         lastImport = db.getUserData("tbl_user_info", new String[]{"d_last_import"}, firmCondn, null).get(0)[0];

      // With no user_info row, get(0) throws here; the catch leaves lastExport null, so its label
      // is blanked.
      try {

         lastExport = db.getUserData("tbl_user_info", new String[]{"d_last_export"}, firmCondn, null).get(0)[0];

      } catch (Exception e) {
         e.printStackTrace();
      }

       companies = db.getUserData("tbl_firm_mst", new String[]{"c_firm_code", "c_firm_name"}, firmCondn, null);

       // The name line comes from the user table for a salesman or from the customer table for a
       // chemist login. Any failure in the chemist query leaves users null, and the label keeps
       // its text.
       if (!App.isChemist) users = db.getUserData("tbl_user_info", new String[]{"c_code", "c_name"}, firmCondn, null);
       else {

            try {
                users = db.getUserData("tbl_chem_mst", new String[]{"c_code", "c_name"}, firmCondn, null);
            } catch (Exception e) {
                e.printStackTrace();
                users = null;
            }

      }

      tvBooked.setText(booked);
      tvPending.setText(pending);
      tvConfirmed.setText(confirmed);
       // The order value shows only when the user flag n_show_order_value is 1; otherwise it shows
       // "-".
       tvValue.setText(ToolBox.getUserFlag(db, "n_show_order_value") == 1? value : "-");
      tvSynced.setText(synced);

       tvRecBooked.setText(recBooked);
       tvRecPending.setText(recPending);
       tvRecValue.setText(recValue);
       tvRecSynced.setText(recSynced);

       if(lastImport == null)tvLastImport.setText("");
      else tvLastImport.setText("Last Import : " + lastImport);

       if(lastExport == null)tvLastExport.setText("");
      else tvLastExport.setText("Last Export : " + lastExport);

      // Shows the first firm row as "name (code)".
      if (companies!=null)
         tvFirmName.setText(companies.get(0)[1] + " (" + companies.get(0)[0] + ")");
      if (users!=null && users.size() > 0) {
         if (!App.isChemist) tvSmanName.setText("Salesman : " + users.get(0)[1] + " (" + users.get(0)[0] + ")");
         else tvSmanName.setText("Chemist : " + users.get(0)[1] + " (" + users.get(0)[0] + ")");
      }

      // Export is enabled when there is any 'CNF' order, any 'SNT' order with server status -1, or
      // any receipt with status -1.
      List<String[]> unsentOrders = db.getUserData("tbl_orders", new String[] {"n_temp_orderNo"}, "((c_status = 'CNF') or (c_status = 'SNT' and n_server_status = -1)) and " + firmCondn, null);
      List<String[]> pendingReceipts = db.getUserData("tbl_chem_rec", new String[] {"n_temp_srno"}, " n_status = -1 and " + firmCondn, null);

      if (unsentOrders.size()>0 || pendingReceipts.size()>0) enableBtn(btnExport);
      else disableBtn(btnExport);

       // Status update makes sense only for sent orders whose server status is above -1, so the
       // button follows that count.
       if (db.getUserData("tbl_orders", new String[] {"n_temp_orderNo"}, "c_status = 'SNT' and n_server_status > -1 and " + firmCondn, null).size()>0) {
         enableBtn(btnUpdateStats);
      } else {
         disableBtn(btnUpdateStats);
      }

       db.close();
       getActionBar().setTitle("Dashboard");
   }

    @Override
    public Object onRetainNonConfigurationInstance() {
        SavedObject savedObject = new SavedObject();

        if(sendTask.getStatus()==AsyncTask.Status.RUNNING||sendTask.ad!=null){
            savedObject.setOrderSynchAsyncTask(sendTask);
            savedObject.setAlertdialogueForSyncOrders(sendTask.ad);
            sendTask.detach();

        }else
        {
            savedObject.setOrderSynchAsyncTask(null);
            savedObject.setAlertdialogueForSyncOrders(null);
        }

        if(importTask.getStatus()==AsyncTask.Status.RUNNING||importTask.ad!=null){
            savedObject.setImportTask(importTask);
            savedObject.setAlertdialogueForDownload(importTask.ad);
            savedObject.setImportProgress(importTask.proCount);
            importTask.detach();
        }
        else{
            savedObject.setImportTask(null);
            savedObject.setAlertdialogueForDownload(null);
        }

        if(updateTask.getStatus()==AsyncTask.Status.RUNNING||updateTask.ad!=null){
            savedObject.setUpdateOrderAsyncTask(updateTask);
            savedObject.setAlertdialogueForUpdate(updateTask.ad);
            updateTask.detach();
        }

        else{
            savedObject.setUpdateOrderAsyncTask(null);
            savedObject.setAlertdialogueForUpdate(null);
        }
        if(downloadApk.getStatus()==AsyncTask.Status.RUNNING||downloadApk.ad!=null){
            savedObject.setDownloadApk(downloadApk);
            savedObject.setAlertdialogueForDownApk(downloadApk.ad);
            downloadApk.detach();
        }
        else{
            savedObject.setDownloadApk(null);
            savedObject.setAlertdialogueForDownApk(null);
        }
        // Drawer, area slider, phone panel and update-prompt states are stored alongside the jobs
        // so onCreate can restore the same screen.
        if(navDrawerFragment.isDrawerOpen()){
            savedObject.setNavDrawerVisibility(true);
        }else {
            savedObject.setNavDrawerVisibility(false);
        }
        savedObject.setAreaVisibility(areaVisibleCheck);
        if (isPhone==true) {
            if (lytDashButton.getVisibility() == View.VISIBLE) {
                savedObject.setDashVisibility(true);
            } else {
                savedObject.setDashVisibility(false);
            }
        }
        savedObject.setDownloadApkMsg(isDownLoadApkMsgDisplay);

        return savedObject;
    }

    /**
     * These three callbacks are empty; calling them has no effect.
     */
    public void onCancelled(){

    }

    public void onPostExecute(String response){

    }

    public void onPreExecute(){

    }
    /**
     * Lets other code open or close the navigation drawer without holding the fragment.
     */
    public void toggleDrawer(boolean val){
        navDrawerFragment.toggleDrawer(val);

    }
    //main menu action bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(!isPhone) {
            // Tablet and phone layouts use different menus; only the phone menu holds the
            // dashboard toggle.
            getMenuInflater().inflate(R.menu.home, menu);
        }
        else{
            getMenuInflater().inflate(R.menu.homephone, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), Settings.class));
            return true;
        }
        // On phones, the toggle swaps between the button panel and the details panel, and the icon
        // changes to show the other view.
        if (isPhone==true) {
            if (id == R.id.action_dashChanges) {
                if (lytDashButton.getVisibility() == View.VISIBLE) {
                    lytDashButton.setVisibility(View.GONE);
                    lytDashDetails.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.ic_action_import_export);
                } else {
                    lytDashDetails.setVisibility(View.GONE);
                    lytDashButton.setVisibility(View.VISIBLE);
                    item.setIcon(R.drawable.ic_home_grey);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener btnOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Each button starts its own job or screen; jobs are created new each time because an
            // AsyncTask can execute only once.
            switch (view.getId()) {
                case R.id.btn_import_data:

                    db.open();
                    // An empty date, or one that is only one to three '~' characters, goes
                    // straight to a full master import. Any other value asks whether to import all
                    // masters or only refresh stock.
                    String date = ToolBox.getLDate(db,"item");
                    db.close();

                    if (date.equalsIgnoreCase("") || date.equalsIgnoreCase("~") || date.equalsIgnoreCase("~~") || date.equalsIgnoreCase("~~~")) importData(false);
                    else {
                        alrtD =new AlertDialog.Builder(HomeAct.this)
                                .setTitle("LiveOrder").setIcon(R.drawable.app_icon).setMessage("Do you want to refresh stock details only or import all masters?")
                                .setPositiveButton("Import Masters", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                         importData(false);
                                    }
                                })
                                .setNegativeButton("Refresh Stock", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        importData(true);
                                    }
                                })
                                .show();

                    }


                    break;
                case R.id.btn_export_data:
                    // The export dialog passes the answer to SyncOrders: Yes (true) sends receipts
                    // along with the orders, and No (false) does not.
                    alrtD = new AlertDialog.Builder(HomeAct.this)
                            .setTitle("Export!")
                            .setMessage("Do you want to export all receipts with orders ?")
                            .setIcon(R.drawable.app_icon)
                            .setCancelable(true)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendTask= new SyncOrders(HomeAct.this, HomeAct.this.db, false);
                                    sendTask.execute();
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendTask= new SyncOrders(HomeAct.this, HomeAct.this.db, true);
                                    sendTask.execute();
                                }
                            })
                            .create();


                    // The window feature has to be requested after create and before show. The
                    // dialog is then placed at the right edge, centered vertically.
                    alrtD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    WindowManager.LayoutParams wmlp = alrtD.getWindow()
                            .getAttributes();

                    wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                    alrtD.getWindow().setAttributes(wmlp);
                    alrtD.show();

                    break;
                case R.id.btn_email_orders:
                    Intent go = new Intent(HomeAct.this, EmailAct.class);
                    startActivity(go);
                    break;
                case R.id.btn_update_order_stats:
                    // Each tap starts a new status-update job.
                    updateTask = new UpdateOrderStats(HomeAct.this, db);
                    updateTask.execute();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Requires at least 40 MB free: on external storage when it is mounted, otherwise on the
     * internal data directory. Only after that check passes is a new DownloadData started with the
     * chosen full-import or stock-refresh mode.
     */
    private void importData(boolean isStockRefresh) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // Available bytes are free blocks times block size, divided by 1,048,576 to get MB.
            // Example: 10,000 blocks of 4096 bytes is 40,960,000 bytes, about 39.06 MB, which is
            // under 40 and shows the warning.
            double sdAvailSize = (double)stat.getAvailableBlocks()
                    * stat.getBlockSize();
            //One binary megabyte equals 1,048,576 bytes.
            double megAvailable = sdAvailSize / 1048576;

            if(megAvailable<40){
                alrtD = new AlertDialog.Builder(HomeAct.this).setTitle("Attention!")
                        .setMessage("There is not enough memory in SD Card, please free some space.")
                        .setIcon(R.drawable.app_icon).setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int id) {

                            }
                        }).create();
                alrtD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams wmlp = alrtD.getWindow().getAttributes();
                wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                alrtD.getWindow().setAttributes(wmlp);
                alrtD.show();

            }else{
                importTask = new DownloadData(HomeAct.this, db, btnImport,isStockRefresh);
                importTask.execute();

            }
        }else{
            // The same 40 MB test and warning, using internal storage when no external card is
            // mounted.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            double sdAvailSize = (double)stat.getAvailableBlocks()
                    * stat.getBlockSize();
            //One binary megabyte equals 1,048,576 bytes.
            double megAvailable = sdAvailSize / 1048576;
            Log.i("getDataDirectory",megAvailable+"MB available");
            if (megAvailable<40){
                alrtD = new AlertDialog.Builder(HomeAct.this).setTitle("Attention!")
                        .setMessage("There is not enough space in Internal memory, please free some space.")
                        .setIcon(R.drawable.app_icon).setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,	int id) {

                            }
                        }).create();
                alrtD.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams wmlp = alrtD.getWindow().getAttributes();
                wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

                alrtD.getWindow().setAttributes(wmlp);
                alrtD.show();

            }else{
                importTask = new DownloadData(HomeAct.this, db, btnImport,isStockRefresh);
                importTask.execute();

            }

        }
    }
    @Override
    protected void onStart() {
       super.onStart();
       try {

         // Refreshes the dashboard each time the screen becomes visible again, such as on return
         // from order entry. Any error is only logged, so the screen still starts.
         loadDashboard();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses the most recent dialog so it is not left attached to a window that is going
        // away.
        if (alrtD!=null) alrtD.dismiss();
    }


   /**
    * Disabled buttons get a grey text color so their state can be seen.
    */
   private void disableBtn(Button button) {
      button.setEnabled(false);
      button.setTextColor(Color.parseColor("#C9D2D3"));
   }

   private void enableBtn(Button button) {
      button.setEnabled(true);
      button.setTextColor(Color.parseColor("#FFFFFF"));
   }

   /**
    * Shows one row per area in areaMst. Tapping a row chooses that area.
    */
   private class AreaListAdapter extends BaseAdapter {

      @Override
      public int getCount() {
         return areaMst.size();
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
         // Reuses a recycled row view when one is given and inflates a new row only when
         // convertView is null.
         if (convertView == null)
            convertView = getLayoutInflater().inflate(R.layout.listrow_chemist, null);

         TextView tvAreaName = (TextView) convertView.findViewById(R.id.listrow_chemist_tv_chemistName);

         tvAreaName.setText(areaMst.get(position)[1]);

         // The row's tag holds the area code, index 0 of the row array.
         convertView.setTag(areaMst.get(position)[0]);

         // Saves the tapped area code globally, clears the open flag and closes the slider. Each
         // row view gets a new listener that captures that row's position.
         convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

               Toast.makeText(HomeAct.this, areaMst.get(position)[1] + " area selected", Toast.LENGTH_SHORT).show();

               App.areaCode = areaMst.get(position)[0];
                areaVisibleCheck=false;
               sdAreas.animateClose();

            }
         });

         return convertView;

      }

   }
    /**
     * The menu title at the tapped position picks the screen. Item and customer counts for the
     * firm are read first. Every entry except OUTSTANDING LIST and SALES/RETURN needs both counts
     * to be nonzero, and otherwise asks for a master import.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        mTitle=C.menus.get(0)[position];
        int countItems,countChem;
        db.open();

        String queryItem="select count(c_code) from tbl_item_mst where "+firmCondn;
        countItems=Integer.parseInt(db.getUserData(queryItem).get(0)[0]);

        String queryChem="select count(c_code) from tbl_chem_mst where "+firmCondn;
        countChem=Integer.parseInt(db.getUserData(queryChem).get(0)[0]);

        boolean isImport;
        // Example: with 120 items and 0 customers, isImport is false, so guarded entries only show
        // the import toast.
        if(countItems!=0 && countChem!=0) isImport=true;
        else isImport=false;

        Log.e("COUNT ITEMMMMM    ::: ",countItems+".");
        Log.e("COUNT CHEMMMMM    ::: ",countChem+".");

        db.close();

        if(mTitle.equals("ORDER")){                                                          // for order booking
            // isfirstAccess is true only on the first call after creation, so that first ORDER
            // selection opens nothing. Later ones open order entry in new-order mode (intentAction
            // 0).
            if(!isfirstAccess){
                isfirstAccess=false;
                if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
                else{
                    Intent intent = new Intent(getApplicationContext(), OrderEntryAct.class);
                    intent.putExtra("intentAction", 0);
                    startActivity(intent);


                }


            }
        }else if(mTitle.equals("ORDER LIST")){
            if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
            else{
                startActivity( new Intent(getApplicationContext(), OrderListAct.class));
            }
                }else if(mTitle.equals("RECEIPT LIST")){
            if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
            else{
                    Intent intent = new Intent(getApplicationContext(), ReceiptListAct.class);
                    intent.putExtra("chemCode", "");
                    // Receipt screens also need the user flag n_allow_rec to equal "1". The empty
                    // chemCode opens the list without a customer filter.
                    if (ToolBox.getUserFlag(db, "n_allow_rec").toString().equalsIgnoreCase("1")) startActivity(intent);
                    else Toast.makeText(this, "Permission not enabled", Toast.LENGTH_SHORT).show();

            }

                }else if(mTitle.equals("RECEIPT ENTRY")){
            if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
            else{
                    Intent intent = new Intent(getApplicationContext(), ReceiptEntry.class);
                    // Receipt entry starts with chemCode "0" and recStatus -1.
                    intent.putExtra("chemCode", "0");
                    intent.putExtra("recStatus", -1);
                    if (ToolBox.getUserFlag(db, "n_allow_rec").toString().equalsIgnoreCase("1")) startActivity(intent);
                    else Toast.makeText(this, "Permission not enabled", Toast.LENGTH_SHORT).show();
            }
                }else if(mTitle.equals("OUTSTANDING LIST")){

        Intent intent = new Intent(getApplicationContext(), OutstandingBillsAct.class);
                    intent.putExtra("chemCode", "0");
                    startActivity(intent);



                }else if(mTitle.equals("INVENTORY")){
                if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
                else{
                    Intent intentInventory= new Intent(getApplicationContext(), InventoryAct.class);
                    startActivity(intentInventory);
                }

                }else if(mTitle.equals("SALES/RETURN")){
                startActivity(new Intent(getApplicationContext(), SalesAct.class));


        }
        else if(mTitle.equals("CUSTOMER LIST")){
            if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
                else{
                    int rows = Integer.parseInt(db.getUserData("select count(c_code) from tbl_chem_mst where " + firmCondn).get(0)[0]);
                    // With exactly one customer, the customer list is not opened.
                    if (rows == 1) return;
                    startActivity(new Intent(getApplicationContext(), CustomerAct.class));
                }
        }
        else if(mTitle.equals("RECEIPT REPORT")){
            if (!isImport) Toast.makeText(this, "Import The Masters", Toast.LENGTH_SHORT).show();
            else{
                startActivity(new Intent(getApplicationContext(), DetailsHomeReceipt.class));


            }

        }
       // Cleared after every selection so that any later ORDER tap opens order entry.
       this.isfirstAccess=false;

    }


    @Override
    public void onBackPressed() {

       if (!navDrawerFragment.isDrawerOpen()) {

           if(App.isDevVersion){
               finish();
               Intent intent = new Intent(this, LoginAct.class);

               // NEW_TASK with CLEAR_TOP starts login above any activities left in the back stack
               // and clears those above it.
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(intent);
           }
           else{

               if (lytSyncData.isShown() && !lytWelcome.isShown()) loadDashboard();
               else {

             alrtD = new AlertDialog.Builder(this)
             .setTitle("LiveOrder").setIcon(R.drawable.app_icon)
                       .setMessage("Logout from application?")
                       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     finish();
                     Intent intent = new Intent(HomeAct.this, LoginAct.class);

                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                  }
               }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {

                  }}).create();

            alrtD.requestWindowFeature(Window.FEATURE_NO_TITLE);
           WindowManager.LayoutParams wmlp = alrtD.getWindow().getAttributes();

           // This dialog sits on the left edge, while the import and export dialogs sit on the
           // right.
           wmlp.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;

           alrtD.getWindow().setAttributes(wmlp);
            alrtD.show();

             }
         }

       }else navDrawerFragment.toggleDrawer(false);

   }

   /**
    * Holds running jobs, their dialogs and the visibility flags from
    * onRetainNonConfigurationInstance until the next onCreate reads them through
    * getLastNonConfigurationInstance.
    */
   private class SavedObject{
       private DownloadData importTask;
       private SyncOrders orderSynchAsyncTask;
       private UpdateOrderStats updateOrderStats;
       private boolean isNavDrawerVisible;
       private boolean isAreaVisible;
        private boolean isDashVisible;
        private boolean isDownLoadApk;
       private AlertDialog alertUpdate;
       private AlertDialog alertDownloadData;
       private AlertDialog alertSyncOrderData;
        private AlertDialog alertDownloadApk;
        /**
         * Import progress count saved at detach time and passed back to attach.
         */
        private int impProCount;
        private DownloadAPK downloadapk;

       public void setImportTask(DownloadData importTask) {

           this.importTask = importTask;
       }

       public DownloadData getImportTask() {
           return importTask;
       }

       public void setOrderSynchAsyncTask(SyncOrders asyncTask) {
           this.orderSynchAsyncTask = asyncTask;
       }
       public SyncOrders getOrderSynchAsyncTask() {
           return orderSynchAsyncTask;
       }

       public void setUpdateOrderAsyncTask(UpdateOrderStats asyncTask) {
           this.updateOrderStats = asyncTask;
       }
       public UpdateOrderStats getUpdateOrderAsyncTask() {
           return updateOrderStats;
       }

       public void setNavDrawerVisibility(boolean isVisible) {
           this.isNavDrawerVisible = isVisible;
       }
       public boolean getNavDrawerVisibility() {
           return isNavDrawerVisible;
       }

       public void setAreaVisibility(boolean isAreaVisible) {
           this.isAreaVisible = isAreaVisible;
       }
       public boolean getAreaVisibility() {
           return isAreaVisible;
       }
        public void setDashVisibility(boolean isDashButton){
            this.isDashVisible=isDashButton;
        }
        public boolean getDashVisibility(){
            return isDashVisible;
        }
       public void setAlertdialogueForUpdate(AlertDialog dialog) {
           this.alertUpdate = dialog;
       }
       public AlertDialog getAlertdialogueForUpdate() {
           return alertUpdate;
       }

       public void setAlertdialogueForDownload(AlertDialog dialog) {
           this.alertDownloadData = dialog;
       }
       public AlertDialog getAlertdialogueForDownload() {
           return alertDownloadData;
       }


       public void setAlertdialogueForSyncOrders(AlertDialog dialog) {
           this.alertSyncOrderData = dialog;
       }
       public AlertDialog getAlertdialogueForSyncOrders() {
           return alertSyncOrderData;
       }

           public void setDownloadApk(DownloadAPK asyncTaskApk){
               this.downloadapk=asyncTaskApk;
           }
           public DownloadAPK getDownloadApk(){
               return downloadapk;
           }

           public void setAlertdialogueForDownApk(AlertDialog dialog) { this.alertDownloadApk= dialog; }
           public AlertDialog getAlertdialogueForDownApk(){
               return  alertDownloadApk;
           }
            public void setDownloadApkMsg(boolean isMsgVisible){
                this.isDownLoadApk=isMsgVisible;
            }
            public boolean getDownloadApkMsg(){
                return isDownLoadApk;
            }

           public void setImportProgress(int procount) {
               this.impProCount = procount;
           }

           public int getImportProgress() {

               return impProCount;
           }

           /**
            * Always returns null; the saved count is read with getImportProgress.
            */
           public String impProCount() {

               return null;
           }


   }


    /**
     * Compares the version code stored in preferences with the installed one. When the stored one
     * is higher, it shows a prompt that cannot be cancelled. Update Now opens the store page and
     * then starts a download job.
     */
    private void checkVersion() {
      // A default of 0 means no prompt appears until some other code stores a LatestVersion.
      int latestVersion  = sPref.getInt("LatestVersion", 0);
      int developingVersion = ToolBox.getVersionCode(this);
      Log.v("checkVersion()", "latVer:" + latestVersion +" cur:" + developingVersion);

      if (latestVersion > developingVersion) {
           // Set before the dialog is shown so a rotation while it is open can show the prompt
           // again.
           isDownLoadApkMsgDisplay=true;
         alrtD = new AlertDialog.Builder(this)
         .setTitle("LiveOrder").setCancelable(false)
                 .setMessage("New version available! \n- Please ensure all orders are synced before updating.").setIcon(R.drawable.app_icon)
       .setPositiveButton("Update Now",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
               final String appPackageName = getPackageName();
               try {
                  // The market: scheme needs a store app; when none handles it,
                  // ActivityNotFoundException falls back to the store's web page.
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
               } catch (ActivityNotFoundException anfe) {
                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
               }
                // The prompt is no longer showing once a button is tapped, so the flag is cleared
                // before the APK download job starts.
                isDownLoadApkMsgDisplay=false;
               downloadApk=new DownloadAPK(HomeAct.this);
               downloadApk.execute();




            }
          }).show();
      }
   }

}
