package com.zalrebex.zangi;

import android.app.Activity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void newUserIsSentToRegistration() throws Exception {
        Activity screen = AppHost.start();
        AppHost.show(screen, "start");

        assertTrue(RuntimeEnvironment.getApplication() instanceof ZangiApplication);
        assertNotNull(AppHost.lastUnstarted);
        assertEquals(MainZangiActivity.REGISTRATION_ACTIVITY, AppHost.lastUnstarted.getComponent().getClassName());
    }
}
