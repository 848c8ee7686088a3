/*
 * Tests the order list, inventory, sales summary and customer list screens opened from home's
 * menu, using the OrderSteps helpers plus three local ones. Orders are first created through order
 * entry. Each result is then checked on the screen, in the database via db(), or in what
 * Host.server received. rows() counts a list as empty unless it is visible, started() builds the
 * activity a screen last launched, and filter() toggles one status in the list's filter drawer.
 */
package com.alrotia.liveorder;

import static com.alrotia.liveorder.OrderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J16 to J19: the order list, inventory, sales summary and customer list against the stand-in. */
public class OrderScreensTest extends AppTest {

    static int rows(Activity a, int list) {
        ListView lv = a.findViewById(list);
        // A list that is not VISIBLE counts as 0, whatever its adapter still holds.
        return lv.getVisibility() == View.VISIBLE ? lv.getAdapter().getCount() : 0;
    }

    static Activity started(Activity a) {
        // last(a) is the intent a most recently started, and Host.start builds that activity.
        return Host.start(last(a));
    }

    /** The order list's filter drawer: opens it, ticks or unticks one status, closes it (which reloads). */
    static void filter(Activity ol, int status) {
        ol.findViewById(R.id.btn_filter).performClick();
        settle();
        // The status index is the row in lv_filters; tests use 0 for Saved.
        row(ol, R.id.lv_filters, status).findViewById(R.id.chk_filter).performClick();
        ol.findViewById(R.id.btn_filter_close).performClick();
        settle();
    }

