/*
 * Drives the customer screens end to end under Robolectric and checks both what they show and what
 * the backend server records. Each test registers and logs in the demo firm through Host, reaches
 * a screen through CustomerFlow's customer list and chemist menu or by starting the activity
 * directly, and then plays the user, the camera and the location provider. The @Before hook runs
 * before every test, so the media provider and enabled location providers are always in place.
 * tuned() has to run before the masters are imported, because it replaces Host.server and rewrites
 * the app's server address. The map tests read the map's markers list and drag listener fields
 * directly.
 */
package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.alrotia.engine.App;
import com.alrotia.engine.STR;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TunedServer;

/** J25, J28, J33, J34: update customer details, GST, new customer request, map picker. */
public class CustomerTest extends AppTest {

    @Before
    public void device() {
        // The camera's output is handed to the provider registered here, and location fixes only
        // reach the screens once these providers are enabled.
        CustomerFlow.device();
    }

    /**
     * Sets the text directly, with no focus or key events. A non-TextView id fails the cast, and a
     * missing id fails with a NullPointerException.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Customer list menu "New customer request"; answers the type question (0 Sure, 1 Survey) once R3 has loaded. */
    static Activity newRequest(Activity cust, int type) {
        shadowOf(cust).clickMenuItem(R.id.action_customer_request);
        // The menu item asks Android to start the request screen; follow builds it and returns it.
        Activity a = Host.follow(cust);
        // The first dialog asks for the customer type: item 0 is Sure, item 1 is Survey.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Taken second from the end, so exactly one dialog must have been shown after the loading
        // one.
        Dialog loading = shown.get(shown.size() - 2); // "Loading": the mandatory fields (R3)
        // waitFor gives up after 1500 rounds of idle plus a 20 ms sleep, so a stuck load fails
        // here instead of hanging.
        assertTrue(Host.waitFor(() -> !loading.isShowing()));
        return a;
    }

    /** The backend stand-in with a changeable seed, in place of the plain one; before the masters are imported. */
    static TunedServer tuned() throws Exception {
        // The new server takes over Host.server, so later assertions read its records and not the
        // old server's.
        Host.server.stop();
        TunedServer s = new TunedServer();
        Host.server = s;
        // Port 0 lets the system pick a free port, so the address below can only be written once
        // start has returned.
        s.start(0);
        // commit writes synchronously, so the import that follows already reads the new address.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(STR.SERVER_ADDRESS, "http://127.0.0.1:" + s.port()).commit();
        return s;
    }

    /** The map picker opened by the demo salesman, with the coordinates {@code lat} and {@code lon} in its extras (none when null). */
    static Activity picker(String lat, String lon) {
        Activity home = Host.login(Host.registerDemo(), "demo");
        Intent i = new Intent(home, CustomerLocationActivity.class);
        // Without lat, no "bDatas" bundle is added at all and lon is ignored.
        if (lat != null) {
            Bundle b = new Bundle();
            b.putString("lat", lat);
            b.putString("lon", lon);
            i.putExtra("bDatas", b);
        }
        // Host.start runs the whole setup lifecycle and then idles the main looper.
        return Host.start(i);
    }

    static GoogleMap map(Activity cla) {
        // The one-slot array lets the callback lambda store the map.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) ((androidx.fragment.app.FragmentActivity) cla).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        // The getMapAsync callback runs while idling; if it has not run by then, null is returned.
        Host.idle();
        return m[0];
    }

    static void drag(GoogleMap map, double lat, double lon) {
        // The last marker is the one dragged.
        Marker m = map.markers.get(map.markers.size() - 1);
        m.setPosition(new LatLng(lat, lon));
        // Calling the drag-end listener by hand stands for the user releasing the marker at the
        // new position.
        map.markerDragListener.onMarkerDragEnd(m);
        Host.idle();
    }

