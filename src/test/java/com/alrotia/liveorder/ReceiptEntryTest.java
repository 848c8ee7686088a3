/*
 * Drives the receipt entry screen through the ReceiptSteps and Host helpers, then checks the rows
 * it writes to tbl_chem_rec and tbl_chem_rec_det. One test saves a receipt with a credit note,
 * finds it in the receipt list, reopens it and changes it. The other checks that a missing
 * customer or a zero total is refused with a toast and nothing is stored.
 */
package com.alrotia.liveorder;

import static com.alrotia.liveorder.ReceiptSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ListView;

import com.alrotia.engine.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J29 receipt entry (ReceiptEntry) with its customer and credit-note pickers. */
public class ReceiptEntryTest extends AppTest {

    @Test
    public void receiptIsSavedListedAndEdited() {
        Activity home = Host.homeWithMasters();
        Activity entry = newReceipt(home, "C001");
        amounts(entry, "3000", "1200"); // SB101 (bal 5000), SB102 (bal 1200)
        // credit note CN201 (750) through PendingNotesAct as the picker
        entry.findViewById(R.id.tv_crnt).performClick();
        Activity notes = Host.follow(entry);
        row(notes.findViewById(R.id.lv_pending_notes), "201").performClick();
        returnResult(entry, notes);
        // The total is the bill amounts less the credit note: 3000 + 1200 - 750 = 3450.
        assertEquals("Total: 3450", ((android.widget.TextView) entry.findViewById(R.id.tv_total)).getText().toString());
        entry.findViewById(R.id.btn_save).performClick();
        assertTrue(entry.isFinishing());
        // Saving finishes the screen and stores the header as temporary serial 1 with status -1
        // and the note's number and amount; each bill given an amount gets a detail row.
        assertEquals("[1, C001, 3450, -1, 201, 750, 9001]", java.util.Arrays.toString(App.db.getUserData(
                "select n_temp_srno, c_chem_code, n_total, n_status, n_crnt_no, n_crnt_amt, n_ref_no from tbl_chem_rec").get(0)));
        assertEquals(2, App.db.getUserData("select * from tbl_chem_rec_det where n_temp_srno = 1").size());

        Activity list = drawer(home, "RECEIPT LIST");
        ListView lv = list.findViewById(R.id.lvOrderList);
        // The list row shows the sum of the bills, 3000 + 1200 = 4200, not the net total after the
        // credit note.
        assertTrue(Host.screenText(row(lv, "CITY MEDICALS")).contains("4200.00"));

        // the unsent receipt reopens from its row; a changed amount replaces its rows
        row(lv, "CITY MEDICALS").performClick();
        Activity again = Host.follow(list);
        amounts(again, "1000", "");
        again.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), again.isFinishing());
        // With the bills now 1000 and empty, the credit note still applies: 1000 - 750 = 250. Only
        // the bill that has an amount keeps a detail row.
        assertEquals("[[1, 250]]", deep("select n_temp_srno, n_total from tbl_chem_rec"));
        assertEquals("[[1, SB, 101, 1000]]", deep("select n_temp_srno, c_inv_prefix, n_invoice_no, n_amount from tbl_chem_rec_det"));
    }

    @Test
    public void emptyCustomerOrZeroAmountSavesNothing() {
        Activity home = Host.homeWithMasters();
        Activity entry = newReceipt(home, null);
        entry.findViewById(R.id.btn_save).performClick();
        assertEquals("Select a customer", ShadowToast.getTextOfLatestToast());
        entry = newReceipt(home, "C001");
        // The zero-amount check relies on this user setting being 0 in the imported masters.
        assertEquals("0", App.db.getUserData("select n_allow_zero_amt_rec from tbl_user_info").get(0)[0]);
        entry.findViewById(R.id.btn_save).performClick();
        assertEquals("Zero amount receipt not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        assertEquals(0, App.db.getUserData("select * from tbl_chem_rec").size());
    }

    static String deep(String q) {
        return java.util.Arrays.deepToString(App.db.getUserData(q).toArray());
    }
}
