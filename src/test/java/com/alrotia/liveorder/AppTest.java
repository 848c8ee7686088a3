package com.alrotia.liveorder;

import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the job tests: the backend stand-in and the mail server run, the app's settings point at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A crash on one of the app's own threads: on a device ACRA reports it and ends the process; here that
     * would end the whole test JVM, so the host keeps it and fails the test that caused it.
     */
    static volatile Throwable crash;

    @Before
    public void startServers() throws Exception {
        crash = null;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            if (crash == null && appFrames(e)) crash = e;
        });
        Host.startServers();
        Host.prepareDevice();
    }

    @After
    public void stopServers() throws Exception {
        // the app's own background threads end before the teardown closes its database
        for (int i = 0; i < 500 && appThreadRunning(); i++) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.stopServers();
        assertNull("crash on an app thread", crash);
    }

    static boolean appFrames(Throwable e) {
        for (; e != null; e = e.getCause())
            for (StackTraceElement f : e.getStackTrace())
                if (f.getClassName().startsWith("com.alrotia.")) return true;
        return false;
    }

    static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getKey() == Thread.currentThread() ? new StackTraceElement[0] : e.getValue())
                if (f.getClassName().startsWith("com.alrotia.")) return true;
        return false;
    }
}
