package com.zalrebex.zangi.data.impl;

import android.app.NotificationManager;
import android.content.Context;

import com.zalrebex.zangi.data.CacheApi;

/**
 * The engine's data store over the app context: clears the call-request notification (id 19833897).
 */
public class CacheImpl implements CacheApi {

    static final int CALL_REQUEST_NOTIFICATION_ID = 19833897;

    private final Context context;

    public CacheImpl(Context context) {
        this.context = context;
    }

    @Override
    public void cancelIncomingCallNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(CALL_REQUEST_NOTIFICATION_ID);
        }
    }
}
