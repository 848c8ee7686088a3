/*
 * Tests the app's three mail paths end to end: the email-orders screen opened from home, the
 * settings entry that mails the database, and DevAct's pull-DB dialog. Each test seeds state
 * through App.db or shared preferences and drives the screens by clicks. It then polls
 * Host.waitFor until the background send shows its dialog or toast, and reads the single message
 * Host.mail captured through received(). The DevAct tests need /sdcard to resolve on the host, so
 * they call linkSdcard first, and the @After method removes that link whether the test passed or
 * failed.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotia.engine.App;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J05, J13, J14: orders, the database and DevAct's support mail reach the mail server. */
public class MailTest extends AppTest {

    /**
     * The app writes under this fixed path; on the host it exists only as the symbolic link that
     * linkSdcard creates.
     */
    private static final Path SDCARD = Paths.get("/sdcard");

    /** A saved order of the demo firm for customer C001, {@code days} old, with one item. */
    private static void order(String no, String status, int days) {
        // The long literal makes the product a long, so 30 days (2,592,000,000 ms) does not
        // overflow int. The local yyyy-MM-dd date is what the email screen's day range is compared
        // against.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
        // The order row is positional in insertOrder's column order, and only the number, date and
        // status change between calls. The single item row repeats the order number so it joins to
        // its order.
        App.db.insertOrder(new String[]{no, "demo", "000000", "C001", "SH01", date, "10:00:00", status, "0", "100", "2", "", "0", "0", "0"},
                Collections.singletonList(new String[]{no, "1", "I001", "2", "0", "000000", "0", "0", "50", "50", "0", "0"}));
    }

    private static String status(String no) {
        // The number is pasted unquoted into the SQL, so it must be numeric. get(0) throws if no
        // order has that number.
        return App.db.getUserData("select c_status from tbl_orders where n_temp_orderNo = " + no).get(0)[0];
    }

    private static Activity emailAct(Activity home) {
        // Opening the screen afresh after setEmail lets it read the new address when it is built.
        home.findViewById(R.id.btn_email_orders).performClick();
        return Host.follow(home);
    }

    private static void setEmail(String address) {
        // commit() writes synchronously, so the next screen opened already sees the value.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("EmailAddress", address).commit();
    }