    /** The DL 1 photo of a new request: R1 gives the request id, the camera takes it, R4 uploads it. */
    static void uploadDl1(Activity a) throws Exception {
        type(a, R.id.txt_mobile, "9876543210");
        a.findViewById(R.id.iv_pic0).performClick();
        CustomerFlow.takePhoto(a);
        // Only the latest toast is checked, so any toast shown after the upload message would hide
        // it.
        assertTrue(Host.waitFor(() -> "Image Uploaded Successfully".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void customerDetailsAreSentWithPhotoLocationAndGst() throws Exception {
        Activity a = CustomerFlow.chemistMenu(CustomerFlow.customers(), "CITY MEDICALS", "Update Customer Details");
        // The latest dialog is the GST-read progress dialog; the photo and location steps must
        // wait until it has closed.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing())); // GST read (R5)
        // The fix comes before idling so the screen's location listener receives it. Its values
        // reappear as the last two fields of the sent record.
        CustomerFlow.fix(9.9312, 76.2673);
        Host.idle();
        a.findViewById(R.id.iv_pic0).performClick();
        CustomerFlow.takePhoto(a);
        // Only the email is changed; every other field of the record comes from the imported
        // master row.
        type(a, R.id.txt_email, "new@example.com");
        a.findViewById(R.id.btn_send_request).performClick();

        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals("Customer details sent successfully!", ShadowToast.getTextOfLatestToast());
        // The record is tilde-separated, and its GST slot after the date is empty. The GST read
        // for this chemist is sent separately, shown in the last assertion.
        assertEquals("C001~~CITY MEDICALS~0484-2100001~0484-2100002~9800000001~OWNER~new@example.com~KL-EKM-20B-1001~KL-EKM-21B-1001~2099-12-31~~9.9312~76.2673~",
                Host.server.details().get(0)); // the stored DL validity date is sent again
        // Image keys join the firm code and the customer code: 000000 and C001 give 000000_C001.
        assertTrue(Host.server.images().containsKey("000000_C001"));
        // GST records are keyed firm|customer. Column 5 holds the GST that was read.
        assertEquals("32CCCCC2222C1Z7", Host.server.gst().get("000000|C001")[5]);
    }

    @Test
    public void gstIsReadAndInsertedForTheChemist() throws Exception {
        // The row is renamed before import, so row[3] below proves the name sent comes from the
        // imported master.
        tuned().set("CUST", 1, "c_name", "OLD TOWN PHARMACY & SURGICALS"); // C002
        Activity home = Host.homeWithMasters();
        Activity g = Host.start(new Intent(home, GstUpdateAct.class).putExtra("chemCode", "C002"));
        // A filled et_number2 means the screen has read the current GST from the server.
        assertTrue(Host.waitFor(() -> text(g, R.id.et_number2).length() > 0));
        assertEquals("32DDDDD3333D1Z8", text(g, R.id.et_number2));
        assertEquals("9800000002", text(g, R.id.et_mobile));
        ((EditText) g.findViewById(R.id.et_number1)).setText("32ddddd3333d1z9");
        g.findViewById(R.id.btn_submit).performClick();

        assertTrue(Host.waitFor(g::isFinishing));
        assertEquals("Update Succesfully", ShadowToast.getTextOfLatestToast());
        String[] row = Host.server.gst().get("000000|C002");
        // Columns 3 to 6 are name, new GST, previous GST and mobile.
        assertEquals("OLD TOWN PHARMACY & SURGICALS|32DDDDD3333D1Z9|32DDDDD3333D1Z8|9800000002", row[3] + "|" + row[4] + "|" + row[5] + "|" + row[6]);
    }

    @Test
    public void newCustomerRequestIsRegistered() throws Exception {
        Activity a = newRequest(CustomerFlow.customers(), 0);
        CustomerFlow.fix(9.9312, 76.2673);
        uploadDl1(a);
        type(a, R.id.txt_name, "NEW LIFE PHARMACY");
        type(a, R.id.txt_contact_person, "Anu");
        type(a, R.id.txt_address1, "4 Market Road");
        type(a, R.id.txt_city, "KOCHI");
        type(a, R.id.txt_pincode, "682001");
        type(a, R.id.txt_dl1, "KL-EKM-20B-2001");
        a.findViewById(R.id.tv_dl_valid_til).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2031, 0, 15) is 15 January 2031, sent as 15-01-2031.
        d.updateDate(2031, 0, 15);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Typing CITY and taking suggestion 0 selects CITY COOPERATIVE BANK, which shows up in
        // c_bank_name.
        CustomerFlow.suggestion(a, R.id.etBankName, "CITY", 0);
        a.findViewById(R.id.btn_send_request).performClick();

        assertTrue(Host.waitFor(a::isFinishing));
        assertEquals("Customer Added Successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(p -> p instanceof ProgressDialog && p.isShowing())); // "Sending Details" too
        // The first request registered gets id "1".
        Map<String, String> r = Host.server.requests().get("1");
        assertEquals("NEW LIFE PHARMACY|9876543210|15-01-2031|CITY COOPERATIVE BANK|9.9312|76.2673",
                r.get("c_name") + "|" + r.get("c_mobile") + "|" + r.get("d_validtill") + "|" + r.get("c_bank_name") + "|" + r.get("geo_lat") + "|" + r.get("geo_lon"));
        // The DL 1 photo's key starts with drug1_ and the firm code.
        assertTrue(Host.server.images().keySet().iterator().next().startsWith("drug1_000000_"));
    }

    @Test
    public void mapPickerReturnsTheMarkerPosition() {
        Activity a = newRequest(CustomerFlow.customers(), 1);
        CustomerFlow.fix(9.9312345, 76.2673456);
        Host.idle();
        a.findViewById(R.id.iv_g_maps).performClick();
        Intent i = CustomerFlow.started(a, CustomerLocationActivity.class.getName()).intent;
        Activity cla = Host.start(i);
        GoogleMap map = map(cla);
        // With no extras override, the marker sits exactly on the device fix (delta 0).
        assertEquals(9.9312345, map.markers.get(0).getPosition().latitude, 0);
        drag(map, 9.9332345, 76.2683456); // about 245 m away
        cla.findViewById(R.id.btnSet).performClick();

        assertTrue(cla.isFinishing());
        // The picker's result is handed back to the request screen by hand, as Android would on
        // return.
        shadowOf(a).receiveResult(i, shadowOf(cla).getResultCode(), shadowOf(cla).getResultIntent());
        // The screen keeps the first eight characters of each value: 9.9332345 shows as 9.933234
        // and 76.2683456 as 76.26834.
        assertEquals("9.933234|76.26834", text(a, R.id.tv_lat).trim() + "|" + text(a, R.id.tv_lng));
        CustomerFlow.fix(10.5123456, 77.5123456); // the device fix no longer replaces the picked place
        Host.idle();
        assertEquals("76.26834", text(a, R.id.tv_lng));
    }

    @Test
    public void aSureCustomerNeedsTheMandatoryFieldsASurveyCustomerDoesNot() throws Exception {
        Activity cust = CustomerFlow.customers();
        // A Sure request with only a name and the DL 1 photo must be refused for its empty
        // address.
        Activity sure = newRequest(cust, 0);
        uploadDl1(sure);
        type(sure, R.id.txt_name, "NEW LIFE PHARMACY");
        sure.findViewById(R.id.btn_send_request).performClick();
        Host.idle();
        assertEquals("This Field Required", ((TextView) sure.findViewById(R.id.txt_address1)).getError().toString());
        assertFalse(sure.isFinishing());

        // A Survey request from the same list goes through with only a name and mobile.
        Activity survey = newRequest(cust, 1);
        type(survey, R.id.txt_name, "ROADSIDE MEDICALS");
        type(survey, R.id.txt_mobile, "9876500000");
        survey.findViewById(R.id.btn_send_request).performClick();
        assertTrue(Host.waitFor(survey::isFinishing));
        // Id "1" went to the unfinished Sure request when its photo was uploaded. That is why the
        // survey request is "2", and why "1" has no name.
        assertEquals(null, Host.server.requests().get("1").get("c_name"));
        assertEquals("ROADSIDE MEDICALS", Host.server.requests().get("2").get("c_name"));
    }

    @Test
    public void customerWithAShipCodeOpensAndAGstOfTheWrongFormIsRefused() {
        Activity home = Host.homeWithMasters();
        // as the order screen's chemist menu opens it; tbl_chem_mst has no c_ship_code to ask for
        Activity a = Host.start(new Intent(home, CustDetUpdationAct.class).putExtra("chemCode", "C001").putExtra("shipCode", "SH01"));
        assertEquals("Update Customer Details - CITY MEDICALS", text(a, R.id.tv_title));
        // Waits for the GST-read dialog to close, so its result cannot overwrite the value typed
        // next.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Fifteen characters, like the stored 32CCCCC2222C1Z7, but with a digit where a letter
        // should be, so the refusal comes from the form and not the length.
        type(a, R.id.txt_tin_no, "32CCCCC22222C1Z");
        a.findViewById(R.id.btn_send_request).performClick();
        Host.idle();
        assertEquals("Invalid GST Number", ((TextView) a.findViewById(R.id.txt_tin_no)).getError().toString());
        // A refused GST stops the send: no details record reaches the server.
        assertTrue(Host.server.details().isEmpty());
    }

    @Test
    public void mapPickerTakesAFixBeforeTheMapIsReadyAndKeepsTheMarkerWithin500m() {
        Activity home = Host.login(Host.registerDemo(), "demo");
        Bundle b = new Bundle();
        b.putString("lat", "9.9312345");
        b.putString("lon", "76.2673456");
        ActivityController<CustomerLocationActivity> c = Robolectric.buildActivity(CustomerLocationActivity.class,
                new Intent(home, CustomerLocationActivity.class).putExtra("bDatas", b)).create();
        // Delivered after create but before start and resume, so the screen must have registered
        // its listener in create.
        CustomerFlow.fix(9.9400123, 76.2700123); // the device's first fix comes before the map: its callback must be set by then
        Activity cla = c.start().postCreate(null).resume().visible().get();
        Host.idle();
        // The label shows the extras' value in full, with no shortening.
        assertEquals("9.9312345, ", text(cla, R.id.tvLatitude)); // the customer's place, not the device's

        GoogleMap map = map(cla);
        drag(map, 9.9412345, 76.2673456); // about 1.1 km away
        assertEquals("You are not allowed to cross the area", ShadowToast.getTextOfLatestToast());
        // A refused drag leaves exactly one marker, not a second one at the refused place.
        assertEquals(1, map.markers.size());
        assertEquals(9.9312345, map.markers.get(0).getPosition().latitude, 0);
        // After the reset, the label shows the shortened eight-character form.
        assertEquals("9.931234, ", text(cla, R.id.tvLatitude));
    }

    @Test
    public void aSureCustomerWithoutAMobileIsToldItIsRequired() throws Exception {
        // Row 5 of the field table is set to 0 before import, so without a photo the first missing
        // field is the mobile.
        tuned().set("FIELD", 5, "n_image_upld_chk_flag", "0"); // c_drug_license1: no photo asked for
        Activity a = newRequest(CustomerFlow.customers(), 0);
        type(a, R.id.txt_name, "NEW LIFE PHARMACY");
        a.findViewById(R.id.btn_send_request).performClick();
        Host.idle();
        assertEquals("This Field Required", ((TextView) a.findViewById(R.id.txt_mobile)).getError().toString());
        assertFalse(a.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheRequestScreenWasRecreatedIsUploaded() throws Exception {
        Activity a = newRequest(CustomerFlow.customers(), 0);
        type(a, R.id.txt_mobile, "9876543210");
        a.findViewById(R.id.iv_pic0).performClick();
        // The capture request is taken from the first screen; its output path is used after the
        // screen is rebuilt.
        IntentForResult camera = CustomerFlow.started(a, MediaStore.ACTION_IMAGE_CAPTURE);
        // Android ends the screen behind the camera app and builds it again from its saved state
        Bundle saved = new Bundle();
        // Saves the state as Android does before ending the screen behind the camera.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, saved);
        ActivityController<AddCustomerRequest> c = Robolectric.buildActivity(AddCustomerRequest.class, a.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        // The rebuilt screen asks for the customer type again and reloads R3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Sure Customer
        assertTrue(Host.waitFor(() -> !ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).isShowing())); // R3
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The picture goes to the path from the first screen's intent, so the rebuilt screen must
        // restore that path from the saved state.
        try (FileOutputStream f = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // The result arrives before resume, while the new screen has not laid out its views yet.
        shadowOf(c.get()).receiveResult(camera.intent, Activity.RESULT_OK, null); // before the new screen's first layout
        c.resume().visible();
        assertTrue(Host.waitFor(() -> "Image Uploaded Successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Host.server.images().keySet().iterator().next().startsWith("drug1_000000_"));
    }

    @Test
    public void updateScreenOpenedWithoutASessionSendsToLoginAndCloses() {
        // App.firmCode is static and shared by later tests; the finally block restores it even
        // when an assertion fails.
        String firm = App.firmCode;
        App.firmCode = null; // the app's process was started again with this screen on top
        try {
            ActivityController<CustDetUpdationAct> c = Robolectric.buildActivity(CustDetUpdationAct.class,
                    new Intent(Host.app(), CustDetUpdationAct.class).putExtra("chemCode", "C001").putExtra("shipCode", "")).create();
            // create alone is enough to start LoginAct.
            assertEquals(LoginAct.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
            c.destroy();
        } finally {
            App.firmCode = firm;
        }
    }

    @Test
    public void mapPickerWithoutCoordinatesWaitsForTheFirstFix() {
        Activity cla = picker(null, null);
        GoogleMap map = map(cla);
        // Without extras or a fix, the map shows no marker.
        assertTrue(map.markers.isEmpty());
        CustomerFlow.fix(9.9312345, 76.2673456);
        Host.idle();
        // The label is shortened to 9.931234, while the marker keeps 9.9312345 exactly.
        assertEquals("9.931234, |9.9312345", text(cla, R.id.tvLatitude) + "|" + map.markers.get(0).getPosition().latitude);
    }

    @Test
    public void mapPickerWithoutLocationPermissionReturnsTheCoordinatesWithTheirSigns() {
        // With location denied, the picker never gets a fix and returns what its extras gave.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity cla = picker("-12.0464123", "-77.0427456");
        cla.findViewById(R.id.btnSet).performClick();
        Bundle r = shadowOf(cla).getResultIntent().getBundleExtra("result");
        // The returned lat and lon keep their minus signs, and lat keeps the same ", " suffix the
        // label shows.
        assertEquals("-12.0464123, |-77.0427456", r.getString("lat") + "|" + r.getString("lon"));
    }

    @Test
    public void mapPickerSendsAShortPositionBackWhenTheMarkerIsDraggedTooFar() {
        Activity cla = picker("12.5", "76.25");
        GoogleMap map = map(cla);
        // A 0.02 degree move in latitude is refused like the others.
        drag(map, 12.52, 76.25); // about 2.2 km away
        assertEquals("You are not allowed to cross the area", ShadowToast.getTextOfLatestToast());
        // Short values such as 12.5 and 76.25 come back unchanged, since they are already under
        // eight characters.
        assertEquals("12.5, |76.25", text(cla, R.id.tvLatitude) + "|" + text(cla, R.id.tvLongitude));
    }
}
