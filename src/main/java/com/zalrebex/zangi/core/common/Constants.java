package com.zalrebex.zangi.core.common;

/**
 * Keys the conversation code uses; each is the key its writer uses for the same value.
 */
public class Constants {

    /** Settings key of the quick chat switch (written by the notification settings). */
    public static final String QUICK_CHAT_ENABLED = AppConstants.quickChatEnableKey;
    /** Configuration key of the jid the quick chat last showed. */
    public static final String QUICK_CHAT_LAST_JID = "com.x2one.flow.QUICK_CHAT_LAST_JID";
    /** Extra holding the MsgNotification of a message notification. */
    public static final String MSG_NOTIFICATION = AppConstants.unreadMsgAction;
    /** Extra holding the display name of the conversation to open. */
    public static final String CONVERSATION_NAME = AppConstants.displayNameAction;
    /** Call state kept in MainZangiActivity's arguments beside the session id. */
    public static final String AV_CALL_STATE = "com.x2one.flow.AV_CALL_STATE";
}
