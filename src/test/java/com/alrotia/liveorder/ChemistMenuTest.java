/*
 * UI tests under Robolectric for the chemist menu, reached by tapping a customer's row, and for
 * the outstanding list, which is filtered by area and age in days. Each test builds a home screen
 * with master data, sometimes adds rows to App.db, drives the screens by clicks and text, and
 * checks the row or screen text, which reads as "view_id: value" lines. The outstanding tests
 * share one setup that inserts a bill dated today. The dev-build test sets the static
 * App.isDevVersion and restores it in a finally block so later tests start without it.
 */
package com.alrotia.liveorder;

import static com.alrotia.liveorder.ReceiptSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrotia.engine.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J20-J24, J27: the chemist menu (opened from a CustomerAct row) and the all-areas outstanding list. */
public class ChemistMenuTest extends AppTest {

    /** CUSTOMER LIST, a tap on the customer's row, then the chemist-menu entry. */
    static Activity menu(Activity home, String chem, String entry) {
        Activity cust = drawer(home, "CUSTOMER LIST");
        row(cust.findViewById(R.id.lv_cust_list), chem).performClick();
        Host.idle();
        // The row tap shows an alert dialog of menu entries; every entry whose text equals entry
        // is clicked, and if none matches, no click happens.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(entry)) items.performItemClick(null, i, i);
        // Callers treat the result as the activity the entry started; the credit note test casts
        // it to CreditNoteEntryAct.
        return Host.follow(cust);
    }

    /** OUTSTANDING LIST with a bill of today for C003 (area NORTH ZONE, as C001). */
    static Activity outstanding() {
        Activity home = Host.homeWithMasters();
        // Bill 104 is dated today, so a 30-day filter leaves it out while an empty filter lists
        // it.
        App.db.execSQL("insert into tbl_pending_bills (c_prefix, n_bill_no, c_cust_code, n_total_amt, n_bal, d_date, c_year, c_firm_code) "
                + "values ('SB', 104, 'C003', 900, 900, date('now'), '2024', '000000')");
        Activity out = drawer(home, "OUTSTANDING LIST");
        pass(1000); // the area drawer opens
        return out;
    }

    /** The Filter button closes the drawer, which loads the bills of the ticked areas. */
    static String filter(Activity out) {
        out.findViewById(R.id.btn_filter).performClick();
        pass(1000);
        // The latest dialog is the loading one shown by the filter; rows are read only once it has
        // closed, and the assertion fails if the wait gives up first.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(Host.waitFor(() -> !loading.isShowing()));
        return rows(out.findViewById(R.id.lv_out_bills));
    }

