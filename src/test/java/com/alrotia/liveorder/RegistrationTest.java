/*
 * Registers a firm through the app's first screens, checks the result in the database, and calls
 * WS directly. register launches the app, follows it to the registration screen, picks the first
 * role, and fills in the user, firm code, name and password. It then waits for the dialog whose
 * message starts with Authentication. The tests read that message to tell success from refusal.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.alrotia.engine.App;
import com.alrotia.engine.WS;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J02 and J36: registering a salesman's firm against the stand-in; WS public calls reach it. */
public class RegistrationTest extends AppTest {

    static Activity register(String c2code, String user, String psw) {
        Activity reg = Host.follow(Host.launch());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Sales Man"
        ((EditText) reg.findViewById(R.id.txt_user_code)).setText(user);
        ((EditText) reg.findViewById(R.id.txt_c2code)).setText(c2code);
        ((EditText) reg.findViewById(R.id.txt_user_name)).setText("Demo");
        ((EditText) reg.findViewById(R.id.txt_psw)).setText(psw);
        reg.findViewById(R.id.btn_register).performClick();
        // Registration answers later, so the helper polls until the result message shows, whether
        // registration succeeded or failed.
        Host.waitFor(() -> Host.dialogMessage().startsWith("Authentication"));
        return reg;
    }

    @Test
    public void demoFirmIsRegistered() {
        register("000000", "demo", "demo");
        assertEquals("Authentication Successful !", Host.dialogMessage());
        assertEquals(1, App.db.getUserData("select * from tbl_firm_mst where c_firm_code = '000000'").size());
        assertEquals("demo", App.db.getUserData("select c_code from tbl_user_info").get(0)[0]);
    }

    @Test
    public void otherFirmIsRefusedByTheLicenceServer() {
        register("000001", "demo", "demo");
        assertEquals("Authentication failed!", Host.dialogMessage());
        assertTrue(App.db.getUserData("select * from tbl_firm_mst").isEmpty());
    }

    @Test
    public void updateApkCallReachesTheServer() {
        // The array is passed in the form WS takes. The test checks only that the reply carries
        // the version id element.
        String reply = new WS().callServiceUpdateApk(new String[]{"000000", "demo", "", "100VERLC", "", ""});
        assertTrue(reply, reply.contains("<n_version_id>1025</n_version_id>"));
    }
}
