/*
 * Robolectric tests that drive call screens through the engine's states rather than through a
 * network. Each test starts from CallsHome.open, the home of a signed-in user with the connection
 * up. It places calls with ActivityLauncher or raises them with ZangiWrapper.incomingCall and ends
 * them with ZangiWrapper.endCall. Robolectric only records started screens, so each one is brought
 * up with next(), and time moves only through pass and await, in main-looper steps of 100 ms.
 * Sessions, recents and preferences are shared statics, so tearDown's CallsHome.clear releases
 * every session and wipes them before the next test.
 */
package com.zalrebex.zangi.screens.phone;

import android.view.KeyEvent;

import com.x2one.flow.R;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.launcher.ActivityLauncher;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zalrebex.zangi.screens.phone.CallsHome.CALLER;
import static com.zalrebex.zangi.screens.phone.CallsHome.next;
import static com.zalrebex.zangi.screens.phone.CallsHome.await;
import static com.zalrebex.zangi.screens.phone.CallsHome.pass;
import static com.zalrebex.zangi.screens.phone.CallsHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How an outgoing call moves on when the engine is not signed in yet, when the other side is busy, and after its screen was left; video calls; Back on a ringing call. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    @After
    public void tearDown() {
        // Runs after every test, a failed one too, so a session left ringing or held cannot make
        // the next test's call screen open in the wrong state.
        CallsHome.clear();
    }

    /** Whether the call's page shows the status (its string id). */
    private static boolean shows(CallingFragmentActivity call, int status) {
        // contentEquals compares by characters, so the shown CharSequence matches the resource
        // string whatever CharSequence type the view holds.
        return call.getString(status).contentEquals(text(call, R.id.call_status_text));
    }

    @Test
    public void callPlacedBeforeSignInGoesOutOnceSignedIn() throws Exception {
        HomeActivity home = CallsHome.open();
        // Dropping the connection and letting three looper steps of 100 ms pass means the call
        // below is placed while the engine is not signed in.
        ZangiEngine.getInstance().getConnectionService().disconnect();
        pass(300);
        // The plain audio call the tests share; the video test below passes two action strings and
        // true in the same places instead.
        ActivityLauncher.startCallActivity(home, CALLER, null, null, null, false);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        // The session is created after the screen starts, so it is polled for, for up to 20 s of
        // stepped time.
        await(() -> SignalState.getActiveSession() != null);
        SignalState session = SignalState.getActiveSession();
        // Before sign-in the session is only marked fake, and the wrapper has no live call under
        // its id.
        assertTrue(session.isFakeCall());
        assertFalse(ZangiWrapper.isCallActive(session.getSessionId()));

        // The same session object kept above becomes real once connected: the screen reaching
        // ringing and isFakeCall turning false both show it went out.
        ZangiEngine.getInstance().getConnectionService().connect();
        await(() -> shows(call, R.string.call_status_ringing));
        assertFalse(session.isFakeCall());
    }

    @Test
    public void busyCalleeGetsTheBusyPageWhoseCloseEndsTheScreen() throws Exception {
        HomeActivity home = CallsHome.open();
        ActivityLauncher.startCallActivity(home, CALLER, null, null, null, false);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        await(() -> shows(call, R.string.call_status_ringing));
        // BUSY here plays the other side being busy on the session that is ringing.
        ZangiWrapper.endCall(SignalState.getActiveSession().getSessionId(), SignalEvent.BUSY);
        // Forty steps of 100 ms let the screen's timers run; the busy page must still be up
        // afterwards, since only its close button ends it.
        pass(4000);
        assertEquals(call.getString(R.string.call_status_busy), text(call, R.id.call_status_text));
        assertTrue(call.findViewById(R.id.call_again_button).isShown());
        assertFalse(call.isFinishing());

        // Closing the busy page finishes the screen and leaves no active call behind.
        call.findViewById(R.id.call_close_button).performClick();
        await(call::isFinishing);
        assertFalse(SignalState.hasActiveCall());
    }

    /** Back on the call's screen: it closes, home shows its return bar. */
    private static void leaveWithBack(CallingFragmentActivity call, HomeActivity home) {
        // Back is sent as a key down followed by a key up, the pair the activity reacts to.
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(call.isFinishing());
        // AppHost.back gives the screen shown once the call screen is gone, which must be this
        // same home and not a new one.
        assertSame(home, AppHost.back(call));
        // The return bar shows because the call is still live after its screen closed.
        assertTrue(home.findViewById(R.id.return_to_call_tv).isShown());
    }

    @Test
    public void callLeftWithBackReturnsToItsStateThenEndedHidesHomesReturnBarAndLeavesTheNextCallFree() throws Exception {
        HomeActivity home = CallsHome.open();
        ActivityLauncher.startCallActivity(home, CALLER, null, null, null, false);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        await(() -> shows(call, R.string.call_status_ringing));
        leaveWithBack(call, home);
        home.findViewById(R.id.return_to_call_tv).performClick();
        // Each tap on the return bar starts a new call screen, picked up again with next.
        CallingFragmentActivity ringing = (CallingFragmentActivity) next();
        assertTrue(shows(ringing, R.string.call_status_ringing));
        // While the call is only ringing, hold is hidden; it appears once the call is in progress.
        assertFalse(ringing.findViewById(R.id.call_hold_button).isShown());
        leaveWithBack(ringing, home);

        await(() -> SignalState.getActiveSession().isAccepted()); // answered while the user is on home
        home.findViewById(R.id.return_to_call_tv).performClick();
        CallingFragmentActivity inCall = (CallingFragmentActivity) next();
        await(() -> shows(inCall, R.string.call_status_in_call) && inCall.findViewById(R.id.call_duration_text).isShown());
        assertTrue(inCall.findViewById(R.id.call_hold_button).isShown() && inCall.findViewById(R.id.call_chat_button).isShown());
        leaveWithBack(inCall, home);
        // The call is ended from the engine's side while home is shown, so home has to notice by
        // itself and hide its bar.
        ZangiWrapper.endCall(SignalState.getActiveSession().getSessionId(), SignalEvent.TERMINATED);
        await(() -> !home.findViewById(R.id.return_to_call_tv).isShown());

        ActivityLauncher.startCallActivity(home, CALLER, null, null, null, false);
        // After the ended call, a new call still opens a call screen, so no leftover session
        // blocks it.
        assertTrue(next() instanceof CallingFragmentActivity);
    }

    @Test
    public void videoCallsReachTheVideoPageWhichHomesReturnBarBringsBack() throws Exception {
        HomeActivity home = CallsHome.open();
        // What the contact info's Video call starts; left while it rings, answered with the other side's video while home is shown.
        ActivityLauncher.startCallActivity(home, CALLER, null, "com.x2one.flow.MAKE_CALL_RECIVER", "com.x2one.flow.VIDEO_CALL", true);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        await(() -> shows(call, R.string.call_status_ringing));
        leaveWithBack(call, home);
        // Audio comes first; only then does the video page have a reason to show.
        await(() -> SignalState.getActiveSession().hasAudio());
        pass(200); // the other side's video follows the audio
        home.findViewById(R.id.return_to_call_tv).performClick();
        CallingFragmentActivity video = (CallingFragmentActivity) next();
        assertTrue(shows(video, R.string.call_status_video));
        video.findViewById(R.id.call_end_button).performClick();
        await(() -> video.isFinishing() && !SignalState.hasActiveCall());
        // Destroys the finished video screen before the incoming call so it cannot be taken for
        // the new one.
        AppHost.destroyFinished();

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the call screen's microphone request
        // The second argument is true here, and the incoming call reaches the video page once
        // answered.
        ZangiWrapper.incomingCall(CALLER, true);
        CallingFragmentActivity incoming = (CallingFragmentActivity) next();
        incoming.findViewById(R.id.call_answer_button).performClick();
        await(() -> shows(incoming, R.string.call_status_video));
        leaveWithBack(incoming, home);
        home.findViewById(R.id.return_to_call_tv).performClick();
        assertTrue(shows((CallingFragmentActivity) next(), R.string.call_status_video));
    }

    @Test
    public void ringingCallLeftWithBackStopsTheRingtone() throws Exception {
        CallsHome.open();
        // An incoming audio call: the screen opens ringing, and Back must stop the ringtone as
        // well as close the screen.
        ZangiWrapper.incomingCall(CALLER, false);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        assertTrue(ZangiEngine.getInstance().getMediaService().isRinging());
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(ZangiEngine.getInstance().getMediaService().isRinging());
        assertTrue(call.isFinishing());
    }
}
