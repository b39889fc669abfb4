/*
 * Each SignalState is one call session: engine events arrive through onEvent and move its flags
 * and state, the screens call its actions, which forward to ZangiWrapper, and they read its
 * getters. The static side keeps every registered session in one insertion-ordered map and, once a
 * session is released, a frozen ZangiAVSessionUI of it, both guarded by the lock on sessions. A
 * session enters the registry through createOutgoingSession or createIncomingSession and leaves it
 * only through releaseSession, which also hangs up an engine call still open and moves the session
 * to TERMINATED. Observers hear only state changes, never flag changes.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.SignalEvent;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

/**
 * A call session of the engine, and the registry of live sessions. Observers hear every state
 * change (HomeActivity waits for TERMINATED).
 */
public class SignalState extends Observable {

    /**
     * Keyed by session id; insertion order makes the last entry the newest session, which
     * getActiveSession relies on. A session that reached TERMINATED stays here until it is
     * released, so getSessionCount still counts it.
     */
    private static final Map<String, SignalState> sessions = new LinkedHashMap<>();
    /** The call screen's last view of each released session: its end events are handed on after the release. */
    private static final Map<String, ZangiAVSessionUI> releasedSessions = new LinkedHashMap<>();

    private final String sessionId;
    private final String remoteNumber;
    private final boolean incoming;
    private final MediaType mediaType;
    private final String callId;
    /**
     * The state and flags are volatile so a write on one thread is seen by reads on another; no
     * lock ties two of them together, so two flags read one after the other may come from
     * different moments.
     */
    private volatile SignalTypes.ContactLabelType state = SignalTypes.ContactLabelType.NONE;
    private volatile boolean accepted;
    private volatile boolean audio;
    private volatile boolean fakeCall;
    private volatile boolean outgoingStarted;
    private volatile boolean ringBackPlaying;
    private volatile boolean localHeld;
    private volatile boolean remoteHeld;
    private volatile boolean callResult;
    private volatile boolean endToneMuted;
    private volatile boolean callScreenVisible;
    private volatile boolean localVideoEnabled;
    private volatile long connectedTime;

    SignalState(String sessionId, String remoteNumber, boolean incoming, boolean video) {
        this.sessionId = sessionId;
        this.remoteNumber = remoteNumber;
        this.incoming = incoming;
        this.mediaType = video ? MediaType.AUDIO_VIDEO : MediaType.AUDIO;
        this.localVideoEnabled = video;
        this.callId = "call" + sessionId;
        // The session starts as INCOMING or OUTGOING, so NONE is never read from a built session.
        // The call id is the session id with "call" in front: session "abc" gives "callabc".
        this.state = incoming ? SignalTypes.ContactLabelType.INCOMING : SignalTypes.ContactLabelType.OUTGOING;
    }

    // ---- the session registry

    /** A new outgoing call to number; the call is sent by startCall. */
    public static SignalState createOutgoingSession(String number, boolean video) {
        // The id is a random UUID made here, while an incoming session's id comes from the engine.
        SignalState session = new SignalState(UUID.randomUUID().toString(), number, false, video);
        synchronized (sessions) {
            sessions.put(session.sessionId, session);
        }
        return session;
    }

    /** A call the engine reports as arriving. */
    public static SignalState createIncomingSession(String sessionId, String number, boolean video) {
        SignalState session = new SignalState(sessionId, number, true, video);
        // An id already in the map is replaced by the new session, and the old one can no longer
        // be found through the registry.
        synchronized (sessions) {
            sessions.put(sessionId, session);
        }
        return session;
    }

