package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.AppEngine;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings: one preferences store under all its names, and the user's settings table. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";

    @After
    public void signOut() {
        ZangiEngine.getInstance().getConfigurationService().remove(USER);
    }

    @Test
    public void aValueWrittenUnderOneNameIsReadUnderTheOthers() {
        BaseScreenFragment.getConfigurationService().putBoolean("SHOW_TYPING_77300", false, true);
        AppEngine.getInstance().getSettingsService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "token-77300");
        Engine.getInstance().getSettings().put(USER, "37477300101", true);

        assertFalse(ZangiEngine.getInstance().getConfigService().getBoolean("SHOW_TYPING_77300", true));
        assertEquals("token-77300", ZangiEngine.getInstance().getPreferences().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""));
        assertEquals("37477300101", ServiceRegistry.Companion.getConfigurationService().getString(USER, null));
        assertEquals("37477300101", PhoneNumberUtils.getUserNumber());

        // The user's settings table: written by AppSettings, read by the storage service.
        AppSettings.put(AppConstants.joinPushKey, "false");
        AppSettings.put("LIVE_DURATION_SETTINGS", "86400000");
        StorageService storage = ZangiEngine.getInstance().getStorageService();
        assertFalse(storage.isEnabled(AppConstants.joinPushKey, AppConstants.joinPushDefault));
        assertEquals(Long.valueOf(86400000L), storage.getLong("LIVE_DURATION_SETTINGS", -1L));
    }

    @Test
    public void unreadableValuesGiveTheDefaultAndEachUserHasOwnSettingsTable() {
        ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();
        config.put("COUNT_77300", "many", true);
        assertEquals(7, config.getInt("COUNT_77300", 7));
        config.put("COUNT_77300", null, true);
        assertFalse(config.contains("COUNT_77300"));
        AppSettings.put("LIVE_DURATION_SETTINGS_77300", "soon");
        assertEquals(Long.valueOf(-1L), ZangiEngine.getInstance().getStorageService().getLong("LIVE_DURATION_SETTINGS_77300", -1L));

        config.put(USER, "37477300201", true);
        AppSettings.put("SHOW_PREVIEW_77300", "false");
        config.put(USER, "37477300202", true);
        assertTrue(AppSettings.getBoolean("SHOW_PREVIEW_77300", true));
        config.put(USER, "37477300201", true);
        assertFalse(AppSettings.getBoolean("SHOW_PREVIEW_77300", true));
    }
}
