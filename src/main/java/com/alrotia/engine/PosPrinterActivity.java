package com.alrotia.engine;

import android.app.Activity;
import android.os.Build;

/*
 * Base of the receipt screens: on an Alps POS terminal the receipt goes to the built-in printer.
 */
public class PosPrinterActivity extends Activity {

    protected boolean isAlpsPosDevice() {
        return "alps".equalsIgnoreCase(Build.MANUFACTURER);
    }

    protected void printReceipt(String n_temp_srno) {
        new Print(this).printReceipt(n_temp_srno);
    }
}
