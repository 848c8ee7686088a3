// Stand-in for the AEM Scrybe printer SDK's printer (com.aem.api): keeps the last image, also as files/aem_print.png.
package com.aem.api;

import android.app.ActivityThread;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AEMPrinter {
    public static Bitmap lastImage;
    boolean connected = true;

    public void setCarriageReturn() throws IOException {
        check();
    }

    public void setLineFeed(int lines) throws IOException {
        check();
    }

    public void printImageThreeInch(Bitmap image) throws IOException {
        check();
        lastImage = image;
        File dir = ActivityThread.currentApplication().getFilesDir();
        FileOutputStream out = new FileOutputStream(new File(dir, "aem_print.png"));
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    void check() throws IOException {
        if (!connected)
            throw new IOException("printer not connected");
    }
}