    @Test
    public void ordersAreListedFilteredDeletedConfirmedAndSent() {
        Activity home = home();
        Activity oe = menu(home, "ORDER");
        save(order(oe, "GOOD", "PARA", "1"), "Ring first");
        save(order(oe, "GOOD", "AMOX", "2"), "");
        Activity ol = menu(home, "ORDER LIST");
        // The list loads in the background, so its count is polled.
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 2));
        assertEquals("0- Saved", text(row(ol, R.id.lvOrderList, 0), R.id.listrow_orderlist_status));
        filter(ol, 0); // Saved off
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 0));
        filter(ol, 0);
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 2));

        row(ol, R.id.lvOrderList, 0).performLongClick();
        // Long-clicking the first row shows a details dialog for order 1, ending with customer,
        // address, phone and the remark saved with it.
        assertTrue(shown(), shown().endsWith("Chemist : GOOD HEALTH STORES(C003) \nAddress : 22 Hill View, KOCHI\nPhone : 0484-2100021\nOrder Remarks : Ring first"));
        top().onBackPressed();
        settle();
        row(ol, R.id.lvOrderList, 1).performClick();
        // Deleting the second row removes order 2 from the table, leaving only order 1.
        choose(1); // Delete
        click(OK);
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 1));
        assertEquals("1;", db("select n_temp_orderNo from tbl_orders"));

        row(ol, R.id.lvOrderList, 0).performClick();
        choose(0); // View/Edit Order
        assertEquals("1", screen(started(ol), R.id.txtOrderNo));
        ol.findViewById(R.id.btn_email_orders).performClick();
        assertEquals(EmailAct.class.getName(), last(ol).getComponent().getClassName());

        row(ol, R.id.lvOrderList, 0).findViewById(R.id.listrow_orderlist_chk).performClick();
        ol.findViewById(R.id.btn_confirm).performClick();
        assertEquals("Attention!|Confirm order(s) and sync with server?", shown());
        click(OK);
        // This message has a space after "complete.", unlike the one order entry shows.
        assertTrue(Host.waitFor(() -> shown().startsWith("Success|Orders Synchronization complete. \n\n1/1 orders exported.")));
        assertTrue(Host.server.orders().get(1001L)[0].startsWith("1~C003~000000~S02~"));
        assertEquals("SNT,1001;", db("select c_status, n_orderNo from tbl_orders"));
        click(OK);
        // After the sync dialog is dismissed, the list launches OrderListAct again.
        assertEquals(OrderListAct.class.getName(), last(ol).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land") // a tablet held sideways: the rate column shows
    public void shipCodeOrderConfirmedFromTheListKeepsItsShipCodeAndRatesAndStaysListed() {
        Activity home = home();
        Activity oe = menu(home, "ORDER");
        type(oe, R.id.txtChemistSearch, "CITY"); // C001
        click(OK);
        choose(0); // ship code SH01
        item(oe, "AMOX", "2"); // I002 at its rate, 48
        item(oe, "VIT", "5"); // I005, 36
        ((EditText) row(oe, R.id.lv_order, 1).findViewById(R.id.txt_rate)).setText("34");
        save(oe, "");
        Activity ol = menu(home, "ORDER LIST");
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 1));
        row(ol, R.id.lvOrderList, 0).performClick();
        choose(0); // View/Edit Order
        Activity edit = started(ol);
        // The reopened order shows the edited rate as a decimal, 34.0.
        assertEquals("34.0 266", ((EditText) row(edit, R.id.lv_order, 1).findViewById(R.id.txt_rate)).getText() + " " + screen(edit, R.id.txtTotalAmount)); // 2 x 48 + 5 x 34

        row(ol, R.id.lvOrderList, 0).findViewById(R.id.listrow_orderlist_chk).performClick();
        ol.findViewById(R.id.btn_confirm).performClick();
        click(OK);
        assertTrue(Host.waitFor(() -> shown().startsWith("Success")));
        // Only the hand-edited rate is flagged (n_rate_flag 1); the item's own rate 48 keeps flag
        // 0.
        assertEquals("SH01,48,0;SH01,34,1;", db("select c_ship_code, n_rate, n_rate_flag from tbl_orders o join tbl_order_items i on i.n_temp_orderNo = o.n_temp_orderNo order by n_item_row"));
        String[] sent = Host.server.orders().get(1001L)[0].split("\\|");
        // The sent order is '|'-separated into a header and rows. Index 6 of the '~'-split header
        // is the ship code, and the -1 limit keeps empty fields so indexes stay put. Rows are
        // joined by '*'.
        assertEquals("SH01 1~I002~2~0~0~0~48~0~0*2~I005~5~0~0~0~34~0~1", sent[0].split("~", -1)[6] + " " + sent[1]); // ship code, rows: rate, rate flag last
        click(OK);
        Activity again = started(ol); // every filter ticked
        assertTrue(Host.waitFor(() -> rows(again, R.id.lvOrderList) == 1));
        // The relaunched list still shows the sent order, now with status 4.
        assertEquals("4- ORDER UPLOADED", text(row(again, R.id.lvOrderList, 0), R.id.listrow_orderlist_status));
    }

    @Test
    public void selectAllConfirmsTheSavedOrdersTheFiltersHide() {
        Activity home = home();
        save(order(menu(home, "ORDER"), "GOOD", "PARA", "1"), "");
        Activity ol = menu(home, "ORDER LIST");
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 1));
        filter(ol, 0); // Saved off
        assertTrue(Host.waitFor(() -> rows(ol, R.id.lvOrderList) == 0));
        // Select-all also takes the saved order that the Saved filter hides, so confirming still
        // sends it.
        ol.findViewById(R.id.chk_sel_all).performClick();
        ol.findViewById(R.id.btn_confirm).performClick();
        click(OK);
        assertTrue(Host.waitFor(() -> shown().startsWith("Success")));
        assertEquals("SNT;", db("select c_status from tbl_orders"));
    }

    @Test
    public void inventoryListsAllSchemeAndNewItemsAndFindsOne() {
        Activity inv = menu(home(), "INVENTORY");
        assertEquals("7 items", screen(inv, R.id.tv_count));
        inv.getActionBar().setSelectedNavigationItem(1); // Scheme List
        settle();
        assertEquals("3 items", screen(inv, R.id.tv_count)); // I001, I003, S002
        inv.getActionBar().setSelectedNavigationItem(2); // New Items
        settle();
        assertEquals("1 items", screen(inv, R.id.tv_count)); // I003
        inv.getActionBar().setSelectedNavigationItem(0);
        ((EditText) inv.findViewById(R.id.txt_cust_search)).setText("AMOX");
        settle();
        View r = row(inv, R.id.lv_inventory, 0);
        // Count, code, rate and stock of the single AMOX match.
        assertEquals("1 items I002 48 300", screen(inv, R.id.tv_count) + " " + text(r, R.id.tv_code) + " " + text(r, R.id.tv_rate) + " " + text(r, R.id.tv_stock));
        ((EditText) inv.findViewById(R.id.txt_cust_search)).setText("");
        ((RadioButton) inv.findViewById(R.id.rb_scheme)).performClick(); // the screen's own scheme option
        settle();
        assertEquals("3 items", screen(inv, R.id.tv_count));
    }

    @Test
    public void salesAreSummedPerArea() {
        Activity sa = menu(home(), "SALES/RETURN");
        View north = row(sa, R.id.lvSalesList, 1); // CITY ZONE, NORTH ZONE, SOUTH ZONE
        assertEquals("NORTH ZONE 12000 500 15000 300", text(north, R.id.tv_area_name) + " " + text(north, R.id.tv_cur_mon_sale) + " "
                + text(north, R.id.tv_cur_mon_return) + " " + text(north, R.id.tv_prev_mon_sale) + " " + text(north, R.id.tv_prev_mon_return));
        assertEquals("19000 500 23000 500", screen(sa, R.id.tv_sales_totals1) + " " + screen(sa, R.id.tv_sales_totals2) + " "
                + screen(sa, R.id.tv_sales_totals3) + " " + screen(sa, R.id.tv_sales_totals4));
    }

    @Test
    public void customersAreListedSearchedAndOpenTheChemistMenu() {
        Activity home = home();
        save(order(menu(home, "ORDER"), "GOOD", "PARA", "1"), "");
        // ShowTotalOutstanding makes tv_route_code show the amount outstanding and the bill count
        // in brackets, e.g. 5450(3).
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("ShowTotalOutstanding", true).commit();
        Activity ca = menu(home, "CUSTOMER LIST");
        assertTrue(Host.waitFor(() -> screen(ca, R.id.tv_count).equals("4 customers")));
        ca.getActionBar().setSelectedNavigationItem(1); // Ordered Customers
        // Ordered Customers lists only C003, the one customer with a saved order.
        assertTrue(Host.waitFor(() -> rows(ca, R.id.lv_cust_list) == 1));
        settle();
        assertEquals("C003", text(row(ca, R.id.lv_cust_list, 0), R.id.tv_code));
        ca.getActionBar().setSelectedNavigationItem(0);
        ((EditText) ca.findViewById(R.id.txt_cust_search)).setText("CITY");
        // The search filters asynchronously, so settle() runs inside each poll until both the
        // count and the row are ready.
        assertTrue(Host.waitFor(() -> {
            settle();
            return screen(ca, R.id.tv_count).equals("1 customers") && row(ca, R.id.lv_cust_list, 0) != null;
        }));
        View c001 = row(ca, R.id.lv_cust_list, 0);
        assertEquals("C001 5450(3)", text(c001, R.id.tv_code) + " " + text(c001, R.id.tv_route_code)); // outstanding bills
        assertEquals(ca.getColor(R.color.red), ((TextView) c001.findViewById(R.id.tv_name)).getCurrentTextColor());

        c001.performClick();
        settle();
        // Tapping a customer opens a Chemist Menu with an empty message. Its first choice starts
        // OutstandingBillsAct with the customer code in the chemCode extra.
        assertEquals("Chemist Menu|", shown());
        choose(0); // Pending Bills
        Intent bills = last(ca);
        assertEquals(OutstandingBillsAct.class.getName() + " C001", bills.getComponent().getClassName() + " " + bills.getStringExtra("chemCode"));
        shadowOf(ca).clickMenuItem(R.id.action_customer_request);
        assertEquals(AddCustomerRequest.class.getName(), last(ca).getComponent().getClassName());
        // The screen's back button finishes the activity.
        ca.findViewById(R.id.ib_back).performClick();
        assertTrue(ca.isFinishing());
    }
}
