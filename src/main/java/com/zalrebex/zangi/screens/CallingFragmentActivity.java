/*
 * Shows the call screens and swaps one fragment at a time into the main layout as a call goes
 * through incoming, outgoing, in-call, video and end states. The first screen comes from the
 * callScreenAction value in MainZangiActivity's shared arguments. Later changes come from UI
 * events on the event bus whose session id matches the id stored in those same arguments. An
 * outgoing call is sent at once when registration is up. Otherwise it runs as a placeholder (fake)
 * call until REGISTRATION_OK arrives, with one-shot timers that show status or close the call. The
 * close timers end in closeCall, which cancels every timer, releases the session and finishes the
 * activity.
 */
package com.zalrebex.zangi.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AvatarDefaults;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.NamedTimer;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.events.CallEventReason;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.wrapper.StatisticListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.launcher.ActivityLauncher;
import com.zalrebex.zangi.screens.phone.AnsweringCallFragment;
import com.zalrebex.zangi.screens.phone.BusyCallFragment;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.phone.ErrorCallFragment;
import com.zalrebex.zangi.screens.phone.InCallFragment;
import com.zalrebex.zangi.screens.phone.IncomingCallFragment;
import com.zalrebex.zangi.screens.phone.OutgoingCallFragment;
import com.zalrebex.zangi.screens.phone.interfaces.CallUIProcessor;
import com.zalrebex.zangi.screens.phone.interfaces.ChatScreenListener;
import com.zalrebex.zangi.screens.phone.interfaces.InCallListener;
import com.zalrebex.zangi.screens.phone.interfaces.VideoCallProcessor;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.x2one.flow.R;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

public class CallingFragmentActivity extends AppModeNotifierActivity implements StatisticListener, InCallListener, ChatScreenListener, VideoCallProcessor {
    private static String TAG = CallingFragmentActivity.class.getCanonicalName();

    /**
     * Delays passed to NamedTimer.schedule. After CONNECTED with no audio yet, the no-audio check
     * runs after 12000 + 1500 = 13500. After sendCall, the call-result task fires at 7000 and arms
     * the message timer for another 5000. So onCallResultTimeout runs about 12000 after the call
     * was sent, unless RESULT_CALL or BUSY cancels both timers first.
     */
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;
    public static final long AUDIO_WAITING_TIMEOUT = 12000;
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5000;
    /**
     * Static launch intent. onCreate uses it in place of a launch intent that carries no session
     * id, and the BECOME_BACKGROUND handler restarts the screen with it when it is set.
     */
    public static Intent intent = null;

    /**
     * Values of AppConstants.callScreenAction in MainZangiActivity's arguments.
     * prepareNewCallState picks the first fragment from them, and the video and in-call runnables
     * rewrite them when the screen switches. A missing value reads as 0, which is STATE_INCOMING.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;
    boolean m_calledLooperAlready = false;
    /**
     * Set to true when a video media update is processed or the in-call runnable takes the video
     * path. Reset to false in closeActivity and onDestroy. Being static, it is shared across
     * instances rather than tied to one activity.
     */
    public static boolean chatScreenButtonsState = false;
    private BroadcastReceiver profileBroadcastReceiver;
    private BroadcastReceiver closeConnectingReciver;
    /**
     * The installed fragment is kept under three interfaces. currentUIProccessor receives every
     * matching UI event after the event switch. currentFragment is type-checked to route
     * connection-status and avatar updates. currentVideoCallProcessor is only ever set to a
     * CallState, and processVideoCall clears it when it drops back to InCallFragment. Each screen
     * change assigns the first two together.
     */
    protected CallUIProcessor currentUIProccessor = null;
    protected BaseScreenFragment currentFragment = null;
    protected VideoCallProcessor currentVideoCallProcessor = null;

    /**
     * Delays for tasks that run closeCall. SUICIDE_TIME is used for TERMINATED, TERMWAIT, NO_AUDIO
     * and a request time-out that should close. SUICIDE_LONG_TIME is used for CLOSE_CALL_RESULT.
     * SUICIDE_NOT_CONNECTED_TIME is used for the lost-registration timer armed in
     * actionRegistrationEvent.
     */
    public static final int SUICIDE_TIME = 100;
    public static final int SUICIDE_LONG_TIME = 500;
    public static final int SUICIDE_NOT_CONNECTED_TIME = 25000;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted through
     * these handlers run on the main looper, where fragment transactions belong.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();

    /**
     * A weak reference, so the static lookup does not keep a destroyed activity alive. onCreate
     * sets it and onDestroy clears it, and the setup task posted in onCreate compares against it
     * to tell whether the activity is still alive.
     */
    private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<>(null);

    private String callNumber = null;
    /**
     * Each timer is a NamedTimer paired with the TimerTask it runs. To stop one, the task and
     * timer are cancelled, the timer is purged, and both fields are nulled. closeCall does this
     * for all seven pairs. Only the call-result message timer sits in an AtomicReference, which
     * the call-result task creates anew each time it fires.
     */
    private TimerTask mTimerTaskSuicide = null;
    private NamedTimer mTimerSuicide;
    private NamedTimer mTimerSuicideNotCon = null;
    private TimerTask mTimerTaskSuicideNotCon = null;
    private boolean openChat = false;
    private TimerTask messageTimeTask = null;
    private NamedTimer messageTimer;
    private NamedTimer mRegistrationTimer;
    private TimerTask mRegistrationTimerTask = null;
    private TimerTask audioTimerTask = null;
    private NamedTimer audioTimer;

    private NamedTimer callResultTimer;
    private TimerTask callResultTimerTask = null;
    private AtomicReference<NamedTimer> callResultMessageTimer;
    private TimerTask callResultMessageTimerTask = null;
    private static final long REGISTRATION_WAITING_TIMEOUT = 12000;

