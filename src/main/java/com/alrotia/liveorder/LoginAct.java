/*
 * Runs the login screen. On create it checks runtime permissions and prunes orders and chemist
 * receipts older than a wipe-day cutoff. It then loads the firm list and pre-fills the user code
 * for the chosen firm, plus the password when RememberMe is set. The login button checks the
 * fields, tests lock and wipe deadlines against the firm's last sync date and verifies the
 * credentials against tbl_user_info. It then runs VersionCheckAsync, which either prompts for a
 * store update or opens HomeAct, while LockedProc re-authenticates a locked firm through WS. State
 * shared across these steps is firmCondn, a SQL condition built from the selected firm code,
 * together with App.firmCode and the App.db handle that most steps open and close around their
 * queries.
 */
package com.alrotia.liveorder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;
import com.alrotia.engine.ToolBox;
import com.alrotia.engine.UserRegistration;
import com.alrotia.engine.WS;
import com.alrotia.engine.XMLfunctions;

import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Login activity that owns the firm selection, credential check and post-login version check; the
 * nested AsyncTasks report back on the UI thread through its dialogs.
 */
public class LoginAct extends Activity
{
    private EditText	txtUserCode, txtPassword;
    /**
     * Copies of the typed credentials, taken in callLoginProc and in onConfigurationChanged, where
     * they carry the text across the layout rebuild.
     */
    String				UserCode, Password;
    Button				btn_login;
    ImageButton			ibExit;
    LinearLayout		lytFrame;
    TextView			tvVersion;
    CheckBox			chkRemember;
    /**
     * Default shared preferences; the keys read here are RememberMe, WipeData and IsChemist.
     */
    SharedPreferences	sPref;
    /**
     * Rows of tbl_firm_mst as [c_firm_code, c_firm_name], so index 0 is the code and index 1 the
     * display name; firmChecking and the dialogs index into it by position.
     */
    List<String[]>		firmList;
    /**
     * SQL WHERE fragment of the form c_firm_code = '<code>', empty until a firm is resolved; it is
     * concatenated directly into later queries, so callLoginProc and LockedProc need it set first.
     */
    String firmCondn = "";
    
    /**
     * Shared database handle taken from App when the activity is constructed.
     */
    DB db = App.db;
    
    /**
     * Set by onCreate on API 23 and up so that the onResume which follows creation skips the
     * permission check onCreate has just made; onResume clears it, so later resumes, such as
     * returning from the settings page, check again.
     */
    boolean isLoginOncreate = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v("activity", "LoginAct");

        setContentView(R.layout.act_login);


