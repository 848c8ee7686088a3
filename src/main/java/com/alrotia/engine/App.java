/*
 * Sets up process-wide state when the app starts and holds the current session's settings in
 * static fields that the rest of the app reads and writes. onCreate opens the shared DB once and
 * starts ACRA crash reporting unless isDevVersion is set. The ACRA settings are in the class
 * annotation. logToACRA attaches extra key/value data to crash reports, and crash throws on
 * purpose so that reporting can be exercised.
 */
package com.alrotia.engine;

import android.app.Application;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alrotia.liveorder.R;

import java.util.List;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA collects these report fields and, on a crash, shows a toast with the crash_dialog_text
 * string instead of a dialog.
 */
@ReportsCrashes(
    mailTo = "crash-reports@example.com",
    customReportContent = { ReportField.SHARED_PREFERENCES,ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
            ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA,
            ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.DISPLAY,
            ReportField.ENVIRONMENT, ReportField.AVAILABLE_MEM_SIZE,
            ReportField.DEVICE_FEATURES, ReportField.SETTINGS_SYSTEM},
    formKey = "",
    mode = ReportingInteractionMode.TOAST,
    resToastText = R.string.crash_dialog_text)
public class App extends Application {


    public static String userCode;
    public static boolean isChemist = false;
    public static boolean isPhpServer = true;
    public static boolean isDevVersion = false;
    public static DB db;
    public static String password;
    public static String emailId="app-mail@example.com";
    public static String mailPassword="YOUR_MAIL_PASSWORD";
    private static App mInstance;
    public static boolean smanChangeable = false;

    public static boolean isMultiFirm = false;
    public static List<String[]> multiFirms;
    public static boolean showStock = false;
    public static String firmCode;
    public static String firmCondn;
    public static String areaCode;
    public static boolean justLoggedIn = false;

    // Returns null until onCreate has run for this process.
    public static synchronized App getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the secondary dex files so classes kept in them can be resolved.
        MultiDex.install(this);
        mInstance = this;
        Log.e("XXXXX", "LiveOrderApp onCreate");

        // Each process opens one database, and other code shares it through the static db field,
        // so it is usable only after onCreate.
        db = new DB(getApplicationContext());
        db.openDatabase();

        // logToACRA checks the same flag, so it never touches the error reporter when init was
        // skipped.
        if (!isDevVersion)  ACRA.init(this);
    }

    public static void logToACRA(String tag,String value){
        if(!isDevVersion)	ACRA.getErrorReporter().putCustomData(tag, value);
    }

    // Lets crash reporting be triggered on demand.
    public static void crash(){
        String notANumber="a";
        Integer.parseInt(notANumber);    // throws NumberFormatException on purpose
    }

}