    /**
     * Session named by the launch intent's session id, looked up in createCallIfBundleExist.
     * sendCall starts the call on it, REGISTRATION_OK resends when it is still fake, and
     * RESULT_CALL notifies it.
     */
    private SignalState mAVSession;
    private BroadcastReceiver mScreenOffReceiver;
    /**
     * Filled by terminateSession, and set to -1 when no session UI was ever received.
     * closeActivity reads it for the rate prompt, and closeCall runs terminateSession first so the
     * value is current by then.
     */
    private long callDuration = 0;
    private int currentState = -1;

    /**
     * Session UI carried by the latest UI event that had one. terminateSession takes the session
     * id and call duration from it.
     */
    private ZangiAVSessionUI mAVSessionUI;

    /**
     * Read from the engine in onCreate. When true, closeActivity moves the task to the back before
     * finishing, unless a chat is being opened.
     */
    private boolean mStartedFromBackground;
    public boolean userIntaracted = false;
    /**
     * Copied from AppConstants when the activity is constructed. isVideoCallEnable gates the
     * STATE_VIDEOCALL screen, and isRateShareInvite gates the rate prompt in closeActivity.
     */
    public final boolean isVideoCallEnable = AppConstants.VIDEO_CALL_ENABLED;
    private boolean isRateShareInvite = AppConstants.RATE_SHARE_INVITE_ENABLED;

    private void setAVSessionUI(ZangiAVSessionUI sessionUI) {
        this.mAVSessionUI = sessionUI;
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return this.mAVSessionUI;
    }


    /**
     * Returns null before onCreate has run, after onDestroy, or once the activity has been
     * collected.
     */
    public static synchronized CallingFragmentActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(CallingFragmentActivity ca) {
        thisWeak = new WeakReference<>(ca);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For the home button, a visible conversation fragment first gets the chance to close its
        // media browser. The item is consumed only when that call returns true; otherwise default
        // handling runs.
        if (item.getItemId() == android.R.id.home) {
            if (ConversationManager.INSTANCE.getConversationFragmentRef()!=null) {
                ConversationFragment fragment=ConversationManager.INSTANCE.getConversationFragmentRef().get();
                if (fragment!=null && fragment.isVisible())
                if (fragment.hideMediaBrowserIfShown(this)) {
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {
            // On back, a visible conversation fragment whose view is on screen closes its media
            // browser. The key is consumed whether or not a browser was open.
            case KeyEvent.KEYCODE_BACK:
                if (ConversationManager.INSTANCE.getConversationFragmentRef()!=null) {
                    ConversationFragment fragment=ConversationManager.INSTANCE.getConversationFragmentRef().get();
                    if (fragment!=null && fragment.isVisible()) {
                        final View view = fragment.getView();
                        if (view != null )
                            if (view.getGlobalVisibleRect(new Rect())) {
                                fragment.hideMediaBrowserIfShown(this);
                                return true;
                            }
                    }
                }
                // There is no break here, so an unconsumed back press first goes to the superclass
                // (its result is discarded) and then also stops the ringtone. For back and both
                // volume keys, the return value reports only whether ringing was stopped.
                super.processKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                processed = stopRingTone();
        }
        return processed;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A static intent, when set, replaces a launch intent that names no call session (the
        // session id of a new call is read from the launch intent by createCallIfBundleExist).
        if(intent!=null && getIntent().getStringExtra("com.x2one.flow.AV_SESSION_ID")==null){
            setIntent(intent);
        }
        // The title feature is requested before any content is set, as the framework requires. The
        // flags let the call screen show over the lock screen, dismiss the keyguard, keep and turn
        // the screen on, and ignore cheek presses.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in_call, R.anim.fade_out_short);
        // Registered as the current instance before anything is posted or subscribed, so the
        // posted setup below finds it.
        setInstance(this);
        Logger.d(TAG, "PING-PONG onCreate");
        // Passed as a weak reference so the wrapper does not hold the activity. Broadcast
        // statistics arrive in updateBCStatistic.
        ZangiWrapper.setStatisticListener(new WeakReference<>(this));

        // Takes the active session's number with every '+' removed, so "+100200300" becomes
        // "100200300". closeCall reloads that profile when the call ends.
        if(SignalState.getActiveSession()!=null) {
            callNumber = SignalState.getActiveSession().getCallNumber();
            if (callNumber != null && callNumber.contains("+")) {
                callNumber = callNumber.replace("+", "");
            }
        }
        setContentView(R.layout.base_fragment_activity);
        // From API 21 the window draws under transparent status and navigation bars. On API 19 and
        // 20 it uses translucent bars with the same full-screen layout flags. Older versions keep
        // the default bars.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null)
                shadow.setVisibility(View.GONE);
        }

        findViewById(R.id.layout_top).setVisibility(View.GONE);
        // prepareNewCallState installs the first fragment before the UI event subscription is
        // made, so the first event already has a currentUIProccessor to hand to.
        mStartedFromBackground = getEngine().wasStartedFromBackground();
        prepareNewCallState();
        registerSignalingEvent();

        CallingFragmentActivity activity=this;
        // Call setup is posted to the main thread, where call events and onDestroy also run, and is
        // skipped once this activity is destroyed. The intent is read when the task runs, which is
        // after the activity has been created.
        ZangiApplication.getMainHandler().post(() -> {
            if (getInstance() == activity) createCallIfBundleExist(activity.getIntent());
        });

        // The screen-off receiver is registered below and stays registered until onDestroy. The
        // "close connecting" receiver is registered and unregistered with resume and pause.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.d(TAG, "mScreenOffReceiver");
                    if (intent != null) {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                            stopRingTone();
                        }
                    }
                }
            };
        }

