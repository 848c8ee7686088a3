/*
 * Robolectric tests that drive the app's login, dashboard, import, export, settings and
 * crash-report flows through real activities against a TunedServer. Each test gets its own server
 * on a free local port. The @Before method swaps it into Host.server and points the SERVER_ADDRESS
 * preference at it, so every web-service call reaches this server and its seeded answers. Helpers
 * write orders and receipts straight into App.db in the shape the app's screens save them. The
 * tests then tap views, click dialogs and wait with Host.waitFor for background tasks before
 * checking dialog text and database rows.
 */
package com.alrotia.liveorder;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.STR;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TunedServer;

/** J03-J12, J35: account and home jobs from LoginAct against the stand-in; faults of import, export and chemist flags. */
public class AccountHomeTest extends AppTest {

    TunedServer server;
    /**
     * TODAY uses the yyyy-MM-dd form that the app stores in d_last_login, d_last_sync and receipt
     * dates.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void tunedServer() throws Exception {
        // The earlier server is stopped before being replaced, so its port and thread do not stay
        // open.
        Host.server.stop();
        Host.server = server = new TunedServer();
        // Port 0 lets the system choose a free port, which server.port() reads back.
        server.start(0);
        // commit writes the preference synchronously, so the next request already uses the new
        // address.
        prefs().edit().putString(STR.SERVER_ADDRESS, "http://127.0.0.1:" + server.port()).commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    static String one(String sql, String... args) {
        // Returns the first column of the first row, and fails when the query returns no rows.
        return App.db.getUserData(sql, args).get(0)[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean toast(String text) {
        // It waits instead of reading once, because the toast comes from a background task.
        return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a dialog other than {@code before} whose message starts with {@code msg}. */
    static void awaitDialog(AlertDialog before, String msg) {
        // Comparing with before skips a dialog that is still showing from an earlier step, such as
        // the last import's result.
        assertTrue(msg, Host.waitFor(() -> dialog() != before && Host.dialogMessage().startsWith(msg)));
    }

