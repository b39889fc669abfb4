package com.zalrebex.zangi;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.lang.ref.WeakReference;

/**
 * Base of NativeService, the engine's long-lived service. While it runs, the call notification is
 * shown as its foreground (Engine.startForegroundService).
 */
public abstract class ZangiNativeService extends Service {

    private static WeakReference<ZangiNativeService> running = new WeakReference<>(null);

    /** Shows the notification as the running service's foreground; false when the service is not running. */
    static boolean showForeground(int id, Notification notification) {
        ZangiNativeService service = running.get();
        if (service == null) {
            return false;
        }
        service.startForeground(id, notification);
        return true;
    }

    static void hideForeground() {
        ZangiNativeService service = running.get();
        if (service != null) {
            service.stopForeground(true);
        }
    }

    public static boolean isRunning() {
        return running.get() != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = new WeakReference<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }
}