        if (closeConnectingReciver == null) {
            closeConnectingReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any "close connecting" broadcast marks the current screen as connected,
                    // whatever the intent holds.
                    connectionStatusChanged(true, true, true);
                }
            };
        }


        // Request code 1001. The callback ignores both the granted and the denied lists, so the
        // outcome does not change the call screen.
        PermissionHelper.requestPermissions(this, 1001, true,(granted,denied)-> {

        });

        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        initProfileReceiver();
        // brings the incoming call screen back while it is still ringing
        EventCenter.EventBus.subscribe(this, EventCenter.EventName.BECOME_BACKGROUND, e->{
            if (SignalState.getActiveSession()!=null && SignalState.getActiveSession().isIncoming())
            if (ZangiEngine.getInstance().getMediaService().isRinging()) {
               // Relaunches with the static intent when it is set, otherwise with this activity's
               // own intent.
               startActivity(intent != null ? intent : getIntent());
            }
            return Unit.INSTANCE;
        });

    }

    private void registerSignalingEvent() {
        Logger.d(TAG, "PING-PONG onCreate registerSignalingEvent");

        CallingFragmentActivity activity=this;

        // Events are dropped, with only a log line, when they carry no args, no session id, no
        // session UI, or a session id different from the one in MainZangiActivity's arguments.
        // Otherwise the switch may replace the screen, arm or cancel timers, and then forward the
        // args to currentUIProccessor.
        EventCenter.EventBus.subscribe(this,EventCenter.EventName.ACTION_UI_EVENT,s->{

            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive");
            ZangiUIEventArgs args = (ZangiUIEventArgs) ((Intent) s).getParcelableExtra(ZangiUIEventArgs.INTENT_EXTRA_KEY);
            Logger.e(TAG, "event args");
            if (args == null) {
                Logger.e(TAG, "Invalid event args");
                return Unit.INSTANCE;
            }

            String sessionId = args.getSessionId();
            if (sessionId != null) {
                ZangiAVSessionUI sessionUI = args.getSessionUI();

                if(sessionUI == null)   {
                    Logger.d(TAG,"PING-PONG OnRtmpEvent onReceive sessionUI is null");
                    return Unit.INSTANCE;
                }
                // Kept for terminateSession, which later reads the session id and call duration
                // from it.
                activity.setAVSessionUI(sessionUI);
                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive sessionId="+sessionId);
                String currentSessionId = MainZangiActivity.getArguments().getString("com.x2one.flow.AV_SESSION_ID");
                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId="+currentSessionId);


                if (currentSessionId != null && currentSessionId.equals(sessionId)) {
                    Logger.d(TAG, "EventType = " + args.getEventType());
                    switch (args.getEventType()) {
                        case INCOMING:

                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");


                            // Reuses an existing "INCOMING" back-stack entry when there is one.
                            // popBackStackImmediate throws IllegalStateException once state has
                            // been saved; the catch leaves popped false, so the tag lookup
                            // decides. A new fragment is made only when both the pop and the
                            // lookup fail, so a popped entry leaves currentUIProccessor as it was.
                            boolean popped = false;

                            try {
                                popped = getSupportFragmentManager().popBackStackImmediate("INCOMING", 0);
                            } catch (IllegalStateException e) {
                                Logger.e(TAG,e.getMessage());
                            }

                            if (!popped && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                                IncomingCallFragment fragment = new IncomingCallFragment();
                                currentUIProccessor = fragment;
                                currentFragment = fragment;


                                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment, "INCOMING").commitAllowingStateLoss();
                                getSupportFragmentManager().executePendingTransactions();
                            }
                            ActivityLauncher.setActive(false);

                            getUserProfileIfnotContact(sessionUI.getNumber());

                            break;
                        case CONNECTED:
                            // With no audio yet, arms the no-audio check for 13500. An AUDIO event
                            // cancels it first. The in-call screen is posted with false, so the
                            // speaker is not touched.
                            if (!sessionUI.isAudioStarted()) {
                                activity.audioTimer = new NamedTimer("Audio Timer");
                                activity.audioTimerTask = activity.getAudioTimerTask();
                                activity.audioTimer.schedule(audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                            }
                            processInCall(false);
                            break;
                        case FAILED:
                            // The busy screen appears only when the session UI asks for it.
                            // Otherwise the screen stays as it is, but the event is still
                            // forwarded below.
                            if (sessionUI.shouldShowFailure()) {
                                BusyCallFragment fragment = new BusyCallFragment();
                                fragment.setSessionUI(sessionUI);
                                currentUIProccessor = fragment;
                                currentFragment = fragment;

                                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                                getSupportFragmentManager().executePendingTransactions();
                            }
                            break;
                        case AUDIO:
                             if (activity.audioTimer != null) {
                                activity.audioTimer.cancel();
                                activity.audioTimer.purge();
                                activity.audioTimer = null;
                                activity.audioTimerTask.cancel();
                                activity.audioTimerTask = null;
                            }
                            break;
                        case RESULT_CALL:
                            Logger.d(TAG, "RESULT_CALL");
                             // A call result stops both call-result timers, so neither the "not
                             // connected" status nor onCallResultTimeout fires. The screen is then
                             // marked connected and the session is told.
                             if (activity.callResultTimer != null) {
                                activity.callResultTimer.cancel();
                                activity.callResultTimer.purge();
                                activity.callResultTimer = null;
                                activity.callResultTimerTask.cancel();
                                activity.callResultTimerTask = null;
                            }
                            if (activity.callResultMessageTimer != null && activity.callResultMessageTimer.get() != null) {
                                activity.callResultMessageTimer.get().cancel();
                                activity.callResultMessageTimer.get().purge();
                                activity.callResultMessageTimer = null;
                                activity.callResultMessageTimerTask.cancel();
                                activity.callResultMessageTimerTask = null;
                            }
                            connectionStatusChanged(true, true, true);
                            if (activity.mAVSession != null) {
                                activity.mAVSession.onCallResult();
                            }

                            break;
                        case MEDIA_UPDATED:
                            if (AppConstants.VIDEO_CALL_ENABLED) {
                                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                                String phrase = args.getPhrase();
                                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + phrase);

                                processVideoCall(phrase);
                            }
                            break;

                        case CLOSE_CALL_RESULT:
                            Logger.d(TAG, "!!!!!Terminated call");
                            // Closes after SUICIDE_LONG_TIME rather than SUICIDE_TIME, so the
                            // result screen stays up a little longer before closeCall runs.
                            activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                            activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                            activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_LONG_TIME);

                            break;
                        case CLOSE_ANSWERING_OUTGOING:
                            // Outgoing and incoming answering closes both install a fresh
                            // AnsweringCallFragment bound to the same session UI.
                            AnsweringCallFragment fragment = new AnsweringCallFragment();
                            fragment.setSessionUI(sessionUI);
                            currentUIProccessor = fragment;
                            currentFragment = fragment;
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            break;
                        case CLOSE_ANSWERING_INCOMING:
                            Logger.d(TAG, "!!!!!Terminated call");
                            AnsweringCallFragment incomingFragment = new AnsweringCallFragment();

                            incomingFragment.setSessionUI(sessionUI);
                            currentUIProccessor = incomingFragment;
                            currentFragment = incomingFragment;
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingFragment).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            break;

                        case NOT_FOUND:
                            ErrorCallFragment fragment2 = new ErrorCallFragment();
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                            fragment2.setSessionUI(sessionUI);
                            // Only this error screen is given a reason; the UNAVAILABLE, OTHER,
                            // SERVER_FAILURE and fall-through time-out cases show
                            // ErrorCallFragment without one.
                            fragment2.setReason(CallEventReason.NOT_FOUND);
                            currentUIProccessor = fragment2;
                            currentFragment = fragment2;
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment2).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            break;
                        case BUSY:
                            BusyCallFragment busyCallFragment = new BusyCallFragment();
                            Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive BUSY sessionId=" + sessionId);
                            busyCallFragment.setSessionUI(sessionUI);
                            currentUIProccessor = busyCallFragment;
                            currentFragment = busyCallFragment;

                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, busyCallFragment).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            // Like RESULT_CALL, a busy answer stops both call-result timers, so
                            // the timeout path does not run behind the busy screen.
                            if (activity.callResultTimer != null) {
                                activity.callResultTimer.cancel();
                                activity.callResultTimer.purge();
                                activity.callResultTimer = null;
                                activity.callResultTimerTask.cancel();
                                activity.callResultTimerTask = null;
                            }
                           if (activity.callResultMessageTimer != null && activity.callResultMessageTimer.get() != null) {
                                activity.callResultMessageTimer.get().cancel();
                                activity.callResultMessageTimer.get().purge();
                                activity.callResultMessageTimer = null;
                                activity.callResultMessageTimerTask.cancel();
                                activity.callResultMessageTimerTask = null;
                            }
                            break;
                        case INCOMPLETEADDRESS:
                            BusyCallFragment busyCallFragment2 = new BusyCallFragment();
                            busyCallFragment2.setSessionUI(sessionUI);
                            currentUIProccessor = busyCallFragment2;
                            currentFragment = busyCallFragment2;
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, busyCallFragment2).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            break;
                        case REQUEST_TIME_OUT:
                            // If shouldCloseOnTimeout is true, the call closes after SUICIDE_TIME.
                            // If it is false, the case falls into the error screen shown for
                            // UNAVAILABLE.
                            if (sessionUI.shouldCloseOnTimeout()) {
                                activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                                activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                                activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                                break;
                            }
                            // otherwise falls through to the error screen
                        case UNAVAILABLE:
                        case OTHER:
                        case SERVER_FAILURE:
                            ErrorCallFragment fragment3 = new ErrorCallFragment();
                            fragment3.setSessionUI(sessionUI);
                            currentUIProccessor = fragment3;
                            currentFragment = fragment3;
                            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment3).commitAllowingStateLoss();
                            getSupportFragmentManager().executePendingTransactions();
                            break;
                        case POOR_CONNECTION:
                            // Forwards the phrase only to a current video processor. Audio-only
                            // screens receive it only through the general forward below.
                            if (AppConstants.VIDEO_CALL_ENABLED) {
                                String phrase = args.getPhrase();
                                processVideoCallConnection(phrase);
                                Logger.d(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + phrase);
                            }
                            break;
                        case NO_AUDIO:
                            Logger.d(TAG, "!!!!!Terminated call");
                            activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                            activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                            activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                            break;
                        case TERMWAIT:
                        case TERMINATED:
                            Logger.d(TAG, "!!!!!Terminated call");
                            activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                            activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                            activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                            // Besides scheduling the close, tells the home screen to hide its
                            // return-to-call control.
                            if (HomeActivity.getInstance() != null) {
                                HomeActivity.getInstance().hideReturnToCall();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every matching event reaches the processor here. For cases that install a
                    // fragment, that is the new fragment; for the others, it is whichever screen
                    // was already current.
                    if (currentUIProccessor != null) {
                        Logger.e(TAG, "currentInviteProcessor processInviteEvent(args) called");
                        currentUIProccessor.processInviteEvent(args);
                        return Unit.INSTANCE;

                    }

                    return Unit.INSTANCE;
                }
                else {
                    Logger.d(TAG,"PING-PONG OnRtmpEvent onReceive NOT EQUALS");
                    return Unit.INSTANCE;
                }
            }
            else {
                Logger.d(TAG,"PING-PONG OnRtmpEvent onReceive sessionId="+sessionId);
                return Unit.INSTANCE;}

        });


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reacts only when the new intent names a session that SignalState knows. The screen is
        // rebuilt from the shared arguments and the new intent is passed straight on, since
        // getIntent() still returns the earlier one.
        if (intent.getExtras()!=null && intent.getExtras().getString("com.x2one.flow.AV_SESSION_ID")!=null) {
            if (SignalState.getSessionById(intent.getExtras().getString("com.x2one.flow.AV_SESSION_ID"))!=null) {
                prepareNewCallState();
                createCallIfBundleExist(intent);
                Logger.d(TAG, "PING-PONG onNewIntent");
            }
        }
    }


    private void prepareNewCallState() {
        // The action stored in currentState is also the value onStart and onStop test. Values
        // outside the four states install nothing.
        int action = MainZangiActivity.getArguments().getInt(AppConstants.callScreenAction, 0);
        currentState = action;
        switch (action) {
            case STATE_INCOMING:
                // Incoming reuses an existing "INCOMING" entry or fragment, the same way the
                // INCOMING event does. Every other state builds a fresh fragment.
                if (!getSupportFragmentManager().popBackStackImmediate("INCOMING", 0) && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                    IncomingCallFragment fragment = new IncomingCallFragment();
                    currentUIProccessor = fragment;
                    currentFragment = fragment;

                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment, "INCOMING").commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                break;
            case STATE_OUTGOING:
                OutgoingCallFragment outgoingFragment = new OutgoingCallFragment();
                currentUIProccessor = outgoingFragment;
                currentFragment = outgoingFragment;
                SignalState session=SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
                // Without a session in the arguments the activity finishes. By then
                // currentUIProccessor and currentFragment already point at the fragment, which was
                // never added.
                if (session==null) {
                    finish();
                    return;
                }
                outgoingFragment.setCallInfo(session.getCallInfo());
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                getUserProfileIfnotContact(session.getCalleeNumber());
                break;
            case STATE_INCALL:
                InCallFragment inCallFragment = (InCallFragment) Fragment.instantiate(this, InCallFragment.class.getName());
                currentUIProccessor = inCallFragment;
                currentFragment = inCallFragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            case STATE_VIDEOCALL:
                // When video calls are disabled, no fragment is installed and the current
                // processor stays as it was.
                if (isVideoCallEnable) {
                    CallState videoCallFragment = (CallState) Fragment.instantiate(this, CallState.class.getName());
                    currentUIProccessor = videoCallFragment;
                    currentFragment = videoCallFragment;
                    currentVideoCallProcessor = videoCallFragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallFragment).commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
                break;
        }

    }

    /**
     * Runs on the shared executor. The number is normalized with the default region and the
     * profile is loaded only when normalization returns non-null, so a number that cannot be
     * normalized loads nothing.
     */
    private static void getUserProfileIfnotContact(String number) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String normalizePhoneNumber = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getDefaultRegion(), true);
                if (normalizePhoneNumber != null) {
                    NotificationEngine.getInstance().getProfileService().loadProfile(normalizePhoneNumber);
                }
            }
        });
    }

    /**
     * Only outgoing sessions are started here. If registered, sendCall arms the 7000 result timer.
     * If not, a fake call starts, and the message timer shows "not connected" after the first
     * check phase, or at once when there is none. The registration timer closes the fake call
     * after the second phase, unless REGISTRATION_OK comes first, cancels both timers and sends
     * the real call.
     */
    private void createCallIfBundleExist(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String sessionId = bundle.getString("com.x2one.flow.AV_SESSION_ID");
        if (sessionId != null) {
            Logger.d(TAG, "PING-PONG createCallIfBundleExist -> " + sessionId);
            mAVSession = SignalState.getSessionById(sessionId);
            if (mAVSession == null) {
                Logger.d(TAG, "PING-PONG createCallIfBundleExist -> " + "mAVSession == null");
                return;
            }
            if (mAVSession.isIncoming())  {
                return;
            }
            Logger.d(TAG, "PING-PONG createCallIfBundleExist -> try to Send Call");
            if (NotificationEngine.getInstance().getRegistrationService().isRegistered()) {
                Logger.d(TAG, "PING-PONG createCallIfBundleExist -> sendCall");
                sendCall(0);
            } else {
                Logger.d(TAG, "PING-PONG createCallIfBundleExist -> start fake call");
                mAVSession.startFakeCall();

                if (getSignallingService().hasFirstCheckPhase()) {
                    messageTimer = new NamedTimer("Message Timer");
                    messageTimeTask = getMessageTimerTask();
                    messageTimer.schedule(messageTimeTask, getSignallingService().getFirstCheckPhaseActualDuration());
                    Logger.d(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getFirstCheckPhaseActualDuration());
                } else {
                    connectionStatusChanged(false, false, true);
                }
                mRegistrationTimer = new NamedTimer("Registration timer");
                mRegistrationTimerTask = getRegistrationTimerTask();
                mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getSecondCheckPhaseActualDuration());
                Logger.d(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getSecondCheckPhaseActualDuration());
                Logger.d(TAG, "PING-PONG FakeCallCreated");
            }
        }
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Returns true only when ringing was active and has been stopped, which processKeyDown passes
     * back as the key being handled.
     */
    private boolean stopRingTone() {
        boolean processed = false;
        if (NotificationEngine.getInstance().getMediaService().isRinging()) {
            NotificationEngine.getInstance().getMediaService().stopRinging();
            processed = true;
        }
        return processed;
    }


    @Override
    protected void onDestroy() {
        // Clearing the instance makes the setup posted in onCreate skip if it has not run yet.
        // Then the close, message, registration and call-result timers are cancelled, the
        // screen-off receiver is released, all event-bus subscriptions of this activity are
        // dropped, and call notifications are cancelled.
        super.onDestroy();

        setInstance(null);
        Logger.d(TAG, "PING-PONG onDestroy");


        chatScreenButtonsState = false;
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }

        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null && callResultMessageTimer.get()!=null) {
            callResultMessageTimer.get().cancel();
            callResultMessageTimer.get().purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }
        EventCenter.EventBus.unsubscribeAll(this);

        long time = System.currentTimeMillis();
        Logger.d(TAG, "!!!!!On destroy time = " + time);

        ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotifications();
        Logger.d(TAG, "PING-PONG onDestroy sInstance=null");
        Logger.d(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis() - time));
    }


    @Override
    public void processVideoCall(String phrase) {
        // A phrase of "true" (any case) means video is on. The video screen is posted unless
        // CallState is already current. The call screen is also raised through storage when the
        // app is in the background or CallState is not current, and the session's call screen is
        // not visible. Any other phrase, with the video screen up and local video off, drops back
        // to InCallFragment and turns the speaker off if it is on. Finally the phrase goes to
        // whatever video processor is set at this point.
        Logger.d(TAG, "PING-PONG processVideoCall MEDIA_UPDATED");
        chatScreenButtonsState = true;
        if ("true".equalsIgnoreCase(phrase)) {
            if (!CallState.isVideoScreenShown) {
                if (!(currentUIProccessor instanceof CallState)) {
                    videoCallHandler.post(new ShowVideoCallRunnable(this));
                }
                if ((ZangiApplication.isAppInBackground() || !(currentUIProccessor instanceof CallState)) && (mAVSession == null || !mAVSession.isCallScreenVisible())) {
                    MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                    Logger.d(TAG, "PING-PONG processVideoCall showCallScreen !!!!!");
                    ((NotificationEngine) NotificationEngine.getInstance()).getStorage().showCallScreen();
                }
            }
        } else {
            if (CallState.isVideoScreenShown && SignalState.getActiveSession()!=null)
            if (!SignalState.getActiveSession().isLocalVideoEnabled()) {
                Logger.d(TAG, "PING-PONG processVideoCall SCREEN IN CALL !!!!!");
                MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
                InCallFragment fragmentt = (InCallFragment) Fragment.instantiate(this, InCallFragment.class.getName());
                currentUIProccessor = fragmentt;
                currentFragment = fragmentt;
                currentVideoCallProcessor = null;
                if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                    ZangiEngine.getInstance().getMediaService().toggleSpeaker();
                    SignalState avSession = SignalState.getActiveSession();
                    if (avSession != null) avSession.setSpeakerOn(false);
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragmentt).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
        }
        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCall(phrase);
        }
    }

    @Override
    public void processVideoCallConnection(String phrase) {
        // Passes the connection phrase on only when a video screen has set a processor; otherwise
        // it is ignored.
        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCallConnection(phrase);
        }
    }

    @Override
    public void processInCall(boolean isPhoneStateSpeacker) {
        // Posted rather than run inline, so the fragment switch happens on the main looper even
        // when the event arrives elsewhere.
        inCallHandler.post(new ShowInCallRunnable(this, isPhoneStateSpeacker));
    }

    public void processOutgoingCall() {
        OutgoingCallFragment outgoingFragment = new OutgoingCallFragment();
        currentUIProccessor = outgoingFragment;
        currentFragment = outgoingFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingFragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void updateStatistic(int rc, int rlp, double rjd, double rli, double ral, int rn, int mnb) {
    }

    @Override
    public void updateBCStatistic(int count, int stratus, int registrartion) {
        Logger.d("statisticsBCHandler", "CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", count);
    }

    public void setUserInterated() {
        userIntaracted = true;
        userIsOnline();
    }

    /**
     * All not-OK states share one branch that arms a single close timer. Example: NOK at 0 arms it
     * for 25000; a second NOK at 10000 does not rearm it, so the close still comes at 25000 unless
     * REGISTRATION_OK arrives first. REGISTRATION_OK marks the screen connected, cancels that
     * timer and the fake-call timers, and sends the real call if the session is still fake.
     */
    public void actionRegistrationEvent(ZangiRegistrationEventArgs eventArgs) {
        switch (eventArgs.getEventType()) {
            case REGISTRATION_INPROGRESS:
            case UNREGISTRATION_OK:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_NOK:
            case CONNECTION_NOK:
            case REGISTRATION_NOK:
                Logger.d(TAG, " REGISTRATION_NOK");
                if (mTimerTaskSuicideNotCon == null) {
                    Logger.d(TAG, "init mTimerTaskSuicideNotCon");
                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                    mTimerSuicideNotCon = new NamedTimer("REGISTRATION_NOK suicide timer");
                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                }
                break;
            case REGISTRATION_OK:
                Logger.i(TAG, " REGISTRATION_OK");
                connectionStatusChanged(true, true, true);
                if (mTimerTaskSuicideNotCon != null) {
                    mTimerTaskSuicideNotCon.cancel();
                    mTimerTaskSuicideNotCon = null;
                }
                if (mTimerSuicideNotCon != null) {
                    mTimerSuicideNotCon.cancel();
                    mTimerSuicideNotCon.purge();
                    mTimerSuicideNotCon = null;
                }
                if (messageTimeTask != null) {
                    messageTimeTask.cancel();
                    messageTimeTask = null;
                }
                if (messageTimer != null) {
                    messageTimer.cancel();
                    messageTimer.purge();
                    messageTimer = null;
                }
                if (mRegistrationTimer != null) {
                    mRegistrationTimer.cancel();
                    mRegistrationTimer.purge();
                    mRegistrationTimer = null;
                }
                if (mRegistrationTimerTask != null) {
                    mRegistrationTimerTask.cancel();
                    mRegistrationTimerTask = null;
                }
                if (mAVSession != null) {
                    if (mAVSession.isFakeCall()) {
                        sendCall(0);
                    }
                }
                break;
        }
    }

    private void connectionStatusChanged(final boolean isConnected, final boolean isNameService, final boolean isShown) {
        // Runs on the UI thread, so timer tasks and broadcast receivers can call it. Only
        // incoming, outgoing and in-call fragments show the status; other screens ignore it.
        runOnUiThread(() -> {
            if (currentFragment instanceof IncomingCallFragment) {
                ((IncomingCallFragment) currentFragment).updateConnectionStatus(isConnected, isNameService);
            } else if (currentFragment instanceof OutgoingCallFragment) {
                ((OutgoingCallFragment) currentFragment).updateConnectionStatus(isConnected, isNameService);
            } else if (currentFragment instanceof InCallFragment) {
                ((InCallFragment) currentFragment).updateConnectionStatus(isConnected, isNameService);
            }
        });
    }

    /**
     * Needs mAVSession to be set; callers reach it only after createCallIfBundleExist or the
     * REGISTRATION_OK check has found one. The stateType is passed straight to startCall.
     */
    private void sendCall(int stateType) {
        Logger.d(TAG, "CHECK_PHASE sendCall() = ");
        mAVSession.startCall(stateType, AvatarDefaults.INSTANCE.getDefaultAvatar());
        callResultTimer = new NamedTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    private TimerTask getCallResultTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Acts only while a session is still named by the shared arguments. It shows "not
                // connected" and then arms a new message timer for 5000.
                SignalState avSession = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
                if (avSession != null) {
                    connectionStatusChanged(false, false, true);
                    Logger.d(TAG, "CHECK_PHASE getCallResultTimerTask()");
                    callResultMessageTimer = new AtomicReference<>();
                    callResultMessageTimer.set(new NamedTimer("Call Result Message Timer"));
                    callResultMessageTimerTask = getCallResultMessageTimerTask();
                    callResultMessageTimer.get().schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
                }
            }
        };
    }

    private TimerTask getCallResultMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                SignalState avSession = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
                Logger.d(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if (avSession != null) {
                    avSession.onCallResultTimeout();
                }
            }
        };
    }

    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                SignalState avSession = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
                // The no-audio callback runs only if the session still has no audio when the task
                // fires.
                if (avSession != null && !avSession.hasAudio()) {
                    avSession.onNoAudio();
                }
            }
        };
    }

    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "PING-PONG getMessageTimerTask()()");
                connectionStatusChanged(false, false, true);
            }
        };
    }

    private TimerTask getRegistrationTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.d(TAG, "PING-PONG getRegistrationTimerTask()");
                // Fired after the second check phase. It ends the fake call but does not close the
                // activity itself.
                closeFakeCall();
            }
        };
    }

    public void closeCall() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.d(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        // Reloads the remote party's profile so its data is fresh after the call.
        if (callNumber != null) {
            ZangiEngine.getInstance().getProfileService().loadProfile(callNumber);
        }

        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }

        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            audioTimerTask.cancel();
            audioTimerTask = null;
        }

        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null && callResultMessageTimer.get() != null) {
            callResultMessageTimer.get().cancel();
            callResultMessageTimer.get().purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }

        // Audio mode is switched off only when it is active, before the session is released.
        if (NotificationEngine.getInstance().getMediaService().isAudioModeActive()) {
            NotificationEngine.getInstance().getMediaService().setAudioModeActive(false);
        }

        // terminateSession runs first because it sets callDuration, which closeActivity reads for
        // the rate prompt.
        terminateSession();
        closeActivity();
    }

    /**
     * Cancels only the message and registration timers, then terminates the session named in the
     * arguments if it is still a fake call. The screen stays open.
     */
    public void closeFakeCall() {
        Logger.d(TAG, "PING-PONG closeFakeCall()");
        Logger.d(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }
        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        SignalState avSession = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
        if (avSession != null && avSession.isFakeCall()) {
            avSession.terminateFakeCall();
        }
    }

    protected void closeActivity() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        ActivityLauncher.setActive(false);

        NotificationEngine.getInstance().getPreferenceService().putBoolean("CALL_OUT_ACTION",false);

        chatScreenButtonsState = false;
        CallState.isVideoScreenShown = false;
        // The task is moved to the back only when the call started from the background and no chat
        // is being opened, so the user returns to what they were doing.
        boolean b = isStartedFromBackground() && !openChat;
        if (b) moveTaskToBack(true);
        finish();
        Logger.d(TAG, "!!!!!Activity finish");
        Logger.d(TAG, "closeActivity() Call_Duration = " + callDuration);
        // The rate prompt needs a call duration of at least 300000, a stored screen state of 0, 1
        // or 2, and at least 86400000 ms (24 hours) since the last prompt. For example, state "1"
        // with the last prompt 25 hours ago opens it; state "3", or a prompt 10 hours ago, does
        // not.
        if (isRateShareInvite && callDuration >= 300000) {
            int screenState = Integer.valueOf(NotificationEngine.getInstance().getSettingsService().getString(AppConstants.rateShareInviteScreenStateAction, "0"));
            long lastTime = Long.parseLong(NotificationEngine.getInstance().getSettingsService().getString(AppConstants.rateShareInviteLastTimeAction, "0"));
            if (screenState < 3 && screenState >= 0 && System.currentTimeMillis() - lastTime >= 86400000L) {
                startActivity(new Intent(this, RateShareInviteActivity.class));
                Logger.d(TAG, "startActivity()  RateShareInviteActivity");
            }
        }
    }

    protected void terminateSession() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        // Without a session UI, callDuration becomes -1, which keeps the rate prompt from showing,
        // and nothing is hung up.
        ZangiAVSessionUI sessionUI = getAVSessionUI();
        if(sessionUI==null)  {
            callDuration=-1;
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }

        String sessionId = sessionUI.getSessionId();
        callDuration = sessionUI.getCallDuration();
        Logger.d(TAG, "Call_Duration = " + callDuration);

        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        SignalState session = SignalState.getSessionById(sessionId);

        if (session == null) {
            Logger.d(TAG, "Session is already closed");
            return;
        }
        // A call not yet accepted, or a fake call, is hung up before the session is released; an
        // accepted real call is only released.
        if (!session.isAccepted()) {
            Logger.d(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            session.hangUp();
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }
        if (session.isFakeCall()) {
            session.hangUp();
        }
        SignalState.releaseSession(session);
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    protected void terminateFakeSession() {
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        // Looks up the session from the shared arguments, then again by its id, and ends its fake
        // call.
        SignalState session = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
        if (session == null) {
            Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
            return;
        }

        String sessionId = session.getSessionId();
        Logger.d(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        SignalState session2 = SignalState.getSessionById(sessionId);
        session2.terminateFakeCall();

    }

    @Override
    public void onResume() {
        super.onResume();
        CallingFragmentActivity activity=this;
        // The connection-status subscription and both receivers are added on every resume and
        // removed in onPause, so they are active only while the screen is in front. The payload is
        // the connected flag.
        EventCenter.EventBus.subscribe(this,  EventCenter.EventName.CONNECTION_STATUS_CHANGED, s->{
            activity.connectionStatusChanged((Boolean) s, true, false);
            return Unit.INSTANCE;
        });
        registerReceiver(profileBroadcastReceiver, new IntentFilter("com.x2one.flow.PROFILE_PICTURE_INTENT"));
        registerReceiver(closeConnectingReciver, new IntentFilter("close connecting"));
    }

    private void initProfileReceiver() {
        // Refreshes the avatar only when the broadcast number equals the remote number of the
        // session in the arguments, and only on incoming, outgoing or in-call screens.
        profileBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String profileUserNumber = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER");
                SignalState avSession = SignalState.getSessionFromArguments(MainZangiActivity.getArguments());
                if (avSession!=null && profileUserNumber!=null && profileUserNumber.equals(avSession.getRemoteUserNumber())) {
                    if (currentFragment instanceof IncomingCallFragment) {
                        ((IncomingCallFragment)currentFragment).refreshAvatar("");
                    } else if (currentFragment instanceof OutgoingCallFragment) {
                        ((OutgoingCallFragment)currentFragment).refreshAvatar();
                    } else if (currentFragment instanceof InCallFragment) {
                        ((InCallFragment)currentFragment).refreshAvatar();
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // profileBroadcastReceiver and closeConnectingReciver are registered in onResume, so each
        // pause undoes exactly one resume.
        unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
         EventCenter.EventBus.unsubscribe(this, EventCenter.EventName.CONNECTION_STATUS_CHANGED);

    }

    @Override
    public void setOpenChat(boolean openChat) {
        // When true, closeActivity does not move the task to the back.
        this.openChat = openChat;
    }

    /**
     * Holds the activity weakly, so a pending post does not keep a destroyed activity alive. It
     * marks the arguments as STATE_VIDEOCALL and installs a fresh CallState as all three current
     * processors. Any exception from the transaction is logged instead of thrown.
     */
    private static final class ShowVideoCallRunnable implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public ShowVideoCallRunnable(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = this.activityRef.get();
                if (activity == null) {
                    return;
                }

                CallState fragment = new CallState();
                MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                activity.currentUIProccessor = fragment;
                activity.currentFragment = fragment;
                activity.currentVideoCallProcessor = fragment;
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Switches to the in-call screen, or to video when the saved call-video preference is set.
     */
    private static final class ShowInCallRunnable implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;
        private boolean isPhoneStateSpeacker = false;

        public ShowInCallRunnable(CallingFragmentActivity activity, boolean isPhoneStateSpeacker) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
            this.isPhoneStateSpeacker = isPhoneStateSpeacker;
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = this.activityRef.get();
                if (activity == null) {
                    return;
                }
                // With the preference set, local video is flagged on and processVideoCall("true")
                // handles the switch. Otherwise InCallFragment is installed, and the speaker is
                // turned off only when the caller asked for it and it is currently on.
                boolean isVideo = activity.getSharedPreferences(AppConstants.callVideoActionKey, MODE_PRIVATE).getBoolean(AppConstants.callVideoKey, false);
                if (isVideo) {
                    MainZangiActivity.getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, true);
                    MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_VIDEOCALL);
                    activity.processVideoCall("true");
                    chatScreenButtonsState = true;
                } else {
                    MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, STATE_INCALL);
                    MainZangiActivity.getArguments().putBoolean(AppConstants.turnOnLocalVideoAction, false);

                    InCallFragment fragment = new InCallFragment();
                    activity.currentUIProccessor = fragment;
                    activity.currentFragment = fragment;
                    if (isPhoneStateSpeacker && ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine.getInstance().getMediaService().toggleSpeaker();
                        SignalState avSession = SignalState.getActiveSession();
                        if (avSession != null) avSession.setSpeakerOn(false);
                    }
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onStart() {
        // The counter is changed only when the screen was opened in the incoming state (0), and
        // onStop undoes it under the same test.
        if (currentState == 0) startedCount++;
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (currentState == 0) startedCount--;
        super.onStop();
    }

}
