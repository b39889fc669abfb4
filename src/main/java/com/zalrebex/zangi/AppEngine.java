package com.zalrebex.zangi;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/**
 * The app's engine as the settings screens name it: the one NotificationEngine.
 */
public interface AppEngine {

    static AppEngine getInstance() {
        return NotificationEngine.getInstance();
    }

    ConfigurationService getSettingsService();
}
