package com.alrotia.liveorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.alrotia.engine.STR;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import standin.BackendServer;

/** The host side of a run: what Android and the user do around the app under Robolectric. */
public class Host {

    public static BackendServer server;
    public static GreenMail mail;

    /** Starts the backend stand-in and the mail server on free local ports and points the app's settings at them. */
    public static void startServers() throws Exception {
        server = new BackendServer();
        server.start(0);
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort()).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(STR.SERVER_ADDRESS, "http://127.0.0.1:" + server.port())
                .putString(STR.MAIL_SERVER, "127.0.0.1:" + mail.getSmtp().getPort()).commit();
    }

    public static void stopServers() throws Exception {
        if (server != null) server.stop();
        if (mail != null) mail.stop();
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** The message of the dialog shown last, or "". */
    public static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    /** Registers the demo firm 000000 through RegistrationAct, as a salesman does on first start; returns the LoginAct it opens. */
    public static Activity registerDemo() {
        Activity reg = follow(launch());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Sales Man"
        ((EditText) reg.findViewById(R.id.txt_user_code)).setText("demo");
        ((EditText) reg.findViewById(R.id.txt_c2code)).setText("000000");
        ((EditText) reg.findViewById(R.id.txt_user_name)).setText("Demo");
        ((EditText) reg.findViewById(R.id.txt_psw)).setText("demo");
        reg.findViewById(R.id.btn_register).performClick();
        waitFor(() -> dialogMessage().equals("Authentication Successful !"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        return follow(reg);
    }

    /** Types the password on LoginAct and logs in; returns the HomeAct that opens. */
    public static Activity login(Activity login, String password) {
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
    }

    /** Registers the demo firm, logs in and imports the masters from the stand-in; returns HomeAct. */
    public static Activity homeWithMasters() {
        Activity home = login(registerDemo(), "demo");
        home.findViewById(R.id.btn_import_data).performClick();
        waitFor(() -> dialogMessage().startsWith("Data downloaded"));
        return home;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: the user has granted the permissions LoginAct asks for; storage has room. */
    public static void prepareDevice() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the launcher activity as the home screen does. */
    public static Activity launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(i);
    }

    public static Activity start(Intent i) {
        try {
            Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the activity that {@code from} asked Android to start, or returns null. */
    public static Activity follow(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : start(i);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** The texts the screen shows, view by view. */
    public static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() == null ? "" : "[" + t.getHint() + "]");
            if (text.length() > 0) sb.append(name).append(": ").append(text).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity a, String path) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
