package com.alrotia.liveorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrotia.engine.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01: the app starts from its launcher; with no firm registered LoginAct hands over to RegistrationAct. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsRegistrationWhenNoFirm() {
        Host.prepareDevice();
        Activity login = Host.launch();
        assertTrue(login instanceof LoginAct);
        assertNotNull(App.db);
        assertTrue(login.isFinishing());
        Activity reg = Host.follow(login);
        assertTrue(reg instanceof RegistrationAct);
        String screen = Host.screenText(reg.getWindow().getDecorView());
        assertTrue(screen, screen.contains("txt_service_id: TB001"));
        assertEquals(RegistrationAct.class, reg.getClass());
    }
}
