package com.zalrebex.zangi.screens.sms;

import android.view.KeyEvent;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.CurrentUser;
import com.zalrebex.zangi.core.services.impl.PresenceService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.SignallingService;
import com.zalrebex.zangi.data.StorageApi;

/**
 * Base of the app's main activities (home, calling screen, gallery browser, add contact): the
 * engine and its services for the screen, and key presses routed through {@link #processKeyDown}
 * so that a screen can take a key (Back, volume) before the default handling.
 */
public class AppModeNotifierActivity extends AbstractZangiActivity {

    /** Count of started activities of a subclass that counts itself (the calling screen while ringing). */
    protected static int startedCount = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return processKeyDown(keyCode, event);
    }

    /** A key press; the default handling: Back at once (onBackPressed), other keys the activity's own. */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ZangiEngine getEngine() {
        return ZangiEngine.getInstance();
    }

    public StorageApi getScreenService() {
        return getEngine().getScreenService();
    }

    public SignallingService getSignallingService() {
        return getEngine().getSignallingService();
    }

    public ContactService getContactService() {
        return getEngine().getContactService();
    }

    /** The user is active in the app: their own presence is online. */
    public void userIsOnline() {
        PresenceService.getInstance().setStatus(CurrentUser.getNumber(), true);
    }
}
