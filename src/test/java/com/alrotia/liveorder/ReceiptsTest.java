/*
 * Exercises the receipt list, the receipt report and receipt printing, building on the
 * ReceiptSteps helpers. pairedPrinter sets up a bonded Bluetooth device whose socket output is
 * collected in memory, and choosePrinter writes the printer preferences, so a test can read the
 * printed bytes back as ASCII text. longPress finds a receipt's laid-out row, long-presses it and
 * picks an entry of the menu that appears. RenderingWebView and SlowBluetoothAdapter apply only to
 * the tests whose @Config names them. They capture the page a WebView is given and make switching
 * Bluetooth on take a second.
 */
package com.alrotia.liveorder;

import static com.alrotia.liveorder.ReceiptSteps.*;
import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.*;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.*;

import com.aem.api.AEMPrinter;
import com.alrotia.engine.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** J30 receipt list, J31 receipt report, J32 printing (Bluetooth ESC/POS, AEM, built-in POS printer). */
public class ReceiptsTest extends AppTest {

    /** A paired, switched-on Bluetooth printer "BT-PRINTER"; returns what gets written to it. */
    static ByteArrayOutputStream pairedPrinter() throws Exception {
        // Grants BLUETOOTH_CONNECT to the application so its Bluetooth calls are allowed under
        // test.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) Host.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is switched on so the device below is listed as bonded; under
        // SlowBluetoothAdapter an adapter that is off lists no devices.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ParcelUuid spp = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        shadowOf(dev).setName("BT-PRINTER");
        shadowOf(dev).setUuids(new ParcelUuid[]{spp});
        // BluetoothClass has no public constructor, so its int constructor is called through
        // reflection.
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x0680)));
        shadowOf(adapter).setBondedDevices(Set.of(dev));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both write overloads copy the bytes into printed without calling super, so the
        // unconnected pipe is never written to.
        shadowOf(dev.createRfcommSocketToServiceRecord(spp.getUuid())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
            }
            @Override
            public void write(byte[] b, int off, int len) {
                printed.write(b, off, len);
            }
        });
        return printed;
    }

    /** What Settings' "ConnectPrinter" writes (its Bluetooth branch, type 2, shows only when the AEM SDK lists no printer). */
    static void choosePrinter(int type) {
        // commit writes synchronously, so both values are in place before the app reads them.
        // Device must match the name pairedPrinter gives the bonded device.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("PrinterType", type).putString("Device", "BT-PRINTER").commit();
    }

    /** A long press on the receipt's row of the list and the entry of the menu it shows. */
    static void longPress(ListView lv, String cust, String entry) {
        pass(100); // the list lays out its rows
        View row = null;
        // Only laid-out children are searched: a row built afresh by the adapter has no parent
        // list to pass a long press to. If several rows match, the last one wins.
        for (int i = 0; i < lv.getChildCount(); i++)
            if (Host.screenText(lv.getChildAt(i)).contains(cust)) row = lv.getChildAt(i);
        row.performLongClick();
        Host.idle();
        // The entry is picked by its index in the menu order Delete, Sync with Server, Print. With
        // null, only the dialog opened by the long press is left showing.
        if (entry != null) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList("Delete", "Sync with Server", "Print").indexOf(entry));
        Host.idle();
    }

    @Test
    public void receiptIsDeletedAndTickedOnesAreSent() {
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        saveReceipt(home, "C002", "2000");
        Activity list = drawer(home, "RECEIPT LIST");
        ListView lv = list.findViewById(R.id.lvOrderList);
        longPress(lv, "OLD TOWN", "Delete");
        Host.clickDialog(BUTTON_POSITIVE);
        assertFalse(rows(lv).contains("OLD TOWN"));
        // Deleting also removes the receipt's detail rows. The OLD TOWN receipt was the second one
        // saved, so its temporary serial is 2.
        assertEquals(0, App.db.getUserData("select * from tbl_chem_rec_det where n_temp_srno = 2").size());

        list.findViewById(R.id.btn_confirm).performClick();
        // Confirm with no row ticked shows only a toast and opens no dialog.
        assertEquals("No Receipts Selected", ShadowToast.getTextOfLatestToast());
        row(lv, "CITY MEDICALS").findViewById(R.id.listrow_orderlist_chk).performClick();
        list.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Confirm receipt(s) and sync with server?", Host.dialogMessage());
        Host.clickDialog(BUTTON_POSITIVE);
        // The sync result arrives later, so the test polls until the dialog reports 1 of 1 sent.
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Receipt Synchronization complete.\n\n1/1")));
        Host.clickDialog(BUTTON_POSITIVE);
        // the number the stand-in gave marks it sent
        String[] rec = App.db.getUserData("select n_status, n_srno from tbl_chem_rec").get(0);
        // After sending, n_status turns from -1 to 1, and n_srno is the key under which
        // Host.server holds what was sent.
        assertEquals("1", rec[0]);
        assertTrue(Host.server.receipts().get(Long.valueOf(rec[1]))[0].startsWith("1~C001~demo~9001~"));
        assertTrue(rows(lv).contains("listrow_orderlist_status: Sent"));
        row(lv, "CITY MEDICALS").performClick(); // a sent receipt opens read-only
        assertEquals(View.GONE, Host.follow(list).findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void receiptTheServerRefusesStaysPendingInTheList() {
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        Activity list = drawer(home, "RECEIPT LIST");
        row(list.findViewById(R.id.lvOrderList), "CITY MEDICALS").findViewById(R.id.listrow_orderlist_chk).performClick();
        // The customer is changed after the row is ticked, so the list is unchanged but the send
        // fails.
        App.db.execSQL("update tbl_chem_rec set c_chem_code = 'C009'"); // a customer the server no longer has
        list.findViewById(R.id.btn_confirm).performClick();
        Host.clickDialog(BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Order Sync Incomplete. Please try again.\n\n0/1")));
        // A refused receipt keeps status -1 and stays pending.
        assertEquals("-1", App.db.getUserData("select n_status from tbl_chem_rec").get(0)[0]);
    }

    @Test
    public void bluetoothPrinterPrintsTheReceipt() throws Exception {
        ByteArrayOutputStream printed = pairedPrinter();
        choosePrinter(2);
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000", "1200");
        // d_entryDate is rebuilt from the receipt date plus a fixed time, so the printed time is
        // known in advance: 12:15 prints as 12:15 PM.
        App.db.execSQL("update tbl_chem_rec set d_entryDate = d_rec_date || ' 12:15:00:000'"); // entered at noon
        Activity list = drawer(home, "RECEIPT LIST");
        longPress(list.findViewById(R.id.lvOrderList), "CITY MEDICALS", "Print");
        Host.clickDialog(BUTTON_POSITIVE);
        // The checks look for the customer's name and address, the total 3000 + 1200 = 4200 in
        // figures and in words, and the first bill with its amount.
        String out = printed.toString("US-ASCII");
        assertTrue(out, out.contains("CITY MEDICALS, 1 Main Street") && out.contains("Rs.4200\n") && out.contains(" 12:15 PM")
                && out.contains("Rupees Four Thousand Two Hundred") && out.contains("SB101 / Rs.3000.00"));
    }

    /**
     * Robolectric's WebView has no page engine; this one takes a page's size (200 px wide, as the receipt page) and
     * its text. A page given to loadData becomes a data: URL, where a '#' starts the fragment and ends the page.
     */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        /**
         * Reset on every measure, so it holds the last page laid out. It is static because the
         * test never holds the shadow itself.
         */
        static String page;
        @RealObject
        WebView view;

        @Implementation
        protected void onMeasure(int w, int h) {
            // For loadData only the text before the first '#' is kept; data given to
            // loadDataWithBaseURL is taken whole.
            page = getLastLoadData() != null ? getLastLoadData().data.split("#", 2)[0] : getLastLoadDataWithBaseURL().data;
            // A fixed 200 x 400 measure stands in for the page's size, so an image drawn from the
            // view is 200 px wide.
            reflector(ViewSize.class, view).setMeasuredDimension(200, 400);
        }

        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            // The frame is set by View's own method through the reflector, so layout gives the
            // view the measured size.
            return reflector(ViewSize.class, view).setFrame(l, t, r, b);
        }
    }

    @ForType(View.class)
    interface ViewSize {
        @Direct
        void setMeasuredDimension(int w, int h);
        @Direct
        boolean setFrame(int l, int t, int r, int b);
    }

    @Test
    @Config(shadows = RenderingWebView.class)
    public void aemPrinterChosenInSettingsPrintsASentReceipt() throws Exception {
        // lastImage is static and outlives a test, so it is cleared before anything is printed.
        AEMPrinter.lastImage = null;
        pairedPrinter();
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        App.db.execSQL("update tbl_chem_rec set d_entryDate = d_rec_date || ' 00:40:00:000'"); // entered just after midnight
        Activity list = drawer(home, "RECEIPT LIST");
        ListView lv = list.findViewById(R.id.lvOrderList);
        longPress(lv, "CITY MEDICALS", "Sync with Server");
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Receipt Synchronization complete.\n\n1/1")));
        Host.clickDialog(BUTTON_POSITIVE);
        longPress(lv, "CITY MEDICALS", null); // sent: only "Print?"
        Host.clickDialog(BUTTON_POSITIVE);
        // With no printer type saved, printing asks the user to pick a printer.
        assertEquals("Please select the printer! ", Host.dialogMessage());
        Host.clickDialog(BUTTON_NEGATIVE); // "Settings"
        PreferenceActivity settings = (PreferenceActivity) Host.follow(list);
        ListView prefs = settings.getListView();
        ListAdapter a = prefs.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if ("ConnectPrinter".equals(((Preference) a.getItem(i)).getKey())) prefs.performItemClick(null, i, i);
        Host.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Type 1 is the printer the next print goes through, which renders with PrintAem.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("PrinterType", 0));

        longPress(lv, "CITY MEDICALS", null);
        Host.clickDialog(BUTTON_POSITIVE);
        pass(2500); // PrintAem renders the receipt, then prints its image
        // The printed image is as wide as the 200 px that RenderingWebView measured.
        assertEquals(200, AEMPrinter.lastImage.getWidth());
        // An entry at 00:40 prints in 12-hour form as 12:40 AM.
        assertTrue(RenderingWebView.page, RenderingWebView.page.contains("CITY MEDICALS") && RenderingWebView.page.contains("3000")
                && RenderingWebView.page.contains("12:40 AM"));
    }

    @Test
    public void receiptReportFiltersTotalsSharesAndPrintsOnThePosPrinter() throws Exception {
        ByteArrayOutputStream printed = pairedPrinter();
        choosePrinter(1); // an Alps POS terminal prints on its own printer whatever the type
        // The manufacturer is set before HomeAct starts. The printed bytes are still read from the
        // Bluetooth socket's stream below.
        ShadowBuild.setManufacturer("alps");
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        Activity entry = newReceipt(home, "C002");
        amounts(entry, "2000");
        // This second receipt is a cheque and is never sent, so the report holds one saved cheque
        // of 2000 and one sent cash receipt of 3000.
        entry.findViewById(R.id.rb_cheque).performClick();
        ((EditText) entry.findViewById(R.id.txt_chq_no)).setText("778899");
        entry.findViewById(R.id.btn_save).performClick();
        Activity list = drawer(home, "RECEIPT LIST");
        longPress(list.findViewById(R.id.lvOrderList), "CITY MEDICALS", "Sync with Server");
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Receipt Synchronization complete")));

        Activity report = drawer(home, "RECEIPT REPORT");
        ListView lv = report.findViewById(R.id.lvContentDetailsHome);
        String s = screen(report);
        assertTrue(s, s.contains("tvSavedDetails: 2000") && s.contains("tvSentDetails: 3000"));
        ((Spinner) report.findViewById(R.id.spCheckorCash)).setSelection(2); // Cheque
        report.findViewById(R.id.btnSearchDetails).performClick();
        s = rows(lv);
        // After the Cheque filter, only the cheque row is left.
        assertTrue(s, s.contains("tvAmountDetails: 2000\ntvCashCheque: CHEQUE") && !s.contains("CASH"));
        ((Spinner) report.findViewById(R.id.spCheckorCash)).setSelection(0);
        report.findViewById(R.id.btnSearchDetails).performClick();

        pass(100);
        shadowOf(report).clickMenuItem(R.id.action_share);
        // getNextStartedActivity takes the share intent off the queue of started activities.
        Intent share = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(report.getFilesDir(), "img.jpeg").length() > 0);

        // A click on the sent row asks whether to print; OK prints the 3000 receipt.
        row(lv, "Sent").performClick();
        Host.clickDialog(BUTTON_POSITIVE);
        String out = printed.toString("US-ASCII");
        assertTrue(out, out.contains("CITY MEDICALS") && out.contains("Rs.3000\n"));
    }

    /** A finger held on a receipt's row until its menu shows, then lifted: only the menu, no receipt opens. */
    @Test
    public void longPressShowsTheMenuWithoutOpeningTheReceipt() {
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        Activity list = drawer(home, "RECEIPT LIST");
        ListView lv = list.findViewById(R.id.lvOrderList);
        pass(100);
        View row = lv.getChildAt(1);
        // Both events share the down time t, and the up event is stamped after the wait.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Waiting past the long-press timeout runs the long-press callback scheduled by the down
        // event before the finger lifts.
        pass(ViewConfiguration.getLongPressTimeout() + 200);
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Host.idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // No activity may start: lifting the finger after a long press must not also count as a
        // click.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Switching Bluetooth on takes a while: enable() only starts it, and paired devices show once it is on. */
    @Implements(BluetoothAdapter.class)
    public static class SlowBluetoothAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // An adapter that is already on returns at once, with no state change and no
            // broadcast.
            if (isEnabled()) return true;
            setState(BluetoothAdapter.STATE_TURNING_ON);
            // STATE_ON is posted a second ahead on the main looper, so it arrives only when a test
            // lets that time pass. ACTION_STATE_CHANGED is then broadcast to the app.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setState(BluetoothAdapter.STATE_ON);
                Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }, 1000);
            return true;
        }

        @Implementation
        protected Set<BluetoothDevice> getBondedDevices() {
            // While the adapter is off, no paired devices are reported, so the printer can be
            // found only once the state reaches STATE_ON.
            return isEnabled() ? super.getBondedDevices() : new HashSet<>();
        }
    }

    @Test
    @Config(shadows = SlowBluetoothAdapter.class)
    public void printerSwitchedOnFromThePrintDialogPrints() throws Exception {
        ByteArrayOutputStream printed = pairedPrinter();
        // Runs out any delayed state change before the adapter is switched off below.
        pass(1500);
        choosePrinter(2);
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        // With the adapter off, printing first asks whether to turn Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        Activity list = drawer(home, "RECEIPT LIST");
        longPress(list.findViewById(R.id.lvOrderList), "CITY MEDICALS", "Print");
        Host.clickDialog(BUTTON_POSITIVE);
        assertEquals("Are you sure you want to on bluetooth?", Host.dialogMessage());
        Host.clickDialog(BUTTON_POSITIVE);
        // 1500 ms covers the 1000 ms delay before STATE_ON, after which the bonded printer is
        // listed and the print goes out.
        pass(1500);
        String out = printed.toString("US-ASCII");
        assertTrue(out, out.contains("CITY MEDICALS") && out.contains("Rs.3000\n"));
    }

    /** The report names a status as its filter does, and a row that showed a sent receipt offers no print for another. */
    @Test
    public void receiptReportStatusesAndPrintOnlyOnSentRows() {
        Activity home = Host.homeWithMasters();
        saveReceipt(home, "C001", "3000");
        saveReceipt(home, "C002", "2000");
        Activity list = drawer(home, "RECEIPT LIST");
        longPress(list.findViewById(R.id.lvOrderList), "CITY MEDICALS", "Sync with Server");
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Receipt Synchronization complete")));
        Host.clickDialog(BUTTON_POSITIVE);

        ListView lv = drawer(home, "RECEIPT REPORT").findViewById(R.id.lvContentDetailsHome);
        View sent = row(lv, "Sent");
        // Passing the sent row as convertView rebinds it to position 1, as a scrolling list reuses
        // rows. The click below must then act for the saved receipt.
        View reused = lv.getAdapter().getView(1, sent, lv); // the list scrolls and gives the row to the saved receipt
        assertTrue(Host.screenText(reused).contains("tvStatusDetails: Saved"));
        reused.performClick();
        Host.idle();
        // The print question must not show, because the reused row now holds an unsent receipt.
        assertNotEquals("Are you want to Print?", Host.dialogMessage());

        // The first receipt Host.server holds gets status 3 there, and the import below brings
        // that status back.
        Host.server.setReceiptStatus(Host.server.receipts().keySet().iterator().next(), "3"); // the office accepts it
        home.findViewById(R.id.btn_import_data).performClick();
        Host.idle();
        Host.clickDialog(BUTTON_POSITIVE); // "Import Masters"
        assertTrue(Host.waitFor(() -> Host.dialogMessage().startsWith("Data downloaded")));
        Activity report = drawer(home, "RECEIPT REPORT");
        String s = rows(report.findViewById(R.id.lvContentDetailsHome));
        // After the import, the sent receipt reads Accepted, no row reads Rejected, and the
        // accepted total is its 3000.
        assertTrue(s, s.contains("tvStatusDetails: Accepted") && !s.contains("Rejected") && screen(report).contains("tvAcceptedDetails: 3000"));
    }
}