    @Test
    public void pendingBillsOfOneChemistAndInvoicePreview() {
        Activity bills = menu(Host.homeWithMasters(), "C001", "Pending Bills");
        ListView lv = bills.findViewById(R.id.lv_out_bills);
        String s = rows(lv);
        // Credit note 201 belongs to the same customer but must not show among its pending bills.
        assertTrue(s, s.contains("tv_bill_no: 101") && s.contains("tv_bill_no: 102") && !s.contains("201")
                && s.contains("tv_inv_total: 7500.0\ntv_inv_bal: 6200.0"));
        row(lv, "tv_bill_no: 101").findViewById(R.id.tv_bill_no).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webview) != null));
        WebView preview = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // The preview address ends with the firm code 000000 and the tapped bill number 101.
        assertTrue(shadowOf(preview).getLastLoadedUrl().endsWith("/erpsync/invoice/000000/101"));
    }

    @Test
    public void outstandingListOfAnAreaOlderThanDays() {
        Activity out = outstanding();
        row(out.findViewById(R.id.lv_area), "NORTH ZONE").findViewById(R.id.chk_area).performClick();
        ((EditText) out.findViewById(R.id.txt_filter)).setText("30");
        String s = filter(out);
        assertTrue(s, s.contains("CITY MEDICALS") && s.contains("tv_bill_no: 101") && s.contains("tv_bill_no: 201"));
        assertFalse(s.contains("tv_bill_no: 104") || s.contains("OLD TOWN"));
    }

    @Test
    public void emptyDaysFilterListsEveryBill() {
        Activity out = outstanding();
        row(out.findViewById(R.id.lv_area), "NORTH ZONE").findViewById(R.id.chk_area).performClick();
        String s = filter(out);
        // No days text means no age limit, so today's bill 104 is listed alongside the older ones.
        assertTrue(s, s.contains("tv_bill_no: 101") && s.contains("GOOD HEALTH STORES") && s.contains("tv_bill_no: 104"));
    }

    @Test
    public void areaChosenByItsRowIsLoaded() {
        Activity out = outstanding();
        // A tap on the area row itself, not its checkbox, also selects the area.
        row(out.findViewById(R.id.lv_area), "SOUTH ZONE").performClick();
        String s = filter(out);
        assertTrue(s, s.contains("OLD TOWN PHARMACY") && s.contains("tv_bill_no: 103"));
    }

    @Test
    public void pendingCreditNotes() {
        Activity a = menu(Host.homeWithMasters(), "C001", "Pending Credit Notes");
        String s = screen(a);
        // The note's 750.00 is summed as a negative amount, so one note totals -750.
        assertTrue(s, s.contains("tv_crnt_no: 201\ntv_date: 20/01/2024") && s.contains("tv_amt: 750.00")
                && s.contains("tv_tot_count: 1\ntv_tot_amt: -750"));
    }

    /** A credit note of no adjust type is listed; one whose adjust-after days have not passed is not yet. */
    @Test
    public void pendingCreditNotesByAdjustTypeAndPeriod() {
        Activity home = Host.homeWithMasters();
        App.db.execSQL("insert into tbl_pending_bills (c_prefix, n_bill_no, c_cust_code, n_total_amt, n_bal, d_date, c_year, c_firm_code, n_adj_type, n_adj_after) "
                + "values ('CN', 202, 'C001', -100, -100, '2024-02-01', '2024', '000000', null, 0), ('CN', 203, 'C001', -200, -200, date('now'), '2024', '000000', 0, 30)");
        String s = screen(menu(home, "C001", "Pending Credit Notes"));
        // The count of 2 is notes 201 and 202, and the total is -750 + -100 = -850.
        assertTrue(s, s.contains("tv_crnt_no: 202") && !s.contains("tv_crnt_no: 203") && s.contains("tv_tot_count: 2\ntv_tot_amt: -850"));
    }

    @Test
    public void salesAndReturnDetails() {
        String s = screen(menu(Host.homeWithMasters(), "C001", "Sales/Rtn Details"));
        // The current month's return percentage is 500 / 12000 × 100 = 4.1666, shown as 4.17.
        assertTrue(s, s.contains("C001 - CITY MEDICALS") && s.contains("tv_cm_sales: 12000\ntv_cm_ret: 500\ntv_cm_ret_perc: 4.17")
                && s.contains("tv_pm_ret_perc: 2.00"));
    }

    @Test
    public void pendingCheques() {
        String s = screen(menu(Host.homeWithMasters(), "C001", "Pending Cheques"));
        assertTrue(s, s.contains("tv_cheq_no: 445566") && s.contains("tv_tot_count: 1\ntv_tot_amt: 2000"));
    }

    @Test
    public void lostOrders() {
        Activity a = menu(Host.homeWithMasters(), "C001", "Lost Order");
        String s = rows(a.findViewById(R.id.lv_lost_orders));
        // The lost order row shows no ordered quantity, only "?", beside the lost quantity of 10.
        assertTrue(s, s.contains("tv_item_name: COUGH SYRUP 100ML\ntv_ord_qty: ?\ntv_lost_qty: 10"));
    }

    /** J27 from the dev build's menu: it starts (fault 1), opens (2), lists items (3), takes rows, reasons and totals. */
    @Test
    public void creditNoteEntryFromTheDevMenu() {
        Activity home = Host.homeWithMasters();
        App.isDevVersion = true;
        try {
            CreditNoteEntryAct cn = (CreditNoteEntryAct) menu(home, "C001", "Credit Note Entry");
            cn.findViewById(R.id.btn_extras).performClick();
            String s = screen(cn);
            assertTrue(s, s.contains("tv_chemist: CITY MEDICALS") && s.contains("tv_ship_id: SH01"));
            row(cn.findViewById(R.id.itemList), "PARACETAMOL").performClick();
            // The quantity field sits in the first details list and the reason spinner in the
            // second, both read at position 0.
            ListView det = cn.findViewById(R.id.lvCreditItemDetails), names = cn.findViewById(R.id.lvCreditItemDetails1);
            ((EditText) det.getAdapter().getView(0, null, det).findViewById(R.id.txtQty)).setText("10");
            Spinner reason = names.getAdapter().getView(0, null, names).findViewById(R.id.spType);
            reason.setSelection(2); // "Expiry"; Android tells the spinner's listener on its next layout
            reason.getOnItemSelectedListener().onItemSelected(reason, null, 2, 2);
            assertEquals("200", ((TextView) cn.findViewById(R.id.tvTotal)).getText().toString());
            // The stored reason is the spinner position chosen above.
            assertEquals(2, (int) cn.crNote.getItemAt(0).reason);
        } finally {
            // App.isDevVersion is static, so it is reset even when an assertion fails.
            App.isDevVersion = false;
        }
    }

    @Test
    public void favouriteItemHelpListsTheCustomersFavourites() {
        Host.homeWithMasters();
        App.db.execSQL("insert into tbl_fav_item (c_cust_code, c_code, n_count, n_qty, c_firm_code) values ('C001', 'I002', 3, 20, '000000')");
        // The entry screen starts directly for customer C001 with an empty ship code, skipping the
        // menu.
        Activity cn = Host.start(new Intent(Host.app(), CreditNoteEntryAct.class).putExtra("chemCode", "C001").putExtra("shipCode", ""));
        cn.findViewById(R.id.ib_help_mode).performClick();
        // The second help mode narrows the item list to the customer's favourites, so only the
        // item inserted for C001 shows and PARACETAMOL does not.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        String s = rows(cn.findViewById(R.id.itemList));
        assertTrue(s, s.contains("AMOXICILLIN") && !s.contains("PARACETAMOL"));
    }
}