    /** The only mail received: its recipient and the names in its zipped attachment. */
    private static List<String> received() throws Exception {
        MimeMessage[] msgs = Host.mail.getReceivedMessages();
        // Exactly one message is required, so both a send that never happened and a duplicate send
        // fail here.
        assertEquals(1, msgs.length);
        List<String> names = new ArrayList<>();
        names.add(msgs[0].getAllRecipients()[0].toString());
        // The zip is read from the message's second body part. The first name in the list is the
        // recipient, and the entry names follow in archive order.
        try (ZipInputStream zip = new ZipInputStream(((Multipart) msgs[0].getContent()).getBodyPart(1).getInputStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    /** On a device /sdcard is the primary external storage; the host has no /sdcard. */
    private void linkSdcard() throws Exception {
        // Removing any leftover link first keeps createSymbolicLink from failing because the path
        // already exists.
        unlinkSdcard();
        Files.createSymbolicLink(SDCARD, Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void unlinkSdcard() throws Exception {
        // Only a symbolic link is deleted, so a real /sdcard directory is never touched.
        if (Files.isSymbolicLink(SDCARD)) Files.delete(SDCARD);
    }

    private static Activity devAct() {
        // Logging in with these credentials leads to DevAct. Clicking pull-DB only asks for
        // confirmation, and each caller answers that dialog itself.
        Activity login = Host.registerDemo();
        ((EditText) login.findViewById(R.id.txtUserCode)).setText("admin");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("csq");
        login.findViewById(R.id.btnLogin).performClick();
        Activity dev = Host.follow(login);
        dev.findViewById(R.id.btn_pull_db).performClick();
        assertEquals("Send database to C-Square?", Host.dialogMessage());
        return dev;
    }

    @Test
    public void confirmedAndSyncedOrdersOfTheLastDaysAreMailed() throws Exception {
        // Order 1001 is confirmed today, 1002 was synced yesterday and 1003 is confirmed 30 days
        // ago. Ticking chk_send_synced adds 1002, while 1003 lies outside the default day range.
        Activity home = Host.homeWithMasters();
        setEmail("rep@example.com");
        order("1001", "CNF", 0);
        order("1002", "SNT", 1);
        order("1003", "CNF", 30);
        Activity email = emailAct(home);
        ((CheckBox) email.findViewById(R.id.chk_send_synced)).setChecked(true);
        email.findViewById(R.id.btn_send).performClick();
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Order(s) mailed successfully.")));
        // Attachment names follow firm_customer_TAB_order.txt. Sending moves 1001 from CNF to SNT
        // and leaves the out-of-range 1003 as it was.
        assertEquals(Arrays.asList("rep@example.com", "000000_C001_TAB_1001.txt", "000000_C001_TAB_1002.txt"), received());
        assertEquals("SNT", status("1001"));
        assertEquals("CNF", status("1003"));
    }

    @Test
    public void sendingOrdersNeedsAnAddressOrdersInRangeAndTheMailServer() throws Exception {
        Activity home = Host.homeWithMasters();
        Activity email = emailAct(home);
        assertEquals("No email registered!", ((TextView) email.findViewById(R.id.tv_email_dest)).getText().toString());
        // With no address stored, the send button starts disabled.
        assertFalse(email.findViewById(R.id.btn_send).isEnabled());

        setEmail("rep@example.com");
        // With the synced box unticked, 1002 is skipped and 1003 is too old, so nothing qualifies.
        order("1002", "SNT", 1);
        order("1003", "CNF", 30);
        email = emailAct(home);
        email.findViewById(R.id.btn_send).performClick();
        assertEquals("No orders to send.", Host.dialogMessage());
        EditText days = email.findViewById(R.id.txt_days);
        // An empty day count is caught before any query, and a toast is shown instead of a dialog.
        days.setText("");
        email.findViewById(R.id.btn_send).performClick();
        assertEquals("Please enter the number of days", ShadowToast.getTextOfLatestToast());
        // turned while the check box holds the focus, the screen keeps what was typed
        days.setText("7");
        CheckBox synced = email.findViewById(R.id.chk_send_synced);
        synced.setFocusableInTouchMode(true);
        synced.requestFocus();
        email.onConfigurationChanged(email.getResources().getConfiguration());
        assertEquals("7", ((EditText) email.findViewById(R.id.txt_days)).getText().toString());

        order("1001", "CNF", 0);
        Host.mail.stop();
        email.findViewById(R.id.btn_send).performClick();
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Error while sending email, please try again.")));
        assertEquals("CNF", status("1001"));
    }

    @Test
    public void settingsMailsTheDatabase() throws Exception {
        Activity home = Host.homeWithMasters();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) Host.follow(home);
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The SendDB preference is found by comparing the adapter's items by identity; its
            // position is then clicked as if tapped.
            if (settings.findPreference("SendDB") == items.getItem(i)) list.performItemClick(null, i, i);
        }
        assertTrue(Host.waitFor(() -> Host.dialogMessage().equals("Database mailed to Acme Soft. Please inform support.")));
        // The attachment entry carries the database's name. The subject names the firm and the
        // user code of the registered demo login.
        assertEquals(Arrays.asList("db-reports@example.com", "LiveOrderDB"), received());
        assertEquals("DB - Firm:000000  UserCode:demo", Host.mail.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void devActMailsTheDatabaseForSupport() throws Exception {
        linkSdcard();
        devAct();
        Host.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Mail sent successfully")));
        assertEquals(Arrays.asList("support@mail.example", "LiveOrderDB.db"), received());
        // After a successful send, both the copied database and its zip are gone from external
        // storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LiveOrderDB.db").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "LiveOrderDB.zip").exists());
    }

    @Test
    public void devActReportsAFailedZip() throws Exception {
        linkSdcard();
        new File(Environment.getExternalStorageDirectory(), "LiveOrderDB.zip").mkdir();
        devAct();
        Host.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> ShadowToast.showedToast("Could not send email,Please try again")));
        assertTrue(ShadowToast.showedToast("Failed to Pull DB.java.io.FileNotFoundException: /sdcard/LiveOrderDB.zip (Is a directory)"));
    }
}
