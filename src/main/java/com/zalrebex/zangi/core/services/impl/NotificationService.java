package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.common.Constants;

/**
 * Applies a changed quick-chat setting: once quick chat is off, the chat it was last showing is
 * forgotten.
 */
public class NotificationService {

    private static final NotificationService instance = new NotificationService();

    private NotificationService() {
    }

    public static NotificationService getInstance() {
        return instance;
    }

    /** After the notification settings screen changed the quick-chat switch (settings table). */
    public void update() {
        apply(AppSettings.getBoolean(AppConstants.quickChatEnableKey, false));
    }

    /** After the chat settings screen changed the quick-chat switch (settings table). */
    public void updateQuickChat() {
        apply(AppSettings.getBoolean(AppConstants.quickChatEnableKey, false));
    }

    private void apply(boolean quickChatEnabled) {
        if (!quickChatEnabled) {
            ZangiEngine.getInstance().getConfigurationService().putString(Constants.QUICK_CHAT_LAST_JID, "", true);
        }
    }
}
