package com.alrotia.liveorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.alrotia.classes.C;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Host side of the customer screens: the way in from Home, and the device's location, camera and media scanner. */
final class CustomerFlow {

    /** The device's media provider: Intent hands a camera's file:// output to it (apps targeting API < 30). */
    public static class Media extends ContentProvider {
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(arg).build());
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Media scanner present; GPS and network location on. */
    static void device() {
        Robolectric.buildContentProvider(Media.class).create("media");
        ShadowLocationManager lm = shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The device's network and GPS providers report a fix. */
    static void fix(double lat, double lon) {
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location l = new Location(p);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }
    }

    /** Waits until the app asks Android to start, for a result, the action or class {@code what}; returns that request. */
    static IntentForResult started(Activity a, String what) {
        IntentForResult[] r = {null};
        Host.waitFor(() -> {
            for (IntentForResult n; r[0] == null && (n = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (what.equals(n.intent.getAction()) || n.intent.getComponent() != null && what.equals(n.intent.getComponent().getClassName())) r[0] = n;
            return r[0] != null;
        });
        return r[0];
    }

    /** Registers the demo firm, logs in, imports the masters and opens "CUSTOMER LIST" from the drawer. */
    static Activity customers() {
        Activity home = Host.homeWithMasters();
        ListView drawer = home.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, Arrays.asList(C.menus.get(0)).indexOf("CUSTOMER LIST"), 0);
        Activity cust = Host.follow(home);
        ListView lv = cust.findViewById(R.id.lv_cust_list);
        Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return cust;
    }

    /** Taps the customer named {@code name} and picks {@code item} of the chemist menu; returns the screen it opens. */
    static Activity chemistMenu(Activity cust, String name, String item) {
        ListView lv = cust.findViewById(R.id.lv_cust_list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (Host.screenText(row).contains(name)) row.performClick();
        }
        Host.idle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).equals(item)) menu.performItemClick(null, i, 0);
        return Host.follow(cust);
    }

    /** Types {@code text} into an AutoCompleteTextView of the screen in front (its window has the focus) and taps suggestion {@code pos}. */
    static void suggestion(Activity a, int id, String text, int pos) {
        ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView().getViewRootImpl(), "windowFocusChanged", ClassParameter.from(boolean.class, true));
        AutoCompleteTextView v = a.findViewById(id);
        v.requestFocus();
        v.setText(text);
        Host.idle();
        v.showDropDown();
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(v, "mPopup")).getListView();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
        Host.idle();
    }

    /** The camera app: writes a picture where the capture intent asked and returns RESULT_OK. */
    static void takePhoto(Activity a) throws Exception {
        Intent i = started(a, MediaStore.ACTION_IMAGE_CAPTURE).intent;
        Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        Host.idle();
    }
}
