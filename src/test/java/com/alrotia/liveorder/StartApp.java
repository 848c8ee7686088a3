package com.alrotia.liveorder;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the backend stand-in and the mail server, points the app's settings at them,
 * runs the app as Android would from its launcher, prints what the screen shows and writes target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServers();
        try {
            Host.prepareDevice();
            Activity a = Host.launch();
            for (Activity next = Host.follow(a); next != null; next = Host.follow(a)) a = next;
            System.out.println("== " + a.getClass().getSimpleName() + " ==");
            System.out.print(Host.screenText(a.getWindow().getDecorView()));
            Host.screenshot(a, "target/screen.png");
            System.out.println("(screen written to target/screen.png; backend stand-in was on port " + Host.server.port() + ")");
        } finally {
            Host.stopServers();
        }
    }
}
