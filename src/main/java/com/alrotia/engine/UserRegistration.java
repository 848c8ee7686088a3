/*
 * Registers a device against a remote web service on a background thread, stores the returned
 * account data in the local database and reports the outcome in a dialog. doInBackground checks
 * connectivity and calls ws.authenticate. On a "true" reply it either fetches user and multi-firm
 * XML and saves it through saveUserInfo, or, when App.isChemist is set, hands the credentials to
 * ToolBox.saveChemistInfo. The outcome is kept in the shared field toast_flag, which
 * publishProgress passes to onProgressUpdate on the UI thread. There the progress dialog is
 * dismissed, a sound is played and one of five alert dialogs is shown.
 */
package com.alrotia.engine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alrotia.liveorder.LoginAct;
import com.alrotia.liveorder.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Takes String inputs, uses publishProgress to get back to the UI thread and returns no result
 * value.
 */
public class UserRegistration extends AsyncTask<String, String, Void> {

    /**
     * These fields are filled by doInBackground from its parameters and server replies and then
     * read by saveUserInfo and onProgressUpdate. toast_flag starts as an empty string, so the
     * equalsIgnoreCase checks in onProgressUpdate never run on null.
     */
    String C2Code, userCode, regKey, xmlUserInfo, xmlFlag, dataColumn[], toast_flag = "", userName, serviceID, password, xmlMultiInfo, xmlChemistInfo;
    Context ctx;
    ProgressDialog pDlg;
    DB mDb;
    /**
     * saveUserInfo reads AccInfoData from this same instance, so authenticate and the later read
     * both go through one WS object.
     */
    WS ws = new WS();
    String freshReg;
    SharedPreferences sPref;

    /**
     * ctx is used to build dialogs, look up system services and start LoginAct. The progress
     * dialog is created here, on the thread that builds the task.
     */
    public UserRegistration(Context context, DB d, boolean isChemistRdo) {
        ctx = context;
        mDb = d;
        pDlg = new ProgressDialog(ctx);
        sPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs on the UI thread before doInBackground starts. The dialog cannot be cancelled, so it
     * stays up until onProgressUpdate dismisses it.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("UserRegTask", "onPreExecute");
        pDlg.setTitle("Please wait");
        pDlg.setCancelable(false);
        pDlg.setMessage("Authenticating with Server...");
        pDlg.setIcon(R.drawable.app_icon);
        pDlg.show();
    }

    @Override
    protected Void doInBackground(String... params) {
        // Parameters are positional: firm code, user code, registration key, user name, service
        // id, password, fresh-registration flag. Fewer than seven values throws
        // ArrayIndexOutOfBoundsException here.
        C2Code = params[0];
        userCode = params[1];
        regKey = params[2];
        userName = params[3];
        serviceID = params[4];
        password = params[5];
        freshReg = params[6];
        Log.i("UserRegTask - PARAMETERS PASSED :", C2Code + " " + userCode + " " + regKey + " " + userName + " " + serviceID);
        // Without an active or connecting network the server is never contacted and the result is
        // networkError.
        if (checkNetwork()) {
            // The database is held open only while the authenticate call runs.
            mDb.open();
            xmlFlag = ws.authenticate(new String[] {serviceID, C2Code, regKey, userName, password});
            mDb.close();
            // "serverError" is the sentinel reply from WS and is compared without regard to case.
            // Any other reply continues to the authentication check.
            if(!xmlFlag.equalsIgnoreCase("serverError"))
            {
                Log.e("SERVICEEEEEEEEE , ", xmlFlag+" ~");

            // Only the reply "true", in any case, counts as authenticated; any other reply ends in
            // authFail.
            if (xmlFlag.equalsIgnoreCase("true")) {

                if(!App.isChemist) {

                    // The user request and the multi-firm request must both avoid the serverError
                    // reply, otherwise nothing is saved and the result is serverError.
                    xmlUserInfo = ws.callService(new String[]{C2Code, userCode, "", "100v2", ToolBox.getTabDet(ctx), ""});
                    xmlMultiInfo = ws.callService(new String[]{C2Code, userCode, "", "100MLT", "", ""});
                    Log.w("xmlUserInfo", xmlUserInfo);
                    Log.w("xmlMultiInfo", xmlMultiInfo);
                    if(!xmlUserInfo.equalsIgnoreCase("serverError") && !xmlMultiInfo.equalsIgnoreCase("serverError")) {
                        // An authenticated login whose user XML holds no LoginID value under
                        // Mastersrow gives invalidUserID, and no data is saved.
                        dataColumn = XMLfunctions.ParseData(xmlUserInfo, "LoginID", "Mastersrow");
                        if (dataColumn.length > 0) {
                            toast_flag = "authSuccess";
                            // saveUserInfo runs here, on the background thread, before toast_flag
                            // is published.
                            saveUserInfo();
                        } else {
                            toast_flag = "invalidUserID";
                        }
                    }
                    else
                    {
                        toast_flag = "serverError";
                    }
                }
                else
                {
                    // The chemist path fetches no XML; its result depends only on whether
                    // ToolBox.saveChemistInfo returns true.
                    if(ToolBox.saveChemistInfo(userCode, password, ctx))
                        toast_flag = "authSuccess";
                    else
                        toast_flag = "authFail";
                }
            } else {
                toast_flag = "authFail";
            }
            }
            else
            {
                toast_flag = "serverError";
            }
        } else {
            toast_flag = "networkError";
        }
        Log.i("doInBackground", "toast : "+toast_flag);
        // The outcome reaches the UI through onProgressUpdate rather than onPostExecute; the empty
        // string argument is not read.
        publishProgress("");
        return null;
    }

