// Stands in for the native call/messaging engine (libzangicore and its JNI wrapper ZangiWrapper): start/stop, registration once an identity is saved, message acknowledgements, call sessions moving through their states (a video call's with the other side's video), and server URLs by type.
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.SignalEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A plain stand-in for the native engine. It keeps its state in memory and reports back to the app
 * through {@link EngineCallback} on the main looper, as the native engine reports through JNI.
 *
 * URLs: {@code getUrlByType(ServerMethod.BASE_LINK.ordinal())} returns the value of the Java system
 * property named by {@link #BASE_LINK_SETTING} ("flow.api.base.url"), the address of the loopback
 * HTTP replacement; when the property is unset it returns {@link #DEFAULT_BASE_LINK}. Other API
 * methods are paths under that base; SERVER, PREFIX and ENGINE_VERSION are plain values.
 */
public final class ZangiWrapper {

    /** The setting (a Java system property) that points BASE_LINK at the loopback HTTP replacement. */
    public static final String BASE_LINK_SETTING = "flow.api.base.url";
    public static final String DEFAULT_BASE_LINK = "http://127.0.0.1:8480/";
    static final String SERVER_HOST = "127.0.0.1";
    static final String PREFIX = "flow";
    static final String ENGINE_VERSION = "1.0.0";

    /** Delays (ms) of a call's steps after it is sent. */
    static final long RESULT_DELAY = 100, RINGING_DELAY = 1000, CONNECT_DELAY = 3000, AUDIO_DELAY = 3100, ACK_DELAY = 100;

    /** What the engine reports back to the app. */
    public interface EngineCallback {
        void onRegistrationEvent(RegistrationEventType type);

        void onMessageAcknowledged(String msgId, String to);

        void onMessageReceived(String msgId, String from, String to, String body, boolean group, long time);

        void onIncomingCall(String sessionId, String from, boolean video);

        void onCallEvent(String sessionId, SignalEvent event, String extra);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<String[]> pendingMessages = new ArrayList<>();
    private static final List<String> activeCalls = new ArrayList<>();
    /** Incoming video calls not answered yet. */
    private static final List<String> videoCalls = new ArrayList<>();
    private static volatile EngineCallback callback;
    private static WeakReference<StatisticListener> statisticListener = new WeakReference<>(null);
    private static boolean started;
    private static boolean registered;
    private static int registrations;

    private ZangiWrapper() {
    }

    /** The native engine reads its files from appDataPath; this stand-in keeps its state in memory. */
    public static synchronized void init(String appDataPath, Object options) {
    }

    public static void setCallback(EngineCallback engineCallback) {
        callback = engineCallback;
    }

    public static String getUrlByType(int type) {
        ServerMethod method = ServerMethod.values()[type];
        switch (method) {
            case SERVER:
                return SERVER_HOST;
            case PREFIX:
                return PREFIX;
            case ENGINE_VERSION:
                return ENGINE_VERSION;
            case BASE_LINK:
                return baseLink();
            default:
                return baseLink() + method.name().toLowerCase(Locale.US);
        }
    }

    private static String baseLink() {
        String base = System.getProperty(BASE_LINK_SETTING, DEFAULT_BASE_LINK);
        return base.endsWith("/") ? base : base + "/";
    }

    public static void setStatisticListener(WeakReference<StatisticListener> listener) {
        statisticListener = listener == null ? new WeakReference<StatisticListener>(null) : listener;
    }

    /** The native engine re-registers on a network change; this stand-in has no network of its own. */
    public static synchronized void onNetChange(Object state) {
    }

    public static synchronized boolean start() {
        started = true;
        return true;
    }

    public static synchronized boolean stop() {
        if (registered) {
            unregister();
        }
        started = false;
        return true;
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized boolean isRegistered() {
        return registered;
    }

    /** Signs in with a saved identity: REGISTRATION_INPROGRESS, then REGISTRATION_OK (NOK without a user). */
    public static synchronized void register(String user, String password) {
        post(() -> report(RegistrationEventType.REGISTRATION_INPROGRESS), 0);
        if (!started || user == null || user.isEmpty() || password == null) {
            post(() -> report(RegistrationEventType.REGISTRATION_NOK), ACK_DELAY);
            return;
        }
        post(() -> {
            synchronized (ZangiWrapper.class) {
                registered = true;
                registrations++;
            }
            report(RegistrationEventType.REGISTRATION_OK);
            StatisticListener listener = statisticListener.get();
            if (listener != null) {
                listener.updateBCStatistic(registrations, 1, 1);
            }
            flushMessages();
        }, ACK_DELAY);
    }

    public static synchronized void unregister() {
        registered = false;
        post(() -> report(RegistrationEventType.UNREGISTRATION_OK), 0);
    }

    private static void report(RegistrationEventType type) {
        EngineCallback c = callback;
        if (c != null) {
            c.onRegistrationEvent(type);
        }
    }

    /** Queues a message; once registered every queued message is acknowledged (delivered). */
    public static void sendMessage(String msgId, String to, String body, boolean group) {
        synchronized (ZangiWrapper.class) {
            pendingMessages.add(new String[]{msgId, to, body});
            if (!registered) {
                return;
            }
        }
        post(ZangiWrapper::flushMessages, ACK_DELAY);
    }

    private static void flushMessages() {
        List<String[]> sent = new ArrayList<>();
        synchronized (ZangiWrapper.class) {
            if (!registered) {
                return;
            }
            sent.addAll(pendingMessages);
            pendingMessages.clear();
        }
        EngineCallback c = callback;
        for (String[] m : sent) {
            if (c != null) {
                c.onMessageAcknowledged(m[0], m[1]);
            }
        }
    }

    /** A message arriving from the network (the peer side of this stand-in). */
    public static String receiveMessage(String from, String to, String body, boolean group) {
        final String msgId = "msgId" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 4);
        final long time = System.currentTimeMillis();
        post(() -> {
            EngineCallback c = callback;
            if (c != null) {
                c.onMessageReceived(msgId, from, to, body, group, time);
            }
        }, 0);
        return msgId;
    }

    /** Sends a call: OUTGOING, the call result, RINGING, then CONNECTED and AUDIO while not hung up; a video call then gets the other side's video (MEDIA_UPDATED "true"). */
    public static synchronized boolean makeCall(String sessionId, String number, boolean video) {
        if (!registered || number == null || number.isEmpty()) {
            callEvent(sessionId, SignalEvent.NOT_FOUND, number, 0);
            return false;
        }
        activeCalls.add(sessionId);
        callEvent(sessionId, SignalEvent.OUTGOING, number, 0);
        callEvent(sessionId, SignalEvent.RESULT_CALL, number, RESULT_DELAY);
        callEvent(sessionId, SignalEvent.RINGING, number, RINGING_DELAY);
        callEvent(sessionId, SignalEvent.CONNECTED, number, CONNECT_DELAY);
        callEvent(sessionId, SignalEvent.AUDIO, number, AUDIO_DELAY);
        if (video) {
            callEvent(sessionId, SignalEvent.MEDIA_UPDATED, "true", AUDIO_DELAY + ACK_DELAY);
        }
        return true;
    }

    /** A call arriving from the network; returns its session id. A video call, once answered, gets the other side's video. */
    public static synchronized String incomingCall(String from, boolean video) {
        final String sessionId = UUID.randomUUID().toString();
        activeCalls.add(sessionId);
        if (video) {
            videoCalls.add(sessionId);
        }
        post(() -> {
            EngineCallback c = callback;
            if (c != null) {
                c.onIncomingCall(sessionId, from, video);
            }
        }, 0);
        return sessionId;
    }

    public static synchronized void answerCall(String sessionId) {
        if (activeCalls.contains(sessionId)) {
            callEvent(sessionId, SignalEvent.CONNECTED, null, 0);
            callEvent(sessionId, SignalEvent.AUDIO, null, ACK_DELAY);
            if (videoCalls.remove(sessionId)) {
                callEvent(sessionId, SignalEvent.MEDIA_UPDATED, "true", 2 * ACK_DELAY);
            }
        }
    }

    /** Ends a call with the given event (TERMINATED for a hang-up). */
    public static synchronized void endCall(String sessionId, SignalEvent reason) {
        videoCalls.remove(sessionId);
        if (activeCalls.remove(sessionId)) {
            callEvent(sessionId, reason, null, 0);
        }
    }

    public static synchronized void hangUp(String sessionId) {
        endCall(sessionId, SignalEvent.TERMINATED);
    }

    public static synchronized void hold(String sessionId, boolean hold) {
        if (activeCalls.contains(sessionId)) {
            callEvent(sessionId, hold ? SignalEvent.LOCAL_HOLD_OK : SignalEvent.LOCAL_RESUME_OK, null, 0);
        }
    }

    public static synchronized boolean isCallActive(String sessionId) {
        return activeCalls.contains(sessionId);
    }

    private static void callEvent(String sessionId, SignalEvent event, String extra, long delay) {
        post(() -> {
            boolean live;
            synchronized (ZangiWrapper.class) {
                live = activeCalls.contains(sessionId) || event == SignalEvent.TERMINATED
                        || event == SignalEvent.NOT_FOUND || event == SignalEvent.NO_AUDIO
                        || event == SignalEvent.REQUEST_TIME_OUT || event == SignalEvent.BUSY;
            }
            EngineCallback c = callback;
            if (live && c != null) {
                c.onCallEvent(sessionId, event, extra);
            }
        }, delay);
    }

    private static void post(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }
}
