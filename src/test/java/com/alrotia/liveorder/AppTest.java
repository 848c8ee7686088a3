package com.alrotia.liveorder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the job tests: the backend stand-in and the mail server run, the app's settings point at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServers() throws Exception {
        Host.startServers();
        Host.prepareDevice();
    }

    @After
    public void stopServers() throws Exception {
        Host.stopServers();
    }
}
