/*
 * Tests of an incoming call on its call screen, each from CallsHome.open. The call is raised
 * through ZangiWrapper.incomingCall, whose returned session id is used to look up SignalState.
 * Taps on the screen's buttons are checked against the media service, the platform AudioManager
 * and the session itself, and tearDown's CallsHome.clear resets the shared sessions, recents and
 * preferences between tests.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.view.View;

import com.x2one.flow.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.services.impl.MediaService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.CallingFragmentActivity;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call the engine delivers: the call screen rings; answered, the buttons act on the call; declined, it ends. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Taken from the engine singleton when JUnit creates the test instance, which it does once for
     * each test method.
     */
    private final MediaService media = ZangiEngine.getInstance().getMediaService();
    /**
     * The platform audio manager, where mute and speaker are checked directly rather than through
     * the screen's buttons.
     */
    private final AudioManager audio = ZangiApplication.getAudioManager();

    @After
    public void tearDown() {
        CallsHome.clear();
    }

    @Test
    public void ringingCallIsAnsweredMutedPutOnSpeakerHeldAndResumedThenEnded() throws Exception {
        CallsHome.open();
        String session = ZangiWrapper.incomingCall(CALLER, false);
        // Three looper steps before the screen is looked for, letting the engine's call events
        // reach the main looper.
        pass(300);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        assertEquals(call.getString(R.string.call_status_incoming), text(call, R.id.call_status_text));
        assertTrue(media.isRinging());

        call.findViewById(R.id.call_answer_button).performClick();
        await(() -> call.getString(R.string.call_status_in_call).contentEquals(text(call, R.id.call_status_text)));
        assertFalse(media.isRinging());
        // Mute and speaker are tapped before hold, and both are checked only once the held status
        // shows, so they must stay on through the hold.
        call.findViewById(R.id.call_mute_button).performClick();
        call.findViewById(R.id.call_speaker_button).performClick();
        View hold = call.findViewById(R.id.call_hold_button);
        hold.performClick();
        await(() -> call.getString(R.string.call_status_on_hold).contentEquals(text(call, R.id.call_status_text)));
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        // Held both in the session and on the button: activated is the hold button's on state.
        assertTrue(SignalState.getSession(session).isLocalHeld() && hold.isActivated());
        hold.performClick();
        await(() -> call.getString(R.string.call_status_in_call).contentEquals(text(call, R.id.call_status_text)));
        assertFalse(SignalState.getSession(session).isLocalHeld() || hold.isActivated());

        call.findViewById(R.id.call_end_button).performClick();
        await(call::isFinishing);
        // Ending the call must turn mute and the speakerphone off again.
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
        // The answered call is stored in recents: the newest group, at index 0, is an incoming
        // call.
        assertEquals(CallStatus.INCOMING, ZangiEngine.getInstance().getRecentService().getRecentGroups(false).get(0).getCallStatus());
        // Checks that the next call in the same run still rings, so this call left nothing behind.
        CallsHome.assertNextCallRings();
    }

    @Test
    public void declinedCallEndsAndClearsACallRequest() throws Exception {
        CallsHome.open();
        NotificationEngine engine = (NotificationEngine) NotificationEngine.getInstance();
        engine.showCallRequestNotification(R.drawable.call_notification_icon, "call me", new ZangiContact(), "join");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Exactly one notification is posted before the call.
        assertEquals(1, shadowOf(notifications).size());
        String session = ZangiWrapper.incomingCall(CALLER, false);
        pass(300);
        CallingFragmentActivity call = (CallingFragmentActivity) next();
        // Once the incoming call's screen is up, no notification is left under this id.
        assertNull(shadowOf(notifications).getNotification(19833897));

        call.findViewById(R.id.call_decline_button).performClick();
        await(call::isFinishing);
        assertFalse(media.isRinging());
        // Declining removes the session and leaves no live call in the wrapper under its id.
        assertNull(SignalState.getSession(session));
        assertFalse(ZangiWrapper.isCallActive(session));
    }
}
