/*
 * Handles a reply typed into a chat notification. For action 4 it reads the reply text from the
 * RemoteInput results and sends it to the notification's jid. It then clears the composing state,
 * marks the chat read, cancels the missed-call notification and the notification for that chat id,
 * and updates the badge count.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.services.BadgeManager;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();
    public static final int ACTION_SHOW_SMS = 4;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	handleAction(intent);
    }
    
    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.get(AppConstants.zangiAction) != null) {
            Logger.d(TAG, "Action=" + bundle.getInt(AppConstants.zangiAction));
            switch (bundle.getInt(AppConstants.zangiAction)) {
            case ACTION_SHOW_SMS:
                MsgNotification msgNotify = bundle.getParcelable(AppConstants.unreadMsgAction);
                String jid = "";
                if (msgNotify != null) {
                    jid = msgNotify.getJid();
                }
				// getResultsFromIntent returns null when the intent carries no typed reply, and
				// then nothing is sent.
				Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
				if (remoteInput != null) {
					CharSequence c = remoteInput.getCharSequence("com.x2one.flow.REPLY_MESSAGE_TEXT");
					String quickMsg = String.valueOf(c);
					// A jid starting with gid is sent as a group message, for example gid42, while
					// any other jid goes as a one-to-one message.
					boolean isGroup = jid.startsWith("gid");
					NotificationEngine.getInstance().getMessagingService().sendMessage(jid, quickMsg, msgNotify.getDisplayName(), isGroup, null, null, Boolean.valueOf(false));
					NotificationEngine.getInstance().getMessagingService().setComposing(jid, false);
					NotificationEngine.getInstance().getChatService().markConversationRead(jid);
					NotificationEngine.getInstance().cancelMissedCallNotification();
					((NotificationEngine) NotificationEngine.getInstance()).cancelNotification(msgNotify.getChatId());
					BadgeManager.INSTANCE.updateCount(jid);
				}
			}
        }
    }
}