        // Runtime permissions exist from API 23; if any one of storage, phone state or fine
        // location is missing, the user is sent toward the app settings page rather than being
        // asked in place.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            isLoginOncreate =true;
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
            {
                showPermissionDialog();

            }
        }

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, setDefaultValues only fills keys from R.xml.settings that have
        // never been set, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        if(isRememberPeriod()) //Keyboard issue - if remember me is checked
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Views must be bound before setListeners and firmChecking, since both dereference them.
        initializeViews();
        setListeners();

        // Both openDatabase and open are called before the first query here; the firm lookups
        // later in this class call only open.
        db.openDatabase();
        db.open();
        // Loaded before the pruning below and read by firmChecking at the end of onCreate.
        firmList = db.getUserData("select c_firm_code, c_firm_name from tbl_firm_mst");
        // yyyy-MM-dd strings sort lexically in date order, so the <= comparisons below behave as
        // date comparisons when the columns hold that form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // An empty WipeData preference means no local override, so the n_wipe_days value from
            // tbl_user_info is used instead.
            String wipeData=sPref.getString("WipeData", "");
            // get(0) needs at least one tbl_user_info row; with none it throws, the catch below
            // runs and no rows are deleted.
            String wipeDaysDB=db.getUserData("select n_wipe_days from tbl_user_info ").get(0)[0];
            Calendar nowDate = Calendar.getInstance();
            // A minus sign is prefixed and the result parsed, so a WipeData of "30" becomes -30
            // and the calendar moves back 30 days; with WipeData empty and n_wipe_days "15", the
            // cutoff is 15 days before today. A value that is non-numeric or already signed, such
            // as "-5" giving "--5", makes parseInt throw and skips every delete.
            nowDate.add(Calendar.DAY_OF_MONTH,Integer.parseInt("-"+(wipeData.equalsIgnoreCase("")?wipeDaysDB:wipeData)));
            String formatedDate = sdf.format(nowDate.getTime());
            Log.e("wipedaysssssssss",formatedDate+"~~~~"+wipeDaysDB+"+++"+wipeData);

            // Items are deleted before their order headers because the subquery finds them through
            // the join to tbl_orders; removing the headers first would leave those items
            // unmatched. Only orders dated on or before the cutoff with n_server_status >= 0 are
            // pruned.
            db.execSQL("DELETE FROM tbl_order_items where n_temp_orderNo in   ( select a.n_temp_orderNo from tbl_orders a INNER JOIN tbl_order_items  b on (a.n_temp_orderNo = b.n_temp_orderNo) " +
                    "WHERE a.d_orderDate <= ? and a.n_server_status >= 0 )", formatedDate);
            db.execSQL("DELETE FROM tbl_orders where d_orderDate <= ? and n_server_status >= 0 ", formatedDate);
            // Same two-step prune for the temp order tables, again removing items before the
            // headers they are found through.
            db.execSQL("DELETE FROM tbl_order_items_temp where n_temp_orderNo in   ( select a.n_temp_orderNo from tbl_orders_temp a INNER JOIN tbl_order_items_temp  b on (a.n_temp_orderNo = b.n_temp_orderNo) " +
                    "WHERE a.d_orderDate <= ? and a.n_server_status >= 0 )", formatedDate);
            db.execSQL("DELETE FROM tbl_orders_temp where d_orderDate <= ?  and n_server_status >= 0 ", formatedDate);


            // Chemist receipt details go before their headers for the same join reason, but these
            // are filtered by date alone with no status check.
            db.execSQL("DELETE FROM tbl_chem_rec_det where n_temp_srno in   ( select a.n_temp_srno from tbl_chem_rec a INNER JOIN tbl_chem_rec_det  b on (a.n_temp_srno = b.n_temp_srno) " +
                    "WHERE a.d_rec_date <= ? )", formatedDate);
            db.execSQL("DELETE FROM tbl_chem_rec where d_rec_date <= ? ", formatedDate);
        }catch (Exception e){
            Log.e("wipedaysssssssssErrorrr",e.toString()+"~~~~");
            e.printStackTrace();
        }
        db.close();

        Log.e("ischemcheckkkkkkkkk",""+sPref.getBoolean("IsChemist", false));
        // Cached in App so the login button can branch on it without reading preferences again.
        App.isChemist = sPref.getBoolean("IsChemist", false);
        // Runs last because it needs both firmList and the bound views.
        firmChecking();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Skipped once right after onCreate, which has just made the same check.
        if(!isLoginOncreate) {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                String locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;
                String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if ((checkSelfPermission(storagePermission)) != PackageManager.PERMISSION_GRANTED || (checkSelfPermission(readPhoneStatePermission)) != PackageManager.PERMISSION_GRANTED || (checkSelfPermission(locationPermission)) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("response", "here");
                    showPermissionDialog();
                }
            }
        }
        else {
            // Cleared so the next resume performs the check.
            isLoginOncreate =false;
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();
    }

    
    /**
     * Resolves the active firm from firmList. With no firms and a non-chemist user it closes this
     * screen and opens RegistrationAct. One firm is selected directly, and several are offered in
     * a non-cancelable list whose choice sets firmCondn and App.firmCode. Returns false only when
     * there are no firms and the user is a chemist.
     */
    private boolean firmChecking()
    {
        boolean flag=true;

        if(firmList.size()==0 && !sPref.getBoolean("IsChemist",false)){
            finish();
            finish();
            // finish only marks the activity to close, so startActivity still runs from here.
            startActivity( new Intent(LoginAct.this, RegistrationAct.class));
        }
        else if(firmList.size() == 1)
        {
            Log.e("LoginOnCreateFirmNoooo","firmList.size() == 1");
            // Built once here and reused by every later query in this activity.
            firmCondn = "c_firm_code = '" + firmList.get(0)[0]+"'";
            db.open();
            // get(0) expects a tbl_user_info row for the firm; an empty result throws.
            txtUserCode.setText(db.getUserData("select c_code from tbl_user_info where " + firmCondn).get(0)[0].toString());
            // The user code is already filled, so focus goes straight to the password.
            txtPassword.requestFocus();
            
            if(isRememberPeriod())
            {
                // With RememberMe on, the stored password is filled and the cursor placed at its
                // end so further typing appends.
                txtPassword.setText(db.getUserData("select c_password from tbl_user_info where " + firmCondn).get(0)[0].toString());
                txtPassword.setSelection(txtPassword.getText().length());
                
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
            }
            db.close();
            // Read later by isValidCreds and by VersionCheckAsync's service call.
            App.firmCode = firmList.get(0)[0];
        }
        else if(firmList.size() > 1)
        {
            Log.e("LoginOnCreateFirmNoooo","firmList.size() > 1");
            // Labels read "name (code)", so a row ["F01", "Main"] shows as "Main (F01)", in the
            // same order as firmList.
            String firms[] = new String[firmList.size()];
            
            for (int i = 0; i < firmList.size(); i++) { 
                firms[i] = firmList.get(i)[1] + " (" + firmList.get(i)[0] + ")";
            }
            
            // Non-cancelable so a firm must be chosen; the clicked index which maps straight back
            // into firmList because the labels keep its order.
            new AlertDialog.Builder(LoginAct.this)
                           .setTitle("Select firm :")
                           .setIcon(R.drawable.app_icon)
                           .setCancelable(false)
                           .setItems(firms, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int which) 
                               {
                                    // The choice sets both firmCondn and App.firmCode, which later
                                    // queries and the version check depend on.
                                    firmCondn = "c_firm_code = '" + firmList.get(which)[0] + "'";
                                    App.firmCode = firmList.get(which)[0];
                                    
                                    db.open();
                                    txtUserCode.setText(db.getUserData("select c_code from tbl_user_info where " + firmCondn).get(0)[0].toString());
                                    txtPassword.requestFocus();
                                    
                                    if(isRememberPeriod())
                                    {
                                        txtPassword.setText(db.getUserData("select c_password from tbl_user_info where " + firmCondn).get(0)[0].toString());
                                    }
                                    db.close();
                               }
                           })
                           .show();
        }
        else
        {
            flag = false;
        }
        
        return flag;
    }
    
    /**
     * Rebuilds the layout on a configuration change while keeping the typed text, the focused
     * field and its cursor position. Requires a focused view that is an EditText, since both the
     * focus lookup and the cast assume one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        UserCode = txtUserCode.getText().toString();
        Password = txtPassword.getText().toString();
        
        int idFocused = getCurrentFocus().getId();
        int cursorPos = ((EditText) findViewById(getCurrentFocus().getId())).getSelectionStart();
        
        // setContentView replaces every view, so fields are re-bound and listeners reattached
        // before the saved text is restored.
        setContentView(R.layout.act_login);
        initializeViews();
        setListeners();
        
        txtUserCode.setText(UserCode);
        txtPassword.setText(Password);
        
        // Focus and cursor are restored by view id, which stays the same across the rebuilt
        // layout.
        EditText txt = (EditText) findViewById(idFocused);
        txt.requestFocus();
        txt.setSelection(cursorPos);
    }

    /**
     * Binds views by id and sets the version label and remember checkbox. It runs before
     * setListeners, so the setChecked call here does not fire the checkbox listener and rewrite
     * the preference.
     */
    private void initializeViews()
    {
        lytFrame    = (LinearLayout) findViewById(R.id.frame);
        ibExit      = (ImageButton)  findViewById(R.id.ib_exit);
        tvVersion   = (TextView)     findViewById(R.id.tv_version);
        btn_login   = (Button)       findViewById(R.id.btnLogin);
        txtUserCode = (EditText)     findViewById(R.id.txtUserCode);
        txtPassword = (EditText)     findViewById(R.id.txtPassword);
        chkRemember = (CheckBox)     findViewById(R.id.chk_remember);

        tvVersion.setText("LiveOrder " + ToolBox.getVersionName(LoginAct.this));
        
        chkRemember.setChecked(isRememberPeriod());
    }
    
    /**
     * Reads the RememberMe preference, false when the key is absent.
     */
    private boolean isRememberPeriod()
    {
        boolean flag = false;
        
        if(sPref.getBoolean("RememberMe", false))
        {
            flag = true;
        }
        return flag;
    }
    
    private void setListeners()
    {
        // Tapping the background frame dismisses the soft keyboard.
        lytFrame.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                hideSoftKeyboardAndDrawer();
            }
        });
        
        // The exit button goes through the same exit confirmation as the back key.
        ibExit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Handles Done on the password keyboard and Enter key-downs, which arrive as IME_NULL with
        // a key event. It shows the empty-field messages and opens DevAct for a fixed developer
        // code and password pair. Any other filled-in entry returns true, which consumes the
        // action without starting the login, so the actual login is reached only from the button.
        txtPassword.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if(txtUserCode.getText().toString().equalsIgnoreCase(""))
                    {
                        showMessageAndFocus("Please enter the User ID", v.getId());
                    }
                    else if(txtPassword.getText().toString().equalsIgnoreCase(""))
                    {
                        showMessageAndFocus("Please enter the User ID", v.getId());
                    }
                    else if(txtUserCode.getText().toString().equals("admin") && txtPassword.getText().toString().equals("csq"))
                    {
                        Intent intent = new Intent(LoginAct.this, DevAct.class);
                        startActivity(intent);
                    }
                    else
                    {
                        return true;
                    }
                } else {
                    return false;
                }
                return false;
            }
        });
        
        // Login flow: empty-field checks, then the developer pair, then for chemist users a local
        // lookup of the code and password with no firm condition that offers registration when
        // nothing matches; everything else goes to callLoginProc.
        btn_login.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                if(txtUserCode.getText().toString().equalsIgnoreCase(""))
                {
                    showMessageAndFocus("Please enter the User ID", v.getId());
                }
                else if(txtPassword.getText().toString().equalsIgnoreCase(""))
                {
                    showMessageAndFocus("Please enter the User ID", v.getId());
                }
                else if(txtUserCode.getText().toString().equals("admin") && txtPassword.getText().toString().equals("csq"))
                {
                    Intent intent = new Intent(LoginAct.this, DevAct.class);
                    startActivity(intent);
                }
                else if(App.isChemist && db.getUserData("select c_code from tbl_user_info where c_code = '"+txtUserCode.getText().toString().replace("'", "''")+"' and c_password" +
                        " = '"+txtPassword.getText().toString().replace("'", "''")+"' ").size() <= 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                            .setTitle("Attention!")
                            .setMessage("Invalid User Code, Do you want to register?")
                            .setIcon(R.drawable.app_icon)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {}
                            })
                            .setPositiveButton("Register", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Log.e("btnlogin--isChemisttttttttttttttttt","here");
                                    // ToolBox.resetApp runs before UserRegistration starts; that
                                    // task receives the typed code as its second argument and the
                                    // password as its sixth, with the rest empty.
                                    ToolBox.resetApp(LoginAct.this);
                                    new UserRegistration(LoginAct.this, db, true).execute("", txtUserCode.getText().toString(), "", "", "", txtPassword.getText().toString(), "");
                                }
                            })
                            .create();

                    // FEATURE_NO_TITLE is requested before show, since window features must be set
                    // before content is added; the gravity then places the dialog at the right
                    // edge, centered vertically.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    dialog.getWindow().setAttributes(lp);
                    dialog.show();
                }
                else
                {
                    callLoginProc();
                }
            }
        });

        // Returning true consumes the long press so no further long-click handling runs.
        btn_login.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v)
            {
                return true;
            }
        });

        // The version label opens DevAct only when App.isDevVersion is set; otherwise the tap does
        // nothing.
        tvVersion.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                
                Intent intent = new Intent(LoginAct.this, DevAct.class);
                
                if(App.isDevVersion)
                startActivity(intent);
            }
        });     
        
        // Writes RememberMe on every toggle; commit is synchronous, so unchecking also stops the
        // next firm selection from filling in the password.
        chkRemember.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(!isChecked)
                {
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("RememberMe", false);
                    editor.commit();
                }
                else
                {
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putBoolean("RememberMe", true);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Alternative firm chooser that needs a non-empty firmList. It always defaults firmCondn to
     * the first firm. When App.firmCode is null or empty, it preselects the first firm in
     * App.firmCode and shows the same non-cancelable list as firmChecking, whose choice overrides
     * both values. A non-empty App.firmCode is left unchanged and no dialog is shown.
     */
    private void firmSelection() {
        firmCondn = "c_firm_code = '" + firmList.get(0)[0] + "'";

        if (App.firmCode != null) {
            if (App.firmCode.equalsIgnoreCase("")) {
                App.firmCode = firmList.get(0)[0];

                String firms[] = new String[firmList.size()];

                for (int i = 0; i < firmList.size(); i++) {
                    firms[i] = firmList.get(i)[1] + " (" + firmList.get(i)[0] + ")";
                }

                new AlertDialog.Builder(LoginAct.this)
                        .setTitle("Select firm :")
                        .setIcon(R.drawable.app_icon)
                        .setCancelable(false)
                        .setItems(firms, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                firmCondn = "c_firm_code = '" + firmList.get(which)[0] + "'";
                                App.firmCode = firmList.get(which)[0];

                                db.open();
                                txtUserCode.setText(db.getUserData("select c_code from tbl_user_info where " + firmCondn).get(0)[0].toString());
                                txtPassword.requestFocus();

                                if (isRememberPeriod()) {
                                    txtPassword.setText(db.getUserData("select c_password from tbl_user_info where " + firmCondn).get(0)[0].toString());
                                }
                                db.close();
                            }
                        })
                        .show();
            }
        } else {
            App.firmCode = firmList.get(0)[0];

            String firms[] = new String[firmList.size()];

            for (int i = 0; i < firmList.size(); i++) {
                firms[i] = firmList.get(i)[1] + " (" + firmList.get(i)[0] + ")";
            }

            new AlertDialog.Builder(LoginAct.this)
                    .setTitle("Select firm :")
                    .setIcon(R.drawable.app_icon)
                    .setCancelable(false)
                    .setItems(firms, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            firmCondn = "c_firm_code = '" + firmList.get(which)[0] + "'";
                            App.firmCode = firmList.get(which)[0];

                            db.open();
                            txtUserCode.setText(db.getUserData("select c_code from tbl_user_info where " + firmCondn).get(0)[0].toString());
                            txtPassword.requestFocus();

                            if (isRememberPeriod()) {
                                txtPassword.setText(db.getUserData("select c_password from tbl_user_info where " + firmCondn).get(0)[0].toString());
                            }
                            db.close();
                        }
                    })
                    .show();
        }
    }
    
    /**
     * Reloads firmList, then asks SQLite whether the days since the firm's d_last_sync exceed its
     * n_lock_days and its n_wipe_days; each comparison yields 1 or 0. Either flag leads to a
     * locked dialog offering re-authentication, and the wipe flag first deletes the firm's masters
     * and orders. With neither flag set the credentials are checked.
     */
    private void callLoginProc()
    {
    	db.openDatabase();
        firmList = db.getUserData("select c_firm_code, c_firm_name from tbl_firm_mst");
    	// julianday differences are fractional days, so a last sync 10.5 days ago with n_lock_days
    	// 7 gives 10.5 > 7, which is 1. The query needs firmCondn set and a matching tbl_firm_mst
    	// row, because get(0) is read.
    	int lockStatus = Integer.parseInt(db.getUserData("select julianday('now') - julianday(d_last_sync) > (select n_lock_days from tbl_user_info where " + firmCondn + ") from tbl_firm_mst where " + firmCondn).get(0)[0]);
    	int wipeStatus = Integer.parseInt(db.getUserData("select julianday('now') - julianday(d_last_sync) > (select n_wipe_days from tbl_user_info where " + firmCondn + ") from tbl_firm_mst where " + firmCondn).get(0)[0]);
        db.close();

    	// Captured after the status queries and before the dialogs, which leave the fields as they
    	// are.
    	UserCode = txtUserCode.getText().toString();
        Password = txtPassword.getText().toString();
        
        if(lockStatus == 1 || wipeStatus == 1)
        {
            String dialogMessage = "Your account is locked";
            if(wipeStatus == 1)
            {
                // The firm's data is deleted as soon as this branch runs, before the user answers
                // the dialog.
                dialogMessage += " and database has been deleted. ";
                
                /*Delete masters and orders of the firm*/
                db.open();
                db.deleteMasters(firmCondn);
                // Order items are found through a subquery on tbl_orders, so they must be deleted
                // before the order headers they are matched against.
                String cond = "n_temp_orderNo in (select n_temp_orderNo from tbl_orders where " + firmCondn + ")";
                db.deleteRows("tbl_order_items", cond);
                db.deleteRows("tbl_orders", firmCondn);
                db.close();
            }
            
            AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                                                .setTitle("Attention!")
                                                .setMessage(dialogMessage)
                                                .setIcon(R.drawable.app_icon)
                                                .setPositiveButton("Re-Authenticate", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton)
                                                    {
                                                        // Re-authentication runs in the background; on
                                                        // success the user must press login again.
                                                        new LockedProc().execute();
                                                    }
                                                })
                                                .create();

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
        else
        {
            verifyCredentials();
        }
    }

    /**
     * On valid credentials it stores the code and password in App and stamps d_last_login with
     * today's yyyy-MM-dd. It keeps RememberMe on if checked, flags the fresh login and tags crash
     * reports with the firm and user, then starts the version check that leads on to HomeAct. On
     * invalid credentials it plays the error sound and shows a failure dialog instead.
     */
    private void verifyCredentials()
    {
        if(isValidCreds())
        {
            App.userCode = txtUserCode.getText().toString();
            App.password = txtPassword.getText().toString();

            /*Update d_last_login to current date*/
            db.updateData("tbl_user_info", new String[] { "d_last_login" }, new String[] { new SimpleDateFormat("yyyy-MM-dd").format(new Date()) }, "c_code = '" + App.userCode.replace("'", "''") + "' and " + firmCondn);

            if(chkRemember.isChecked())
            {
                // Only ever sets true here; unchecking has already cleared the preference through
                // the checkbox listener.
                sPref.edit().putBoolean("RememberMe", true).commit();
            }

            /*Notify app of current login event*/
            App.justLoggedIn = true;

            /*Log firm and user code to ACRA*/
            App.logToACRA("firmCode", App.firmCode);
            App.logToACRA("userCode", App.userCode);

            getLatestVersion(); /*Move to Home Activity*/
        }
        else
        {
            ToolBox.playSound(LoginAct.this, "error");

            new AlertDialog.Builder(LoginAct.this)
                    .setTitle("Login failure")
                    .setIcon(R.drawable.app_icon)
                    .setMessage("Invalid login details")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .show();
        }
    }
    
    /**
     * True when tbl_user_info has at least one row for App.firmCode with exactly the typed code
     * and password; the typed text has its single quotes doubled to stay inside the literals.
     */
    private boolean isValidCreds()
    {
        boolean flag = false;

        int er = db.getUserData("select c_code from tbl_user_info where c_firm_code = '" + App.firmCode + "' and c_code = '" + txtUserCode.getText().toString().replace("'", "''") + "' and c_password = '" + txtPassword.getText().toString().replace("'", "''") + "' ").size();

        if (er > 0) {
            flag = true;
        }

        return flag;
    }
           
    /**
     * Confirms exit, then sends the user to the home screen without calling finish, so this
     * activity stays in its task.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                                            .setTitle("LiveOrder")
                                            .setMessage("Exit from LiveOrder application?")
                                            .setIcon(R.drawable.app_icon)
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                                    intent.addCategory(Intent.CATEGORY_HOME);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(intent);
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {}
                                            })
                                            .create();

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // This dialog sits at the left edge, where the other dialogs in this class are placed at
        // the right.
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Reports reachability by opening a connection to the address from ToolBox.serverUrl with a
     * 2-second connect timeout; any exception, including a timeout, yields false. It performs
     * network I/O, so it has to run off the main thread.
     */
    public boolean checkNetwork()
    {
        boolean isOnline;

        try
        {
            URL url = new URL(ToolBox.serverUrl("http://www.orderportal.example/"));
            URLConnection con = url.openConnection();

            con.setConnectTimeout(2000);
            con.connect();
            isOnline = true;
            Log.i("checkNetwork", "NETWORK OK");
        }
        catch(Exception e)
        {
            isOnline = false;
            Log.i("checkNetwork", "NETWORK ERROR " + e.toString());
        }

        return isOnline;
    }

    /**
     * Shows msgEmpty in a dialog and, on OK, moves focus to the view whose id is focusOn; callers
     * pass the id of the view that triggered the check.
     */
    private void showMessageAndFocus(String msgEmpty, final int focusOn)
    {
        new AlertDialog.Builder(LoginAct.this)
                .setTitle("Message")
                .setMessage(msgEmpty)
                .setIcon(R.drawable.app_icon)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        findViewById(focusOn).requestFocus();
                    }
                })
                .show();
    }

    /**
     * Hides the keyboard for the focused view's window and does nothing when no view has focus.
     */
    public void hideSoftKeyboardAndDrawer()
    {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * SHOW_IMPLICIT lets the system decline to show the keyboard when the user has not explicitly
     * asked for input.
     */
    public void showSoftKeyboard(View view)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Non-cancelable dialog whose only button opens this app's system details page, where the
     * permissions are granted by hand; the Material alert theme is used from API 21. NO_HISTORY
     * and EXCLUDE_FROM_RECENTS keep that page out of the back stack and recents, and the next
     * onResume checks the permissions again.
     */
    private void showPermissionDialog()
    {
        AlertDialog.Builder alert;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alert= new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        }
        else {
            alert= new AlertDialog.Builder(this);
        }
        alert.setTitle("Enable Permissions")
                .setMessage("Please enable permissions for your LiveOrder application.")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    {
                        //Intent for opening app settings dialog
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void getLatestVersion()
    {
        // The task shows its own progress dialog and decides between the update prompt and
        // HomeAct.
        new VersionCheckAsync().execute();
    }
    /**
     * Asks the web service for the latest app version through the 100VERLC call, behind a
     * non-cancelable progress dialog. doInBackground returns "true" only when the service reports
     * a version id above the installed version code. It returns "false" on no network or any
     * exception, and "" on a server error, an empty result or a version that is not newer.
     * onPostExecute treats every result other than "true" as a go-ahead to HomeAct.
     */
    public class VersionCheckAsync extends AsyncTask<Void, Void, String>
    {
        ProgressDialog pDlg;
        WS ws = new WS();
        String dlgMsg, authResult = "";
        /**
         * Copied from n_show_notif only when a newer version is found; 0 offers an optional update
         * with Cancel, any other value leaves Update Now as the only button.
         */
        int mandUpdate=0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDlg = new ProgressDialog(LoginAct.this);
            pDlg.setTitle("Please wait");
            pDlg.setMessage("Authenticating User...");
            pDlg.setCancelable(false);
            pDlg.setIcon(R.drawable.app_icon);
            pDlg.show();
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            if(ToolBox.checkNetwork(LoginAct.this))
            {
                try
                {
                    // Sends the firm code, user code, service code and tablet details from
                    // ToolBox.getTabDet; the response is XML parsed below.
                    String resultWS = ws.callService(new String[] {App.firmCode, App.userCode, "", "100VERLC", ToolBox.getTabDet(LoginAct.this), "" });

                    /*Log service response*/
                    App.logToACRA("100VERLC", resultWS);

                    if(!resultWS.equals("serverError"))
                    {
                        String versionIds[] = XMLfunctions.ParseData(resultWS, "n_version_id", "Mastersrow");
                        if(versionIds.length > 0)
                        {
                            // Only the first Mastersrow is read; a non-numeric value throws, is
                            // caught, and gives "false", which leads to HomeAct.
                            int n_version_id = Integer.parseInt(XMLfunctions.ParseData(resultWS, "n_version_id", "Mastersrow")[0]);
                            int n_show_notif = Integer.parseInt(XMLfunctions.ParseData(resultWS, "n_show_notif", "Mastersrow")[0]);
                            // With installed version code 12 and n_version_id 13 the result
                            // becomes "true"; with 12 against 12 it stays "" and login proceeds.
                            if(n_version_id > ToolBox.getVersionCode(LoginAct.this))
                            {
                                authResult = "true";
                                mandUpdate=n_show_notif;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    authResult = "false";
                }
            }
            else
            {
                authResult = "false";
            }
            return authResult;
        }

        @Override
        protected void onPostExecute(String authResult)
        {
            super.onPostExecute(authResult);

            // Dismissed before any dialog or activity change so the progress dialog does not
            // outlive the task.
            if(pDlg != null && pDlg.isShowing()) pDlg.dismiss();

            if(authResult.equalsIgnoreCase("true"))
            {
                if(mandUpdate == 0){ //optional
                    new AlertDialog.Builder(LoginAct.this)
                            .setTitle("LiveOrder")
                            .setCancelable(false)
                            .setMessage("Please Update New Version From Playstore.")
                            .setIcon(R.drawable.app_icon)
                            .setPositiveButton("Update Now", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialogInterface, int whichButton)
                                {
                                    Uri uri;
                                    Intent intent;
                                    String packageName = getPackageName();
                                    try {
                                        uri = Uri.parse("market://details?id=" + packageName);
                                        intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                                        intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Declining the optional update still completes the login, but
                                    // without the from extra the other path sets.
                                    Intent intent = new Intent(LoginAct.this, HomeAct.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .show();
                }else {
                    // Nonzero n_show_notif: the dialog has no Cancel button and cannot be
                    // dismissed, so the store is the only way forward.
                    new AlertDialog.Builder(LoginAct.this)
                            .setTitle("LiveOrder")
                            .setCancelable(false)
                            .setMessage("Please Update New Version From Playstore.")
                            .setIcon(R.drawable.app_icon)
                            .setPositiveButton("Update Now", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialogInterface, int whichButton)
                                {
                                    Uri uri;
                                    Intent intent;
                                    String packageName = getPackageName();
                                    try {
                                        uri = Uri.parse("market://details?id=" + packageName);
                                        intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                                        intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }
                            })
                            .show();

                }
            }
            else
            {
                Intent intent = new Intent(LoginAct.this, HomeAct.class);
                // The from extra is set only on this path; the Cancel path of the optional update
                // opens HomeAct without it.
                intent.putExtra("from", "login");
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Re-authenticates the selected firm with the server. It reads c_service_id, c_firm_code,
     * c_imei, c_user_name and c_admin_psw from tbl_firm_mst, passes them to WS.authenticate and,
     * on "true", calls db.updateSyncDate for the firm. Each of the four known results shows its
     * own dialog; "false" also closes the activity when acknowledged.
     */
    public class LockedProc extends AsyncTask<Void, Void, String>
    {
        ProgressDialog pDlg;
        WS ws = new WS();
        String dlgMsg, authResult = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            pDlg = new ProgressDialog(LoginAct.this);
            pDlg.setTitle("Please wait");
            pDlg.setMessage("Authenticating User...");
            pDlg.setCancelable(false);
            pDlg.setIcon(R.drawable.app_icon);
            pDlg.show();
        }

        @Override
        protected String doInBackground(Void... arg0)
        {
            db.open();
            // get(0) below needs a tbl_firm_mst row matching firmCondn; the values are passed to
            // authenticate in the column order listed here.
            List<String[]> FRM = db.getUserData("tbl_firm_mst", new String[] { "c_service_id", "c_firm_code", "c_imei", "c_user_name", "c_admin_psw"}, firmCondn, null);

            if(ToolBox.checkNetwork(LoginAct.this))
            {
                authResult = ws.authenticate(new String[] { FRM.get(0)[0], FRM.get(0)[1], FRM.get(0)[2], FRM.get(0)[3], FRM.get(0)[4] });
            }
            else
            {
                // Returned without contacting the server; onPostExecute maps it to the
                // no-connection dialog.
                authResult = "networkError";
            }
            db.close();
            return authResult;
        }

        @Override
        protected void onPostExecute(String authResult)
        {
            super.onPostExecute(authResult);

            // Dismissed unconditionally, since onPreExecute always creates and shows it.
            pDlg.dismiss();

            if(authResult.equalsIgnoreCase("true"))
            {
                db.open();
                // The sync date is refreshed only after a successful authentication, and only for
                // the firm in firmCondn.
                db.updateSyncDate(firmCondn);
                db.close();

                AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                        .setTitle("Success")
                        .setMessage("Authentication Successful, please login to continue")
                        .setIcon(R.drawable.app_icon)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {}
                        })
                        .create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
            else if(authResult.equalsIgnoreCase("false"))
            {
                AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                        .setTitle("Fail")
                        .setMessage("Authentication failed")
                        .setIcon(R.drawable.app_icon)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // A failed authentication closes the login screen once the user
                                // acknowledges it.
                                finish();
                            }
                        })
                        .create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
            else if(authResult.equalsIgnoreCase("serverError"))
            {
                // Raised by WS.authenticate when the server call fails, as opposed to
                // networkError, which means no connection was tried.
                AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                                                    .setTitle("Error")
                                                    .setMessage("Network Error, Please try again later")
                                                    .setIcon(R.drawable.app_icon)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {}
                    })
                                                    .create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
            else if(authResult.equalsIgnoreCase("networkError"))
            {
                AlertDialog dialog = new AlertDialog.Builder(LoginAct.this)
                                                    .setTitle("Error")
                                                    .setMessage("No network connection, please try again later")
                                                    .setIcon(R.drawable.app_icon)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {}
                    })
                                                    .create();

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
        }
    }
}
