/*
 * Opens the expiry confirmation for chemist C002 from the customer list, renews its expired
 * licence date through the date picker, and checks what is sent. The renewed date is only sent to
 * the server; the local master keeps the old one.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.TextView;

import com.alrotia.engine.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J26: expiry confirmation, opened from the chemist menu of the customer list. */
public class ExpiryConfTest extends AppTest {

    @Test
    public void expiredLicenceIsConfirmedWithTheRenewedDate() {
        Activity a = CustomerFlow.chemistMenu(CustomerFlow.customers(), "OLD TOWN PHARMACY", "Expiry Confirmation");
        assertEquals("C002 - OLD TOWN PHARMACY", ((TextView) a.findViewById(R.id.tv_customer)).getText().toString());
        assertEquals("Expired", ((TextView) a.findViewById(R.id.tv_status)).getText().toString());
        TextView validTill = a.findViewById(R.id.tv_valid_till);
        // The stored date has passed, so the status reads Expired.
        assertEquals("31-03-2020", validTill.getText().toString());

        validTill.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 5 is June, counting from 0, so the screen shows 30-06-2030 and the record carries
        // 2030-06-30.
        d.updateDate(2030, 5, 30);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("30-06-2030", validTill.getText().toString());
        a.findViewById(R.id.btn_confirm).performClick();

        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals("Expiry confirmation sent successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals("C002~~OLD TOWN PHARMACY~0484-2100011~~9800000002~OWNER~~KL-EKM-20B-1002~KL-EKM-21B-1002~2030-06-30~32DDDDD3333D1Z8~~~",
                Host.server.details().get(0));
        // The local master still holds the expired date after the confirmation.
        assertEquals("2020-03-31", App.db.getUserData("select date(d_dl_date) from tbl_chem_mst where c_code = ?", "C002").get(0)[0]);
    }
}
