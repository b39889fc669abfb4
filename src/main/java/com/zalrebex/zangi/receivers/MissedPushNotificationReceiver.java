/*
 * Handles a missed-call broadcast that carries a number: it adds one to the stored missed-call
 * count, then shows the missed-call notification for the number, date and name the broadcast
 * carries.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.screens.MissedCallNotifier;

/**
 * A missed call (AppConstants.missedPushNotifyAction, extras "number", "date", "name"): counts it
 * and shows the missed-call notification.
 */
public class MissedPushNotificationReceiver extends BroadcastReceiver {

    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_NAME = "name";

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(EXTRA_NUMBER);
        // A broadcast without a number is not counted and shows nothing.
        if (number == null) {
            return;
        }
        ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();
        // The count starts from 0 when none is stored, so a stored 2 becomes 3.
        config.putInt(AppConstants.missedCallsCountKey, config.getInt(AppConstants.missedCallsCountKey, 0) + 1, true);
        // Every plus sign is removed from the number, so "+15551234" becomes "15551234". The date
        // and name may be null when the broadcast lacks them.
        new MissedCallNotifier(number.replace("+", ""), intent.getStringExtra(EXTRA_DATE), intent.getStringExtra(EXTRA_NAME))
                .invoke(context);
    }
}
