package com.alrotia.liveorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.alrotia.classes.C;
import com.alrotia.engine.App;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the order screens, for OrderEntryTest and OrderScreensTest. */
final class OrderSteps {

    static final int OK = AlertDialog.BUTTON_POSITIVE;

    /** HomeAct after an import, the import's dialog answered. */
    static Activity home() {
        Activity home = Host.homeWithMasters();
        Host.clickDialog(OK);
        return home;
    }

    /** The activity started last (Robolectric keeps one queue of started activities for the whole app). */
    static Intent last(Activity a) {
        Intent i, last = null;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) last = i;
        return last;
    }

    /** Picks a screen from HomeAct's navigation drawer; returns the activity it starts. */
    static Activity menu(Activity home, String title) {
        last(home);
        ListView lv = home.findViewById(R.id.navigation_drawer);
        int pos = Arrays.asList(C.menus.get(0)).indexOf(title);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
        Host.idle();
        return Host.start(last(home));
    }

    /** Lets a second of the main looper's time pass (drawer animations, delayed filters). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The dialog on top. */
    static AlertDialog top() {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        for (int i = l.size() - 1; i >= 0; i--)
            if (l.get(i).isShowing() && l.get(i) instanceof AlertDialog) return (AlertDialog) l.get(i);
        return null;
    }

    static String shown() {
        AlertDialog d = top();
        return d == null ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    static void click(int button) {
        top().getButton(button).performClick();
        settle();
    }

    static void choose(int item) {
        shadowOf(top()).clickOnItem(item);
        settle();
    }

    /** Types into a text box and presses the keyboard's Done. */
    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        settle();
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    static View row(Activity a, int list, int i) {
        return ((ListView) a.findViewById(list)).getChildAt(i);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void qty(Activity oe, int row, String qty) {
        ((EditText) row(oe, R.id.lv_order, row).findViewById(R.id.txt_qty)).setText(qty);
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Save, the remark typed into the "saved" dialog, OK. */
    static void save(Activity oe, String remark) {
        oe.findViewById(R.id.btn_save).performClick();
        settle();
        find(top().getWindow().getDecorView(), EditText.class).setText(remark);
        click(OK);
    }

    /** A new order: the customer found by a search, then an item. */
    static Activity order(Activity oe, String cust, String item, String qty) {
        type(oe, R.id.txtChemistSearch, cust);
        if (shown().startsWith("Attention!|Customer is locked")) click(OK);
        return item(oe, item, qty);
    }

    /** An item found by a search in the item drawer (opened by + when closed), and its quantity. */
    static Activity item(Activity oe, String item, String qty) {
        if (!((SlidingDrawer) oe.findViewById(R.id.slider_item)).isOpened()) oe.findViewById(R.id.ib_addRow).performClick();
        type(oe, R.id.txt_item_search, item);
        qty(oe, ((ListView) oe.findViewById(R.id.lv_order)).getChildCount() - 1, qty);
        return oe;
    }

    /** The codes the item drawer lists. */
    static String items(Activity oe) {
        ListView lv = oe.findViewById(R.id.itemList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(text(lv.getAdapter().getView(i, null, lv), R.id.listrow_item_tv_Code)).append(' ');
        return sb.toString().trim();
    }

    static String screen(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String db(String sql) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : App.db.getUserData(sql)) sb.append(String.join(",", r)).append(';');
        return sb.toString();
    }
}
