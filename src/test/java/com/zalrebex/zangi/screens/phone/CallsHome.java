package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.TextView;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.db.DatabaseHelper;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.server.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** The start the call tests share: a registered user on home, the engine stand-in signed in; and the steps of a call. */
final class CallsHome {
    static final String CALLER = "12015550777";

    private CallsHome() {
    }

    /** The user's home, the engine signed in with the saved identity (as the engine's start does on a later app start). */
    static HomeActivity open() throws Exception {
        HomeActivity home = (HomeActivity) AppHost.signedInHome("1", "2025550140");
        ZangiEngine.getInstance().getConnectionService().connect();
        pass(1000);
        AppConstants.lastClickTime = SystemClock.elapsedRealtime() - 1000; // the home FAB's last tap, of any test
        return home;
    }

    /** Lets ms of time pass for the main looper (the engine's events) and the call screen's timers (threads). */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(25);
            idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets time pass (as pass does) until the condition holds, at most 20 s. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            org.junit.Assert.assertTrue("timed out", i < 200);
            pass(100);
        }
    }

    /** Brings up the screen the app started last (and what that one starts). */
    static Activity next() throws InterruptedException {
        android.content.Intent[] started = new android.content.Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return AppHost.follow(started[0]);
    }

    static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    /** A call from number that the caller hangs up before it is answered. */
    static void missedCall(String number) throws Exception {
        String session = ZangiWrapper.incomingCall(number, false);
        pass(300);
        Activity call = next();
        ZangiWrapper.endCall(session, SignalEvent.TERMINATED);
        await(call::isFinishing);
        AppHost.destroyFinished();
    }

    /** The next incoming call, in the same app run, opens the ringing page (Answer and Decline); declined, it closes. */
    static void assertNextCallRings() throws Exception {
        AppHost.destroyFinished();
        ZangiWrapper.incomingCall(CALLER, false);
        pass(300);
        Activity call = next();
        org.junit.Assert.assertEquals(call.getString(R.string.call_status_incoming), text(call, R.id.call_status_text));
        org.junit.Assert.assertTrue(call.findViewById(R.id.call_answer_button).isShown() && call.findViewById(R.id.call_decline_button).isShown());
        call.findViewById(R.id.call_decline_button).performClick();
        await(call::isFinishing);
    }

    static void clear() {
        AppHost.closeAll();
        for (SignalState session : SignalState.getSessions()) {
            SignalState.releaseSession(session);
        }
        ZangiEngine.getInstance().setMuted(false);
        DatabaseHelper.getInstance(ZangiApplication.getContext()).getWritableDatabase().delete("recents", null, null);
        ZangiEngine.getInstance().getConfigurationService().getSharedPreferences().edit().clear().commit();
        MainZangiActivity.getArguments().clear();
        StubServer.reset();
        idleMainLooper();
    }
}
