/*
 * Checks that logging in and importing the masters leaves the app on HomeAct with a success
 * message and non-empty item and chemist tables.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrotia.engine.App;

import org.junit.Test;

/** J04, J06, J07: login, dashboard, import of masters. */
public class HomeTest extends AppTest {

    @Test
    public void importFillsTheMasters() {
        Activity home = Host.homeWithMasters();
        assertTrue(home instanceof HomeAct);
        // The prefix alone is matched, so any text after it does not matter.
        assertTrue(Host.dialogMessage().startsWith("Data downloaded successfully"));
        assertTrue(App.db.getUserData("select * from tbl_item_mst").size() > 0);
        assertTrue(App.db.getUserData("select * from tbl_chem_mst").size() > 0);
    }
}
