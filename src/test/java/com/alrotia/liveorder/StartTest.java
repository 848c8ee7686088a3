/*
 * Robolectric tests of how the app starts. One launches the app from its launcher through Host on
 * an empty device and checks that LoginAct hands over to RegistrationAct. The other builds a
 * database with DB.DatabaseHelper and strips it back to a version 16 layout. It then runs
 * onUpgrade from 16 to 29 and passes if no SQL statement throws.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import com.alrotia.engine.App;
import com.alrotia.engine.DB;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: the app starts from its launcher; with no firm registered LoginAct hands over to RegistrationAct. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsRegistrationWhenNoFirm() {
        Host.prepareDevice();
        Activity login = Host.launch();
        assertTrue(login instanceof LoginAct);
        assertNotNull(App.db);
        // LoginAct finishes itself when it hands over, so it is already finishing straight after
        // launch.
        assertTrue(login.isFinishing());
        // follow gives the activity that the finished one started; StartApp loops on it until it
        // returns null.
        Activity reg = Host.follow(login);
        assertTrue(reg instanceof RegistrationAct);
        String screen = Host.screenText(reg.getWindow().getDecorView());
        // The message argument is the whole screen text, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("txt_service_id: TB001"));
        assertEquals(RegistrationAct.class, reg.getClass());
    }

    /** An app whose database is still at version 16 is updated: the upgrade reaches version 29. */
    @Test
    public void databaseOfVersion16IsUpgraded() {
        File f = new File(Host.app().getFilesDir(), "v16.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        DB.DatabaseHelper helper = new DB.DatabaseHelper(Host.app());
        // onCreate builds the current schema, so the columns and tables that versions 18 to 29 add
        // must be removed afterwards to reach the version 16 layout.
        helper.onCreate(db);
        // version 16 had none of what versions 18 to 29 add
        String[][] later = {{"tbl_chem_mst", "d_dl_date", "c_phone_2", "c_mobile", "c_mob_used_by", "c_email_id", "c_st_no", "c_bank_code",
                "c_bank_branch", "c_bank_act_number", "c_micr_code", "c_multi_search"}, {"tbl_pending_bills", "n_adj_type", "n_adj_after",
                "n_rec_disc_on", "n_fix_discount", "n_tot_sch_disc"}, {"tbl_item_mst", "n_DPCO"}, {"tbl_user_info", "n_ref_flag"},
                {"tbl_firm_mst", "c_firm_address", "n_firm_pin", "c_firm_phone", "c_firm_gst_no"}};
        for (String[] t : later)
            for (int i = 1; i < t.length; i++) db.execSQL("alter table " + t[0] + " drop column " + t[i]);
        for (String t : new String[]{"tbl_special_rate_mst", "tbl_cust_cat_rate_mst", "tbl_ref_det", "tbl_delete_mst"}) db.execSQL("drop table " + t);
        // One call covers every step from 16 to 29; the statements below throw if a column they
        // name was not restored.
        helper.onUpgrade(db, 16, 29);
        db.execSQL("insert into tbl_chem_rec_det (n_temp_srno, c_inv_prefix, n_invoice_no, d_inv_date, n_total) values (1, 'SB', 101, '2024-01-12', 500)");
        // The cursor is closed unread because rawQuery already prepares the statement, and that
        // throws if any column named here is missing.
        db.rawQuery("select c_firm_address, n_firm_pin, c_firm_phone, c_firm_gst_no, n_DPCO from tbl_firm_mst, tbl_item_mst", null).close();
        db.close();
    }
}
