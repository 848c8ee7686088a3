/*
 * Drives OrderEntryAct through the OrderSteps helpers, starting from a home screen loaded with
 * master data, and checks both what the screen shows and the rows written to tbl_orders and
 * tbl_order_items. Across the tests it covers area filtering, customer warnings, schemes, customer
 * rates, quick search, resuming an unsaved order, splitting an order per firm and sending to
 * Host.server. The assertions expect db() to return each row as comma-joined columns ended by ';',
 * and shown() to return a dialog as title|message. The last test calls App.db.insertOrder
 * directly, to check how a failed write leaves the tables.
 */
package com.alrotia.liveorder;

import static com.alrotia.liveorder.OrderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.alrotia.classes.CustomACTV;
import com.alrotia.classes.Order;
import com.alrotia.engine.App;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** J15: order entry (OrderEntryAct) against the stand-in, and the rules it rests on. */
public class OrderEntryTest extends AppTest {

    /**
     * App.areaCode is set when an area is picked, and without this reset it would narrow the
     * customer lists of later tests in the same JVM.
     */
    @After
    public void forgetArea() {
        App.areaCode = null; // a static of the app process, which the next run starts afresh
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land") // a tablet held sideways: the rate column shows
    public void orderIsTakenAndSaved() {
        Activity home = home();
        ((SlidingDrawer) home.findViewById(R.id.slider_area)).getHandle().performClick();
        // settle() after each click lets animations and list reloads finish before rows are read.
        settle();
        row(home, R.id.lv_area, 1).performClick(); // CITY ZONE, NORTH ZONE, SOUTH ZONE
        settle();
        Activity oe = menu(home, "ORDER");
        assertEquals(2, ((ListView) oe.findViewById(R.id.chemList)).getAdapter().getCount()); // C001, C003 of the area

        type(oe, R.id.txtChemistSearch, "CITY");
        // Picking C001 pops its customer message, which must be dismissed before the ship-code
        // chooser appears.
        assertEquals("Message|Morning visits", shown());
        click(OK);
        choose(0); // ship code SH01
        oe.findViewById(R.id.tv_sman).performClick();
        choose(1); // S02
        type(oe, R.id.txt_item_search, "PARA");
        qty(oe, 0, "10");
        ((EditText) row(oe, R.id.lv_order, 0).findViewById(R.id.txt_rate)).setText("17");
        row(oe, R.id.lv_order, 0).findViewById(R.id.tv_no).performClick(); // scheme off

        // With QuickSearch on, add-row opens a window holding a CustomACTV instead of the drawer,
        // and find() locates it in the newest window's views.
        PreferenceManager.getDefaultSharedPreferences(oe).edit().putBoolean("QuickSearch", true).commit();
        oe.findViewById(R.id.ib_addRow).performClick();
        settle();
        CustomACTV quick = find(top().getWindow().getDecorView(), CustomACTV.class);
        quick.setText("VIT");
        // The adapter filters asynchronously, so the test polls until exactly one match is listed.
        assertTrue(Host.waitFor(() -> quick.getAdapter().getCount() == 1));
        quick.getAdapter().getView(0, null, null).performClick();
        settle();
        qty(oe, 1, "2");
        assertEquals("242", screen(oe, R.id.txtTotalAmount)); // 10 x 17 + 2 x 36

        save(oe, "Call first");
        // The saved order gets temporary number 1 with status SAV and n_approve 0. No server
        // number exists until it is sent.
        assertEquals("1,C001,SH01,S02,SAV,Call first,0;", db("select n_temp_orderNo, c_chem_code, c_ship_code, c_sman_code, c_status, c_remark, n_approve from tbl_orders"));
        assertEquals("I001,10,1,17;I005,2,0,36;", db("select c_code, n_qty, n_schflag, n_rate from tbl_order_items order by n_item_row"));
        assertEquals("", screen(oe, R.id.txtOrderNo)); // a new order, the customer drawer open
        assertTrue(((SlidingDrawer) oe.findViewById(R.id.slider_chemist)).isOpened());
    }

    @Test
    public void orderIsReopenedFromTheCustomerConfirmedAndSent() {
        // C003 has no ship codes, so no ship-code chooser follows the lock warning.
        Activity oe = menu(home(), "ORDER");
        type(oe, R.id.txtChemistSearch, "GOOD"); // C003: locked, no ship codes
        assertEquals("Attention!|Customer is locked", shown());
        click(OK);
        assertTrue(Host.waitFor(() -> screen(oe, R.id.tv_lock4).equals("Lock")));
        save(item(oe, "PARA", "5"), "");

        row(oe, R.id.chemList, 0).performLongClick(); // the customer's orders
        // The long-click menu lists the customer's orders as number(status).
        assertEquals("1(SAV)", shadowOf(top()).getItems()[0].toString());
        choose(0);
        oe.findViewById(R.id.btn_confirm).performClick();
        settle();
        assertEquals("LiveOrder|Order no. 1 confirmed. Touch SEND to sync order with server.", shown());
        click(AlertDialog.BUTTON_NEUTRAL); // SEND
        assertTrue(Host.waitFor(() -> shown().startsWith("Success")));
        assertEquals("Success|Orders Synchronization complete.\n\n1/1 orders exported.", shown());
        // The server assigns number 1001 and receives '~'-separated fields, starting with the
        // temporary number, customer, firm and salesman.
        assertTrue(Host.server.orders().get(1001L)[0].startsWith("1~C003~000000~S02~"));
        assertTrue(Host.server.orders().get(1001L)[0].endsWith("~0")); // rate flag: the rate was never edited
        // After a successful send the local row turns SNT and stores the server's number.
        assertEquals("SNT,1001;", db("select c_status, n_orderNo from tbl_orders"));
        click(OK);

        type(oe, R.id.txtChemistSearch, "GOOD"); // the next order: the customer's favourite items come from the one sent
        click(OK);
        oe.findViewById(R.id.ib_help_mode).performClick();
        choose(1); // Favourite Item Help
        View fav = row(oe, R.id.itemList, 0);
        // Code, order frequency and total quantity: I001 was ordered once, 5 units, in the order
        // just sent.
        assertEquals("I001 1 5", text(fav, R.id.listrow_item_tv_Code) + " " + text(fav, R.id.listrow_item_tv_freq) + " " + text(fav, R.id.listrow_item_tv_totOrdQty));
    }

    @Test
    public void unsavedOrderIsResumedAndBackAsksToSave() {
        Activity home = home();
        order(menu(home, "ORDER"), "GOOD", "AMOX", "3");
        // The unsaved order is mirrored to tbl_order_items_temp in the background, so the test
        // waits for I002 to land there.
        assertTrue(Host.waitFor(() -> db("select c_code from tbl_order_items_temp").equals("I002;")));
        Activity oe = menu(home, "ORDER"); // as after the app was killed: the unsaved order comes back
        assertEquals("1 GOOD HEALTH STORES", screen(oe, R.id.txtOrderNo) + " " + screen(oe, R.id.txtChemistName));
        assertTrue(text(row(oe, R.id.lv_order, 0), R.id.tv_item_name).endsWith("AMOXICILLIN 250MG CAP"));

        oe.onBackPressed();
        assertEquals("Attention!|Save the current order?", shown());
        // Cancel leaves the screen and the order as they were; quantity 3 is then typed again
        // before saving.
        click(AlertDialog.BUTTON_NEGATIVE); // Cancel
        qty(oe, 0, "3");
        oe.onBackPressed();
        click(OK); // Save
        assertEquals("LiveOrder|Order no. 1 saved.", shown());
        click(OK);
        order(oe, "GOOD", "PARA", "1");
        oe.onBackPressed();
        click(AlertDialog.BUTTON_NEUTRAL); // Discard changes
        assertTrue(oe.isFinishing());
        assertEquals(HomeAct.class.getName(), last(oe).getComponent().getClassName());
        assertEquals("1,I002,3;", db("select o.n_temp_orderNo, c_code, n_qty from tbl_orders o join tbl_order_items i on i.n_temp_orderNo = o.n_temp_orderNo"));
    }

    @Test
    public void expiredLicenceIsRefusedAndTheSecondOrderOfAVisitGetsItsOwnNumber() {
        Activity oe = menu(home(), "ORDER");
        type(oe, R.id.txtChemistSearch, "OLD"); // C002, drug licence till 2020-03-31
        assertEquals("Attention!|Customer drug license is expired !", shown());
        click(OK);
        // An expired licence refuses the customer: the drawer stays open and no order number is
        // given.
        assertTrue(((SlidingDrawer) oe.findViewById(R.id.slider_chemist)).isOpened());
        assertEquals("", screen(oe, R.id.txtOrderNo));

        order(oe, "GOOD", "PARA", "1");
        // Switching customer keeps the unsaved order's number 1 and its rows. The next order
        // started after the save gets number 2.
        oe.findViewById(R.id.txtChemistName).performClick(); // another customer for the unsaved order
        settle();
        type(oe, R.id.txtChemistSearch, "SURGI");
        assertEquals("1 SURGI CARE", screen(oe, R.id.txtOrderNo) + " " + screen(oe, R.id.txtChemistName));
        save(oe, "");
        type(oe, R.id.txtChemistSearch, "GOOD");
        click(OK);
        assertEquals("2", screen(oe, R.id.txtOrderNo));
        save(item(oe, "VIT", "1"), "");
        assertEquals("1,C101;2,C003;", db("select n_temp_orderNo, c_chem_code from tbl_orders"));
    }

    @Test
    public void multiFirmOrderIsSplitPerFirm() {
        Activity oe = order(menu(home(), "ORDER"), "GOOD", "PARA", "2");
        item(oe, "COTTON", "1"); // firm 000001
        oe.findViewById(R.id.btn_confirm).performClick();
        settle();
        // Confirming with items of two firms writes one order per firm, numbered 1 and 2, both
        // CNF. Both are exported on SEND.
        assertTrue(shown().startsWith("LiveOrder|Order split and confirmed as Order no 1 & 2"));
        assertEquals("1,000000,CNF,I001;2,000001,CNF,S001;", db("select o.n_temp_orderNo, o.c_firm_code, c_status, c_code from tbl_orders o join tbl_order_items i on i.n_temp_orderNo = o.n_temp_orderNo order by 1"));
        click(AlertDialog.BUTTON_NEUTRAL); // SEND: C003 of firm 000000 orders firm 000001's item too
        assertTrue(Host.waitFor(() -> shown().startsWith("Success")));
        assertEquals("Success|Orders Synchronization complete.\n\n2/2 orders exported.", shown());
    }

    @Test
    public void untypedItemListShowsAndAddsThePickedCustomersRate() {
        Activity oe = menu(home(), "ORDER");
        type(oe, R.id.txtChemistSearch, "CITY"); // C001: special rate 18.50 for I001 (master 20.00)
        click(OK);
        choose(0); // ship code SH01; the item drawer opens with nothing typed
        View i001 = row(oe, R.id.itemList, 0);
        // The untyped list already shows C001's special rate, and adding the item uses it: 2 x
        // 18.5 = 37.
        assertEquals("I001 18.5", text(i001, R.id.listrow_item_tv_Code) + " " + text(i001, R.id.listrow_item_tv_Rate));
        i001.performClick();
        settle();
        qty(oe, 0, "2");
        assertEquals("37", screen(oe, R.id.txtTotalAmount));
    }

    @Test
    public void reopenedOrderKeepsItsCategorySchemeAndSwitchedOffScheme() {
        Activity home = home();
        Activity oe = order(menu(home, "ORDER"), "GOOD", "PARA", "4"); // C003, category CAT1
        row(oe, R.id.lv_order, 0).findViewById(R.id.tv_no).performClick(); // scheme off
        save(oe, "");
        Activity list = menu(home, "ORDER LIST");
        assertTrue(Host.waitFor(() -> row(list, R.id.lvOrderList, 0) != null));
        row(list, R.id.lvOrderList, 0).performClick();
        choose(0); // View/Edit Order
        Activity edit = Host.start(last(list));
        // When the order is reopened, the switched-off scheme shows as a red background on the
        // row's toggle.
        assertEquals(edit.getColor(R.color.red), ((ColorDrawable) row(edit, R.id.lv_order, 0).findViewById(R.id.tv_no).getBackground()).getColor());
        edit.findViewById(R.id.ib_addRow).performClick();
        settle();
        assertEquals("I002 10+2", text(row(edit, R.id.itemList, 1), R.id.listrow_item_tv_Code) + " " + text(row(edit, R.id.itemList, 1), R.id.listrow_item_tv_Scheme)); // nothing typed yet
        ((EditText) edit.findViewById(R.id.txt_item_search)).setText("AMOX");
        settle();
        assertEquals("10+2", text(row(edit, R.id.itemList, 0), R.id.listrow_item_tv_Scheme)); // CAT1's scheme for I002
    }

    @Test
    public void itemsAreFoundByEachSearchModeHelpAndFilter() {
        Activity oe = menu(home(), "ORDER");
        type(oe, R.id.txtChemistSearch, "CITY"); // C001, neighbour of C003
        click(OK);
        choose(0);
        save(item(oe, "PARA", "1"), "");
        type(oe, R.id.txtChemistSearch, "GOOD"); // C003, category CAT1, locked
        click(OK);
        String[][] modes = {{"AMOX", "I002"}, {"I00", "I001 I002 I003 I004 I005"}, {"I004", "I004"}, {"BETA", "I002 I004"}, {"ASCORBIC", "I005"}};
        // Search mode i in the chooser pairs with modes[i]: the text typed, then the codes items()
        // is expected to list, space-joined.
        for (int i = 0; i < modes.length; i++) { // IN, IC, ICN, M, C
            oe.findViewById(R.id.tv_search_mode).performClick();
            choose(i);
            ((EditText) oe.findViewById(R.id.txt_item_search)).setText(modes[i][0]);
            settle();
            assertEquals(modes[i][1], items(oe));
        }
        ((EditText) oe.findViewById(R.id.txt_item_search)).setText("");
        ((CheckBox) oe.findViewById(R.id.chk_scheme)).setChecked(true);
        assertTrue(items(oe).contains("S002") && !items(oe).contains("I004")); // S002 has an item and a CAT1 scheme
        assertEquals("I002 I003 I001 S002", items(oe)); // I001 and I003 have only the item master's scheme
        ((CheckBox) oe.findViewById(R.id.chk_scheme)).setChecked(false);
        ((CheckBox) oe.findViewById(R.id.chk_new_items)).setChecked(true);
        assertEquals("I003", items(oe));
        ((CheckBox) oe.findViewById(R.id.chk_new_items)).setChecked(false);
        oe.findViewById(R.id.ib_help_mode).performClick();
        choose(2); // Neighborhood Item Help
        assertEquals("I001", items(oe));
    }

    @Test
    public void orderNotSavedAgainKeepsItsRowsAndLaterSavesAreCommitted() {
        Host.homeWithMasters();
        AccountHomeTest.order("1", "I001", "I002");
        Order ord = new Order("1", false);
        // A null code makes writing the second row fail. insertOrder then returns "erR", and order
        // 1 keeps the rows it already had in the table.
        ord.getItemAt(1).item.code = null; // the second row cannot be written
        assertEquals("erR", App.db.insertOrder(ord));
        assertEquals("I001,I002", AccountHomeTest.one("select group_concat(c_code) from (select c_code from tbl_order_items where n_temp_orderNo = 1 order by n_item_row)"));
        AccountHomeTest.order("2", "I003");
        // another connection sees only committed rows
        SQLiteDatabase other = SQLiteDatabase.openDatabase(Host.app().getDatabasePath("LiveOrderDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // I001, I002 and I003 make 3 rows. A read-only second connection counts them, so order
            // 2's later save must already be committed.
            assertEquals(3, other.rawQuery("select * from tbl_order_items", null).getCount());
        } finally {
            other.close();
        }
    }
}