    /** Types the password and taps Login. */
    static void tapLogin(Activity login, String user, String password) {
        // A null user keeps the code already in the field, e.g. the one filled in after
        // registration.
        if (user != null) ((EditText) login.findViewById(R.id.txtUserCode)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        Host.idle();
    }

    /** Masters imported, then {@code data} saved; OK on the import's result opens the dashboard again. */
    static Activity home(Runnable data) {
        Activity first = Host.homeWithMasters();
        // The data is inserted while the import's result dialog is up, so the dashboard opened by
        // OK counts those rows.
        data.run();
        Host.clickDialog(BUTTON_POSITIVE);
        return Host.follow(first);
    }

    /** A confirmed order of 5 of each item for C001, saved the way OrderEntryAct saves it. */
    static void order(String no, String... items) {
        List<String[]> det = new ArrayList<String[]>();
        for (int i = 0; i < items.length; i++)
            det.add(new String[]{no, "" + (i + 1), items[i], "5", "0", "000000", "0", "0", "20", "20", "0", "0"});
        // The header field after 100 is 5 times the item count, e.g. 10 for two items.
        App.db.insertOrder(new String[]{no, "demo", "000000", "C001", "", TODAY, "10:00:00", "CNF", "-1", "100", "" + 5 * items.length, "", "", "", "0"}, det);
    }

    /** A pending receipt of C001 (n_status -1) with bill rows {prefix, number, amount}..., as ReceiptEntry saves it. */
    static void receipt(int no, String total, String... bills) {
        App.db.execSQL("insert into tbl_chem_rec (n_temp_srno, c_chem_code, c_firm_code, c_sman_code, n_ref_no, d_entryDate, d_rec_date,"
                + " c_debit_act_code, c_chq_no, n_total, n_chq_amount, n_advance, c_remark, n_status) values (?,'C001','000000','demo',0,?,?,'CASH','',?,?,0,'',-1)",
                no, TODAY + " 10:00:00:000", TODAY, total, total);
        // bills is read in triples, and each amount is written as both outstanding and paid; e.g.
        // SB, 101, 500 gives one row with 500 in both columns.
        for (int i = 0; i < bills.length; i += 3)
            App.db.execSQL("insert into tbl_chem_rec_det (n_temp_srno, c_inv_prefix, n_invoice_no, n_os, n_amount, d_inv_date) values (?,?,?,?,?,?)",
                    no, bills[i], bills[i + 1], bills[i + 2], bills[i + 2], TODAY);
    }

    static void click(PreferenceActivity s, String key) {
        Preference p = s.findPreference(key);
        // Checking isEnabled first makes a disabled preference fail here instead of still running
        // its listener.
        assertTrue(key, p.isEnabled());
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Host.idle();
    }

    @Test
    public void chemistRegistersAndLogsIn() {
        // Sets n_sale_return on the server's first CHEM row to 1, which the n_show_credit check
        // below relies on.
        server.set("CHEM", 0, "n_sale_return", "1");
        Activity reg = Host.follow(Host.launch());
        shadowOf(dialog()).clickOnItem(1); // "Chemist"
        Activity login = Host.follow(reg);
        tapLogin(login, "CH001", "1234");
        assertEquals("Invalid User Code, Do you want to register?", Host.dialogMessage());
        Host.clickDialog(BUTTON_POSITIVE); // "Register": index 200
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Authentication Successful !")));
        Host.clickDialog(BUTTON_POSITIVE);
        login = Host.follow(login);
        assertEquals("CH001", text(login, R.id.txtUserCode));
        Activity home = Host.login(login, "1234");
        assertEquals("Chemist : CITY MEDICALS (C001)", text(home, R.id.tv_sman_name));
        assertEquals("DEMO PHARMA DISTRIBUTORS (000000)", text(home, R.id.tv_stockist));
        // n_show_credit (pending credit notes) comes from the server's n_sale_return, not n_allow_crnt_settle (0)
        assertEquals("1", one("select n_show_credit from tbl_user_info where c_code = 'CH001'"));

        // before the masters are imported the chemist has no customer row: the dashboard still opens
        App.db.execSQL("delete from tbl_chem_mst");
        // The chemist is already registered, so a new launch goes straight to the login screen.
        home = Host.login(Host.launch(), "1234");
        assertTrue(home instanceof HomeAct);
        assertEquals("DEMO PHARMA DISTRIBUTORS (000000)", text(home, R.id.tv_stockist));
    }

    @Test
    public void loginChecksThePasswordAndMastersGateTheDrawer() {
        Activity login = Host.registerDemo();
        tapLogin(login, null, "wrong");
        assertEquals("Invalid login details", Host.dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        Activity home = Host.login(login, "demo");
        assertTrue(home instanceof HomeAct);
        // A successful login stores today's date as d_last_login.
        assertEquals(TODAY, one("select d_last_login from tbl_user_info"));
        // after login the app asks the server (100VERLC) for a newer version
        assertTrue(toast("You are using latest version of LiveOrder!!"));
        ((ListView) home.findViewById(R.id.navigation_drawer)).performItemClick(null, 1, 0); // ORDER LIST
        assertEquals("Import The Masters", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void lockAfterLockDaysAndWipeAfterWipeDays() {
        Host.homeWithMasters();
        // Thirty-one days since the last sync is one day past the lock limit, so login shows the
        // lock dialog and no screen starts.
        App.db.execSQL("update tbl_firm_mst set d_last_sync = date('now', '-31 day')"); // n_lock_days 30
        Activity login = Host.launch();
        tapLogin(login, null, "demo");
        assertEquals("Your account is locked", Host.dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        Host.clickDialog(BUTTON_POSITIVE); // Re-Authenticate
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Authentication Successful, please login to continue")));
        // Re-authenticating sets d_last_sync to today, which lifts the lock.
        assertEquals(TODAY, one("select d_last_sync from tbl_firm_mst"));
        assertTrue(Host.login(login, "demo") instanceof HomeAct);

        App.db.execSQL("update tbl_firm_mst set d_last_sync = date('now', '-61 day')"); // n_wipe_days 60
        // Orders are seeded so the wipe can be seen clearing the order tables as well as the
        // masters.
        order("1", "I001");
        order("2", "I002");
        login = Host.launch();
        tapLogin(login, null, "demo");
        assertEquals("Your account is locked and database has been deleted. ", Host.dialogMessage());
        assertEquals("0", one("select count(*) from tbl_item_mst where c_firm_code = '000000'"));
        assertEquals("0", one("select count(*) from tbl_chem_mst where c_firm_code = '000000'"));
        assertEquals("0", one("select count(*) from tbl_orders"));
        assertEquals("0", one("select count(*) from tbl_order_items"));
    }

    @Test
    public void sentOrdersAndReceiptsOlderThanTheWipeDaysAreDeletedOnStart() {
        Host.homeWithMasters();
        order("1", "I001", "I002");
        order("2", "I001");
        receipt(1, "300", "A", "11", "300");
        receipt(2, "100", "A", "12", "100");
        // Both orders are marked sent, so only their age decides which one is removed.
        App.db.execSQL("update tbl_orders set n_server_status = 0"); // sent
        App.db.execSQL("update tbl_orders set d_orderDate = date('now', '-61 day') where n_temp_orderNo = 1"); // n_wipe_days 60
        App.db.execSQL("update tbl_chem_rec set d_rec_date = date('now', '-61 day') where n_temp_srno = 1");
        // Launching is enough to trigger the cleanup; no login happens.
        Host.launch();
        // Only the rows numbered 2 are left, so only the records dated 61 days back were removed
        // from both header and detail tables.
        assertEquals("2", one("select group_concat(n_temp_orderNo) from tbl_orders"));
        assertEquals("2", one("select group_concat(n_temp_orderNo) from tbl_order_items"));
        assertEquals("2", one("select group_concat(n_temp_srno) from tbl_chem_rec"));
        assertEquals("2", one("select group_concat(n_temp_srno) from tbl_chem_rec_det"));
    }

    @Test
    public void newerVersionIsOfferedForcedAndDownloaded() throws Exception {
        Activity home = Host.login(Host.registerDemo(), "demo");
        assertTrue(toast("You are using latest version of LiveOrder!!"));
        // The server now reports version 1026; the second argument makes the update forced here
        // with 1, and optional later with 0.
        server.setVersion(1026, 1);
        home.findViewById(R.id.btn_import_data).performClick(); // import (100VER) keeps the newer version
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Data downloaded")));
        assertEquals(1026, prefs().getInt("LatestVersion", 0));

        Activity login = Host.launch();
        tapLogin(login, null, "demo");
        awaitDialog(null, "Please Update New Version From Playstore.");
        AlertDialog forced = dialog();
        // The forced dialog hides Cancel, and no screen has started.
        assertEquals(View.GONE, forced.getButton(BUTTON_NEGATIVE).getVisibility()); // no way past it
        assertNull(shadowOf(login).getNextStartedActivity());

        server.setVersion(1026, 0);
        login = Host.launch();
        tapLogin(login, null, "demo");
        awaitDialog(forced, "Please Update New Version From Playstore.");
        Host.clickDialog(BUTTON_NEGATIVE); // Cancel
        Host.follow(login); // HomeAct
        assertEquals("New version available! \n- Please ensure all orders are synced before updating.", Host.dialogMessage());
        // the device finds the downloaded APK signed like the installed app
        PackageManager pm = Host.app().getPackageManager();
        Signature sig = new Signature("0102030405");
        // The installed package and the archive get the same signature, so the downloaded APK's
        // signature matches the installed app's.
        shadowOf(pm).getInternalMutablePackageInfo(Host.app().getPackageName()).signatures = new Signature[]{sig};
        File apk = new File(Host.app().getExternalFilesDir(null), "LiveOrder.apk");
        PackageInfo info = new PackageInfo();
        info.signatures = new Signature[]{sig};
        shadowOf(pm).setPackageArchiveInfo(apk.getPath(), info);
        Host.clickDialog(BUTTON_POSITIVE); // Update Now: the store and DownloadAPK
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("APK Downloaded Successfully")));
        // Finding versionCode 1026 inside the manifest shows that the file is the server's APK.
        try (ZipFile z = new ZipFile(apk)) { // the server's APK
            assertTrue(new String(z.getInputStream(z.getEntry("AndroidManifest.xml")).readAllBytes()).contains("versionCode=\"1026\""));
        }
    }

    @Test
    public void devScreenCopiesPushesAndResets() {
        Activity login = Host.registerDemo();
        // Admin credentials that are slightly off are refused like any other wrong login.
        tapLogin(login, "admin1", "csq1");
        assertEquals("Invalid login details", Host.dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
        tapLogin(login, "admin", "csq");
        Activity dev = Host.follow(login);
        assertTrue(dev instanceof DevAct);
        // A long click on pull copies the database to external storage, checked by the copy being
        // non-empty.
        dev.findViewById(R.id.btn_pull_db).performLongClick();
        File copy = new File(Environment.getExternalStorageDirectory(), "LiveOrderDB.db");
        assertTrue(copy.length() > 0);
        App.db.execSQL("delete from tbl_multi_firm_det");
        dev.findViewById(R.id.btn_push_db).performClick();
        // After the push the table holds 2 rows again, matching the copy pulled before the delete.
        assertEquals("2", one("select count(*) from tbl_multi_firm_det"));
        dev.findViewById(R.id.btn_reset_app).performClick();
        Host.clickDialog(BUTTON_POSITIVE); // Confirm
        assertEquals("0", one("select count(*) from tbl_firm_mst"));
        // Two screen changes follow the reset before RegistrationAct is shown.
        assertTrue(Host.follow(Host.follow(dev)) instanceof RegistrationAct);
    }

    @Test
    public void dashboardAndAreaDrawer() {
        Activity home = home(() -> {
            order("1", "I001", "I002");
            receipt(1, "500");
        });
        assertEquals("DEMO PHARMA DISTRIBUTORS (000000)", text(home, R.id.tv_stockist));
        assertEquals("Salesman : DEMO SALESMAN (demo)", text(home, R.id.tv_sman_name));
        // One confirmed order and one pending receipt were seeded, and tv_value shows the 100
        // written by order().
        assertEquals("1", text(home, R.id.tv_booked));
        assertEquals("1", text(home, R.id.tv_confirmed));
        assertEquals("100", text(home, R.id.tv_value));
        assertEquals("1", text(home, R.id.tv_recPending));
        assertTrue(text(home, R.id.tv_last_import).startsWith("Last Import : "));
        assertTrue(home.findViewById(R.id.btn_export_data).isEnabled());
        // Nothing has been exported yet, so the status-update button is disabled.
        assertFalse(home.findViewById(R.id.btn_update_order_stats).isEnabled());

        ((SlidingDrawer) home.findViewById(R.id.slider_area)).open();
        Host.idle();
        ListView areas = home.findViewById(R.id.lv_area);
        // getView builds the row directly, so its click listener can be exercised without
        // scrolling the list.
        View north = areas.getAdapter().getView(1, null, areas);
        assertEquals("NORTH ZONE", ((TextView) north.findViewById(R.id.listrow_chemist_tv_chemistName)).getText().toString());
        north.performClick();
        assertEquals("A01", App.areaCode);
        assertEquals("NORTH ZONE area selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensEachScreen() {
        Activity home = Host.homeWithMasters();
        // The array order matches the drawer's item positions, 0 to 8.
        Class<?>[] screens = {OrderEntryAct.class, OrderListAct.class, ReceiptEntry.class, ReceiptListAct.class, OutstandingBillsAct.class,
                InventoryAct.class, SalesAct.class, CustomerAct.class, DetailsHomeReceipt.class};
        ListView lv = home.findViewById(R.id.navigation_drawer); // the fragment's ListView
        for (int i = 0; i < screens.length; i++) {
            lv.performItemClick(null, i, 0);
            assertEquals(screens[i], Host.follow(home).getClass());
        }
    }

    @Test
    public void importAppliesTheServersDeletionsAfterEveryDownload() {
        server.add("DEL", "000000|C002|1|||HO|1|admin|2024-01-12 09:00:00|Customer closed|2024-01-12");
        // Holding requests that contain this marker for 8 s makes the deletion answer arrive after
        // the other downloads, so the deletions must still apply last.
        server.hold = "<indexno>5000<"; // the deleted masters (thread 17) come last
        server.holdMs = 8000;
        Host.homeWithMasters();
        assertTrue(Host.dialogMessage().startsWith("Data downloaded successfully"));
        assertEquals("0", one("select count(*) from tbl_chem_mst where c_code = 'C002'"));
        assertEquals("0", one("select count(*) from tbl_pending_bills where c_cust_code = 'C002'"));
        assertEquals("1", one("select count(*) from tbl_chem_mst where c_code = 'C001'"));
        assertEquals("12 Market Road, Kochi", one("select c_firm_address from tbl_firm_mst"));
    }

    @Test
    public void refreshStockOnly() {
        Activity home = Host.homeWithMasters();
        AlertDialog imported = dialog();
        // Only the first ITEM row (I001) changes on the server, so the refresh must give I001 42
        // and leave I002 at 300.
        server.set("ITEM", 0, "n_qty", "42");
        server.set("ITEM", 0, "d_stock_ldate", "2030-01-01 00:00:00");
        home.findViewById(R.id.btn_import_data).performClick();
        assertEquals("Do you want to refresh stock details only or import all masters?", Host.dialogMessage());
        Host.clickDialog(BUTTON_NEGATIVE); // Refresh Stock
        awaitDialog(imported, "Data downloaded successfully");
        assertEquals("42", one("select n_qty from tbl_item_mst where c_code = 'I001'"));
        assertEquals("300", one("select n_qty from tbl_item_mst where c_code = 'I002'"));
    }

    @Test
    public void exportSendsOrdersAndEachReceiptOnce() {
        Activity home = home(() -> {
            order("1", "I001", "I002");
            receipt(1, "700", "SB", "101", "500", "SB", "102", "200");
            receipt(2, "300"); // an advance: no bill rows
        });
        home.findViewById(R.id.btn_export_data).performClick();
        assertEquals("Do you want to export all receipts with orders ?", Host.dialogMessage());
        Host.clickDialog(BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Orders Synchronization complete")));
        String msg = Host.dialogMessage();
        assertTrue(msg, msg.contains("1/1 orders exported") && msg.contains("2/2 Receipt exported"));
        assertEquals(1, server.orders().size());
        assertEquals(2, server.receipts().size());
        // The local order now carries the server's order number, status SNT and server status 2.
        assertEquals(server.orders().keySet().iterator().next() + "|SNT|2", // ORDER UPLOADED
                one("select n_orderNo || '|' || c_status || '|' || n_server_status from tbl_orders"));
        // Every exported receipt is marked with n_status 1.
        assertEquals("0", one("select count(*) from tbl_chem_rec where n_status <> 1"));
        assertEquals(TODAY, one("select d_last_sync from tbl_firm_mst"));
        // Favourite Item Help learns the exported order's items
        assertEquals("I001,I002", one("select group_concat(c_code) from (select c_code from tbl_fav_item where c_cust_code = 'C001' and n_count = 1 order by c_code)"));
    }

    /** The screen turns while the task waits for the server, and the task ends before the turned screen is there. */
    static Activity turnedBeforeTheEnd(Activity home, java.util.function.BooleanSupplier served) {
        Object kept = ((HomeAct) home).onRetainNonConfigurationInstance(); // the tasks let go of the old screen
        // The wait ends once the server has seen the request and no app thread is running, so the
        // task has finished while no screen is attached.
        assertTrue(Host.waitFor(() -> served.getAsBoolean() && !appThreadRunning()));
        Host.idle(); // the task's end
        ActivityController<HomeAct> turned = Robolectric.buildActivity(HomeAct.class, home.getIntent());
        // The new activity receives the retained object and must show the result the task left
        // there.
        shadowOf(turned.get()).setLastNonConfigurationInstance(kept);
        return turned.setup().get();
    }

    @Test
    public void exportAndStatusUpdateEndingWhileTheScreenTurnsShowTheirResultOnTheTurnedScreen() {
        Activity home = home(() -> order("1", "I001"));
        // Requests containing >110v7< are held 1.5 s, so the screen turns while the upload waits.
        server.hold = ">110v7<";
        server.holdMs = 1500;
        home.findViewById(R.id.btn_export_data).performClick();
        Host.clickDialog(BUTTON_NEGATIVE); // orders only
        home = turnedBeforeTheEnd(home, () -> server.orders().size() == 1);
        assertTrue(Host.dialogMessage().startsWith("Orders Synchronization complete"));
        server.setOrderStatus(server.orders().keySet().iterator().next(), "12");
        server.hold = ">112v2<";
        Host.clickDialog(BUTTON_POSITIVE);
        home = Host.follow(home);
        home.findViewById(R.id.btn_update_order_stats).performClick();
        home = turnedBeforeTheEnd(home, () -> one("select n_server_status from tbl_orders").equals("3"));
        assertEquals("Status updated successfully!", Host.dialogMessage());
    }

    @Test
    public void importAgainWithShipRowsWithoutDate() {
        Activity home = Host.homeWithMasters();
        AlertDialog imported = dialog();
        // Ship rows with a null d_ldate must not block a full reimport; the ship code is still
        // there afterwards.
        App.db.execSQL("update tbl_ship_det set d_ldate = null");
        home.findViewById(R.id.btn_import_data).performClick();
        Host.clickDialog(BUTTON_POSITIVE); // Import Masters
        awaitDialog(imported, "Data downloaded successfully");
        assertEquals("SH01", one("select c_ship_code from tbl_ship_det where c_code = 'C001'"));
    }

    @Test
    public void receiptTheServerRefusesStaysPending() {
        Activity home = home(() -> {
            receipt(1, "500");
            receipt(2, "300");
            // The receipt for a customer the server lacks is refused, while the other receipt is
            // still exported.
            App.db.execSQL("update tbl_chem_rec set c_chem_code = 'C009' where n_temp_srno = 2"); // a customer the server no longer has
        });
        home.findViewById(R.id.btn_export_data).performClick();
        Host.clickDialog(BUTTON_POSITIVE); // with receipts
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Orders Synchronization complete")));
        assertTrue(Host.dialogMessage(), Host.dialogMessage().contains("1/2 Receipt exported"));
        // The refused receipt keeps n_status -1, so a later export sends it again.
        assertEquals("-1", one("select n_status from tbl_chem_rec where n_temp_srno = 2"));
    }

    @Test
    public void updateOrderStatuses() {
        Activity home = home(() -> order("1", "I001"));
        home.findViewById(R.id.btn_export_data).performClick();
        Host.clickDialog(BUTTON_NEGATIVE); // orders only
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Orders Synchronization complete")));
        server.setOrderStatus(server.orders().keySet().iterator().next(), "12"); // ORDER DOWNLOADED
        Host.clickDialog(BUTTON_POSITIVE);
        home = Host.follow(home);
        assertTrue(home.findViewById(R.id.btn_update_order_stats).isEnabled());
        home.findViewById(R.id.btn_update_order_stats).performClick();
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Status updated successfully!")));
        // Server status 12 for the order becomes local n_server_status 3 after the update.
        assertEquals("3", one("select n_server_status from tbl_orders"));
    }

    @Test
    public void settingsScreen() {
        server.set("USER", 0, "n_multi_reg", "1");
        Activity home = home(() -> { });
        shadowOf(home).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) Host.follow(home);

        click(settings, "DefaultSmanCode");
        // Item 1 of the salesman list is S02, which is stored and shown in the preference title.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("S02", prefs().getString("DefaultSmanCode", ""));
        assertEquals("Default Salesman Code : S02", settings.findPreference("DefaultSmanCode").getTitle().toString());

        click(settings, "CheckForUpdates");
        assertTrue(toast("You are using latest version of LiveOrder!!"));

        click(settings, "NewFirmReg");
        assertEquals(RegistrationAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click(settings, "ResetMasters");
        ((EditText) shadowOf(dialog()).getView()).setText("12");
        Host.clickDialog(BUTTON_POSITIVE);
        assertEquals("Password Incorrect.", Host.dialogMessage());
        // The wrong password 12 erases nothing, and all 7 items remain.
        assertEquals("7", one("select count(*) from tbl_item_mst"));
        click(settings, "ResetMasters");
        ((EditText) shadowOf(dialog()).getView()).setText("123");
        Host.clickDialog(BUTTON_POSITIVE);
        assertEquals("All Master Data has been erased", Host.dialogMessage());
        assertEquals("0", one("select count(*) from tbl_item_mst"));
    }

    @Test
    public void crashesAreReportedWithTheToast() {
        Host.launch();
        // The crash toast's text resource is the one configured in ACRA.
        assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resToastText());
        ACRA.getErrorReporter().handleException(new RuntimeException("crash"));
        // Handling an exception shows that toast, found by waiting for its text.
        assertTrue(toast(Host.app().getString(R.string.crash_dialog_text)));
    }
}
