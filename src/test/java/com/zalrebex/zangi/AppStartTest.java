/*
 * Checks that a first launch under Robolectric, with native graphics on a 360x640dp xhdpi screen,
 * runs the app's own Application and ends on registration.
 */
package com.zalrebex.zangi;

import android.app.Activity;

import com.zalrebex.zangi.screens.register.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/** The start: the README's start command runs this test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void newUserIsSentToRegistration() throws Exception {
        // start follows each activity the launcher starts, so the screen is where starting stops;
        // show prints its texts and writes a screenshot named "start".
        Activity screen = AppHost.start();
        AppHost.show(screen, "start");

        assertTrue(RuntimeEnvironment.getApplication() instanceof ZangiApplication);
        assertTrue(screen instanceof RegistrationActivity);
    }
}