    public static SignalState getSession(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(sessionId);
        }
    }

    public static SignalState getSessionById(String sessionId) {
        return getSession(sessionId);
    }

    /** The session named by the shared call arguments (key com.x2one.flow.AV_SESSION_ID). */
    public static SignalState getSessionFromArguments(Bundle arguments) {
        return arguments == null ? null : getSession(arguments.getString("com.x2one.flow.AV_SESSION_ID"));
    }

    /**
     * A live session gives a fresh snapshot on each call, so its duration keeps growing. A
     * released one gives the snapshot stored at release, with the duration frozen at that moment.
     * An unknown id gives null.
     */
    public static ZangiAVSessionUI getSessionUI(String sessionId) {
        SignalState session = getSession(sessionId);
        if (session != null) {
            return new ZangiAVSessionUI(session);
        }
        // releasedSessions is guarded by the same lock as sessions.
        synchronized (sessions) {
            return releasedSessions.get(sessionId);
        }
    }

    /** The most recent session that has not ended. */
    public static SignalState getActiveSession() {
        synchronized (sessions) {
            SignalState active = null;
            // Every entry is scanned and the last one not TERMINATED wins. With A TERMINATED, B
            // INCALL and C RINGING in that order, C is returned. When all are TERMINATED, the
            // result is null.
            for (SignalState s : sessions.values()) {
                if (s.state != SignalTypes.ContactLabelType.TERMINATED) {
                    active = s;
                }
            }
            return active;
        }
    }

    public static List<SignalState> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    /**
     * Counts every registered session, ended or not, while hasActiveCall ignores TERMINATED ones.
     */
    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    public static boolean hasActiveCall() {
        return getActiveSession() != null;
    }

    public static boolean isActive() {
        return hasActiveCall();
    }

    public static boolean isBusy() {
        return hasActiveCall();
    }

    /**
     * Only the newest unended session is checked, so an older accepted call behind a newer ringing
     * one gives false.
     */
    public static boolean isCallActive() {
        SignalState s = getActiveSession();
        return s != null && s.accepted;
    }

    /** True while the engine is signed in to the server. */
    public static boolean isConnected() {
        return ZangiWrapper.isRegistered();
    }

    public static boolean isBackgroundMode() {
        return ZangiApplication.isAppInBackground();
    }

    public static void releaseSession(SignalState session) {
        if (session == null) {
            return;
        }
        // Only the first release stores a snapshot; a second release finds nothing to remove and
        // keeps the first one.
        synchronized (sessions) {
            if (sessions.remove(session.sessionId) != null) {
                releasedSessions.put(session.sessionId, new ZangiAVSessionUI(session));
            }
        }
        // The engine hang-up runs outside the lock, and only while the engine still reports the
        // call, so releasing a call the engine already ended sends nothing.
        if (ZangiWrapper.isCallActive(session.sessionId)) {
            ZangiWrapper.hangUp(session.sessionId);
        }
        // This runs last, so observers reacting to TERMINATED find the session gone from the
        // registry and its snapshot in releasedSessions. On a repeat release the state is
        // unchanged and no observer is told.
        session.setState(SignalTypes.ContactLabelType.TERMINATED);
    }

    // ---- engine events

    /** Moves the session on after the app has handled an engine event for it. */
    public void onEvent(SignalEvent event) {
        switch (event) {
            case OUTGOING:
            case INPROGRESS:
                // Ringback starts only on the first OUTGOING or INPROGRESS event; later ones leave
                // it alone, so a CONNECTED that stopped it is not undone.
                if (!outgoingStarted) {
                    outgoingStarted = true;
                    ringBackPlaying = true;
                }
                break;
            case RESULT_CALL:
                callResult = true;
                break;
            case RINGING:
                setState(SignalTypes.ContactLabelType.RINGING);
                break;
            // CONNECTED is the only event that marks the call accepted and starts the duration
            // clock.
            case CONNECTED:
                accepted = true;
                ringBackPlaying = false;
                connectedTime = System.currentTimeMillis();
                setState(SignalTypes.ContactLabelType.INCALL);
                break;
            case AUDIO:
                audio = true;
                break;
            case LOCAL_HOLD_OK:
                localHeld = true;
                break;
            case LOCAL_RESUME_OK:
                localHeld = false;
                break;
            case REMOTE_HOLD:
                remoteHeld = true;
                break;
            case REMOTE_RESUME:
                remoteHeld = false;
                break;
            // Any other event counts only when isCallEnd() is true. It stops ringback and ends the
            // session, but the session stays registered until releaseSession.
            default:
                if (event.isCallEnd()) {
                    ringBackPlaying = false;
                    setState(SignalTypes.ContactLabelType.TERMINATED);
                }
                break;
        }
    }

    /**
     * Observers are told only of a real change; setting the current state again does nothing.
     * setChanged must come first, because Observable.notifyObservers does nothing without it.
     */
    private void setState(SignalTypes.ContactLabelType newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        setChanged();
        notifyObservers(this);
    }

    // ---- the call's actions

    /** Sends the call to the engine. */
    public void startCall(int stateType, Object avatar) {
        // Clears the fake-call mark that startFakeCall may have set; the call is video when
        // localVideoEnabled is true, which the constructor takes from its video flag.
        fakeCall = false;
        callScreenVisible = true;
        ZangiWrapper.makeCall(sessionId, remoteNumber, localVideoEnabled);
    }

    /** Keeps the call screen up while the engine is not signed in yet; nothing is sent. */
    public void startFakeCall() {
        fakeCall = true;
        callScreenVisible = true;
    }

    /**
     * Unlike hangUp on a fake call, this also takes the session out of the registry.
     */
    public void terminateFakeCall() {
        fakeCall = false;
        releaseSession(this);
    }

    public void answer() {
        ZangiWrapper.answerCall(sessionId);
    }

    public void hangUp() {
        // A fake call never reached the engine, so it only moves to TERMINATED and stays
        // registered.
        if (fakeCall) {
            fakeCall = false;
            setState(SignalTypes.ContactLabelType.TERMINATED);
            return;
        }
        ZangiWrapper.hangUp(sessionId);
    }

    public void hold(boolean hold) {
        ZangiWrapper.hold(sessionId, hold);
    }

    public void onCallResult() {
        callResult = true;
    }

    /** No call result came in time: the call ends as timed out. */
    public void onCallResultTimeout() {
        // callResult is set by onCallResult or by a RESULT_CALL event, and after either one this
        // timeout does nothing.
        if (!callResult) {
            ZangiWrapper.endCall(sessionId, SignalEvent.REQUEST_TIME_OUT);
        }
    }

    /** No audio arrived in time: the call ends without audio. */
    public void onNoAudio() {
        // audio is set only by the AUDIO event.
        if (!audio) {
            ZangiWrapper.endCall(sessionId, SignalEvent.NO_AUDIO);
        }
    }

    public void setSpeakerOn(boolean on) {
        AudioManager audioManager = (AudioManager) ZangiApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public void setCallScreenVisible(boolean visible) {
        callScreenVisible = visible;
    }

    public void setEndToneMuted(boolean muted) {
        endToneMuted = muted;
    }

    // ---- what the screens read

    public SignalTypes.ContactLabelType getState() {
        return state;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getRemoteUserNumber() {
        return remoteNumber;
    }

    public String getCallNumber() {
        return remoteNumber;
    }

    public String getCalleeNumber() {
        return remoteNumber;
    }

    /** What the outgoing-call screen shows about the call: the number called. */
    public String getCallInfo() {
        return remoteNumber;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Gives 0 until CONNECTED, then the time since: connected at 10,000 ms with now at 75,000 ms
     * gives 65,000 ms.
     */
    public long getCallDuration() {
        return connectedTime == 0 ? 0 : System.currentTimeMillis() - connectedTime;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutgoing() {
        return !incoming;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean hasAudio() {
        return audio;
    }

    public boolean isFakeCall() {
        return fakeCall;
    }

    public boolean isOutgoingStarted() {
        return outgoingStarted;
    }

    public boolean isRingBackPlaying() {
        return ringBackPlaying;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public boolean isEndToneMuted() {
        return endToneMuted;
    }

    public boolean isCallScreenVisible() {
        return callScreenVisible;
    }

    public boolean isLocalVideoEnabled() {
        return localVideoEnabled;
    }

    @Override
    public String toString() {
        return "SignalState{" + sessionId + ", " + remoteNumber + ", " + state + "}";
    }
}
