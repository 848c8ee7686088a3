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

    protected void printReceipt(String tempRecNo) {
        new Print(this).printReceipt(tempRecNo);
    }
}
