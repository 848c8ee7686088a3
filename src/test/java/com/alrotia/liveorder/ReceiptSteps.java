package com.alrotia.liveorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alrotia.classes.C;

import java.time.Duration;
import java.util.Arrays;

/** What the user does on the screens of the chemist-menu and receipt tests. */
class ReceiptSteps {

    /** Picks a title in HomeAct's navigation drawer; returns the screen it opens. */
    static Activity drawer(Activity home, String title) {
        ListView lv = home.findViewById(R.id.navigation_drawer); // the fragment's list takes the fragment's id
        int pos = Arrays.asList(C.menus.get(0)).indexOf(title);
        lv.performItemClick(null, pos, pos);
        Host.idle();
        return Host.follow(home);
    }

    /** Lets time pass on the main thread (animations such as a SlidingDrawer's run on it). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row of a list that shows the text, as the list's adapter builds it (with its listeners). */
    static View row(ListView lv, String text) {
        Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (v != null && Host.screenText(v).contains(text)) return v;
        }
        throw new AssertionError("no row with " + text);
    }

    /** The texts of every row of a list. */
    static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) sb.append(Host.screenText(lv.getAdapter().getView(i, null, lv)));
        return sb.toString();
    }

    static String screen(Activity a) {
        return Host.screenText(a.getWindow().getDecorView());
    }

    /** Android hands the result of a finished screen back to the one that started it for a result. */
    static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        Host.idle();
    }

    /** HomeAct's "RECEIPT ENTRY" opens the entry, which asks for the customer first. */
    static Activity newReceipt(Activity home, String cust) {
        Activity entry = drawer(home, "RECEIPT ENTRY");
        Activity pick = Host.follow(entry);
        if (!(pick instanceof CustomerAct)) throw new AssertionError(pick);
        if (cust != null) row(pick.findViewById(R.id.lv_cust_list), cust).performClick();
        else pick.finish();
        returnResult(entry, pick);
        return entry;
    }

    static void amounts(Activity entry, String... a) {
        LinearLayout bills = entry.findViewById(R.id.lyt_bills);
        for (int i = 0; i < a.length; i++) ((EditText) ((LinearLayout) bills.getChildAt(i)).getChildAt(1)).setText(a[i]);
    }

    /** A cash receipt of the customer for its first bills, saved from the entry screen. */
    static void saveReceipt(Activity home, String cust, String... amounts) {
        Activity entry = newReceipt(home, cust);
        amounts(entry, amounts);
        entry.findViewById(R.id.btn_save).performClick();
        if (!entry.isFinishing()) throw new AssertionError("not saved");
    }
}
