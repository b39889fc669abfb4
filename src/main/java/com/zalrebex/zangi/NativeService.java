/*
 * Background service that registers the app's broadcast receivers, sets notification and call
 * sounds, and keeps itself running. onCreate registers the missed-push receiver and the sound
 * resources. Each onStartCommand registers the other three receivers if they are not yet
 * registered, forwards any invite payload, announces the start and runs app initialization.
 * onDestroy unregisters all four receivers, and onTaskRemoved sets an alarm that restarts the
 * service about a second after the task is removed.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.utils.AppInitializer;
import com.x2one.flow.R;

public class NativeService extends ZangiNativeService {
    private static final String TAG = NativeService.class.getCanonicalName();
    /**
     * The action is the class's canonical name plus this suffix, so listeners must match that full
     * string.
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Logger.d(TAG, "SVC-Taskremoved");
        // Schedule a restart of this service after the task is removed
        Intent intent = new Intent(getApplicationContext(), NativeService.class);
        // FLAG_ONE_SHOT lets the pending intent fire only once, and request code 1001 keeps it
        // apart from the app's other service pending intents.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1001, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device, so the restart
        // fires 1000 ms after removal even while the device sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(TAG, "onCreate()");
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, new IntentFilter(AppConstants.missedPushNotifyAction));
        NotificationEngine.getInstance().getSoundService().setDeleteSound(R.raw.delete);
        NotificationEngine.getInstance().getSoundService().setMessageSound(R.raw.sms);
        NotificationEngine.getInstance().getSoundService().setRingtone(R.raw.rington);
        NotificationEngine.getInstance().getSoundService().setInCallSound(R.raw.in_call_ringtone);
        NotificationEngine.getInstance().getCallService().setInCallSound(R.raw.in_call_ringtone);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.i(TAG, "onStart()");
        // Start commands arrive many times, including sticky restarts, and each null check makes
        // sure a receiver is created and registered only on the first one.
        if (mRegistrationReceiver == null) {
            Logger.i(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            registerReceiver(mRegistrationReceiver, new IntentFilter("com.x2one.flow.ACTION_REGISTRATION_CHANGED"));
        }
        if (mInviteReceiver == null) {
            Logger.i(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this); 
            // From API 33 the invite receiver is registered as not exported, so only broadcasts
            // from inside the app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mInviteReceiver, new IntentFilter("com.x2one.flow.ACTION_INVITE_EVENT"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mInviteReceiver, new IntentFilter("com.x2one.flow.ACTION_INVITE_EVENT"));
            }
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            registerReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGED));
        }
        // The intent is null when the system recreates the sticky service. mInviteReceiver cannot
        // be null here because the block above creates it.
        if (intent != null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS) != null) {
            mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }
            Intent intent1 = new Intent(ACTION_STATE_EVENT);
            intent1.putExtra("com.x2one.flow.started", true);
            sendBroadcast(intent1);
        AppInitializer.init(ZangiApplication.getContext());
        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.i(TAG, "onDestroy()");
        unregisterReceivers();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        mRegistrationReceiver = null;

        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;

       safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;


        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, or one never created;
     * catching every exception lets the remaining receivers still be released.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

}