    /**
     * Runs on the UI thread and reads toast_flag, which doInBackground set before calling
     * publishProgress.
     */
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        Log.i("onProgressUpdate", "toast_flag : "+toast_flag);
        pDlg.dismiss();
        if (toast_flag.equalsIgnoreCase("authSuccess")){
            ToolBox.playSound(ctx, "syncFinish");
        }else{
            ToolBox.playSound(ctx, "error");
        }
        // The sync-date update for this firm runs only on success. sqlEscapeString quotes C2Code,
        // so a code such as O'K becomes 'O''K' inside the condition.
        if (toast_flag.equalsIgnoreCase("authSuccess")) {
            mDb.open();
            mDb.updateSyncDate("c_firm_code = " + DatabaseUtils.sqlEscapeString(C2Code));
            mDb.close();
            // The success dialog cannot be cancelled, so OK is the only way out, and both values
            // of freshReg start LoginAct.
            AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("LiveOrder")
                    .setIcon(R.drawable.app_icon)
                    .setCancelable(false)
                    .setMessage("Authentication Successful !")
                    .setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,int arg1) {

                                    if (freshReg.equalsIgnoreCase("true") ) {
                                        ctx.startActivity(new Intent(ctx, LoginAct.class));
                                    }else{
                                        ctx.startActivity(new Intent(ctx, LoginAct.class));
                                    }
                                }
                            }).create();
            // requestWindowFeature is called before show. The gravity pins the dialog to the right
            // edge, centred vertically, as in every dialog below.
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            dlg.getWindow().setAttributes(wmlp);
            dlg.show();
        }
        else if (toast_flag.equalsIgnoreCase("invalidUserID")){
            // This dialog is cancellable and its OK does nothing, so the user stays on the current
            // screen.
            AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("LiveOrder")
                    .setIcon(R.drawable.app_icon)
                    .setMessage("Invalid User")
                    .setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {

                                }
                            }).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg.getWindow()
                    .getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            dlg.getWindow().setAttributes(wmlp);
            dlg.show();
        }
        else if (toast_flag.equalsIgnoreCase("authFail")){
            // Like the success dialog, this one cannot be dismissed by back or an outside tap,
            // only by OK.
            AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("LiveOrder")
                    .setCancelable(false)
                    .setIcon(R.drawable.app_icon)
                    .setMessage("Authentication failed!")
                    .setPositiveButton(
                            "OK",
                            new DialogInterface
                                    .OnClickListener() {
                                public void onClick(
                                        DialogInterface arg0,
                                        int arg1) {
                                }
                            }).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg
                    .getWindow()
                    .getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT;
            dlg.getWindow()
                    .setAttributes(wmlp);
            dlg.show();
        }
        else if (toast_flag.equalsIgnoreCase("networkError")) {
            // The network and server error dialogs can be cancelled, and neither one retries.
            AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("LiveOrder")
                    .setIcon(R.drawable.app_icon)
                    .setMessage("Network Error, please try later")
                    .setPositiveButton(
                            "OK",
                            new DialogInterface
                                    .OnClickListener() {
                                public void onClick(
                                        DialogInterface arg0,
                                        int arg1) {
                                }
                            }).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg
                    .getWindow()
                    .getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT;
            dlg.getWindow()
                    .setAttributes(wmlp);
            dlg.show();
        }
        else if (toast_flag.equalsIgnoreCase("serverError")) {
            AlertDialog dlg = new AlertDialog.Builder(ctx)
                    .setTitle("LiveOrder")
                    .setIcon(R.drawable.app_icon)
                    .setMessage("Server Error, please try again")
                    .setPositiveButton(
                            "OK",
                            new DialogInterface
                                    .OnClickListener() {
                                public void onClick(
                                        DialogInterface arg0,
                                        int arg1) {
                                }
                            }).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams wmlp = dlg
                    .getWindow()
                    .getAttributes();
            wmlp.gravity = Gravity.CENTER_VERTICAL
                    | Gravity.RIGHT;
            dlg.getWindow()
                    .setAttributes(wmlp);
            dlg.show();
        }
    }

    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (pDlg == null && C2Code.equalsIgnoreCase("")) {
            ctx.startActivity(new Intent(ctx, LoginAct.class));
        }
        Log.i("LoginVal", "onPostExecute");
    }

    /**
     * Returns false when there is no active network. isConnectedOrConnecting also accepts a link
     * that is still connecting, so registration may go ahead before the link is fully up.
     */
    public boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Writes tbl_firm_mst, tbl_user_info and tbl_multi_firm_det in one open/close span, then
     * updates the tbl_firm_mst row with account info. It needs xmlUserInfo and xmlMultiInfo from
     * doInBackground.
     */
    public void saveUserInfo()
    {
        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String currDate = dtFormat.format(date);
        String accInfoData[] = ws.AccInfoData.split("\\%");
        int loopCnt;
        Log.i("accInfoData size :", accInfoData.length+"");
        mDb.open();
        // The login id is the firm code and user code joined: C2Code "F1" and userCode "07" give
        // "F107". regKey is stored in c_imei and c_email is left empty.
        mDb.insertRow(new String[]{"c_login_id", "c_firm_code", "c_admin_psw", "c_user_name",
                        "c_service_id", "c_imei", "d_date", "c_email"},
                new String[]{C2Code + userCode, C2Code, password, userName, serviceID, regKey, currDate, ""},
                "tbl_firm_mst");

        // The column and value arrays pair up by position, 37 of each, and several XML tags map to
        // columns with other names (n_sale_return to n_show_credit, n_delete_data_days to
        // n_order_expiry). Inserting or removing an entry in only one array shifts every later
        // pairing. Each value is the first Mastersrow entry for its tag, trimmed, and each call
        // parses the XML again.
        mDb.insertRow(new String[]{"c_code", "c_name", "c_login_id", "c_password", "c_firm_code", "c_firm_name",
                        "n_stock_visibility", "n_sman_selection", "n_lock_days", "n_wipe_days", "n_show_scheme_mst",
                        "n_multi_reg", "n_show_credit", "n_sale_return_summary", "n_allow_scheme", "n_new_item_days",
                        "n_order_expiry", "n_max_bill_check", "n_disc_edit","n_sch_edit", "n_rate_edit", "n_rate_edit_per", "n_geo_prompt",
                        "n_geo_prefrd_src", "n_item_disc_color_flag", "n_min_disc", "n_show_margin", "n_show_order_value",
                        "n_allow_crnt_download", "n_allow_crnt_settle", "n_allow_rec", "n_allow_disc", "n_allow_rev_disc",
                        "n_rec_sms", "n_allow_advance", "n_print_rec", "n_allow_zero_amt_rec"},

                new String[]{XMLfunctions.ParseData(xmlUserInfo, "smanCode", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "smanName", "Mastersrow")[0].trim(), C2Code + userCode,
                        XMLfunctions.ParseData(xmlUserInfo, "psw", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "firmCode", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "firmName", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_visible_status", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_sman", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_lock_days", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_wipe_days", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_scheme_visible", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_multi_reg", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_sale_return", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_sale_return_summary", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_scheme", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_new_item_days", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_delete_data_days", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_max_bill_check", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_disc_edit", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_sch_edit", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_rate_edit", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_rate_edit_per", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_geo_prompt", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_geo_prefrd_src", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_item_disc_color_flag", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_min_disc", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_show_margin", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_show_order_value", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_crnt_download", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_crnt_settle", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_rec", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_disc", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_rev_disc", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_rec_sms", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_advance", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_print_rec", "Mastersrow")[0].trim(),
                        XMLfunctions.ParseData(xmlUserInfo, "n_allow_zero_amt_rec", "Mastersrow")[0].trim()

                },
                "tbl_user_info");

        // The row count comes from the c_multi_firm_code tag alone, and the loop indexes the other
        // two tags with the same counter.
        int multiCnt = XMLfunctions.ParseData(xmlMultiInfo, "c_multi_firm_code", "Mastersrow").length;

        // Old rows for this firm code are deleted first, so registering again replaces the
        // multi-firm rows instead of adding duplicates. With zero entries the table is just
        // cleared for this code.
        mDb.deleteRows("tbl_multi_firm_det","c_multi_firm_code = " + DatabaseUtils.sqlEscapeString(C2Code));
        for (loopCnt=0;loopCnt<multiCnt;loopCnt++)
        {
            // ParseData is re-run for each column on every pass, and loopCnt picks the matching
            // row from each returned array.
            mDb.insertRow(new String[] {"c_multi_firm_code", "c_firm_code", "n_firm_no"},
                    new String[]{XMLfunctions.ParseData(xmlMultiInfo, "c_multi_firm_code", "Mastersrow")[loopCnt],
                            XMLfunctions.ParseData(xmlMultiInfo, "c_firm_code", "Mastersrow")[loopCnt],
                            XMLfunctions.ParseData(xmlMultiInfo, "n_firm_no", "Mastersrow")[loopCnt]}, "tbl_multi_firm_det");
        }
        // Fills the firm master row just inserted, matched by the same escaped firm code, with the
        // first five percent-separated account fields in column order.
        mDb.updateData("tbl_firm_mst",new String[] {"c_fav_flag","c_ftp_url","c_ftp_uid","c_ftp_password","c_firm_name"},
                new String[] {accInfoData[0],accInfoData[1],accInfoData[2],accInfoData[3],accInfoData[4]},
                "c_firm_code = " + DatabaseUtils.sqlEscapeString(C2Code));
        mDb.close();
    }
}
