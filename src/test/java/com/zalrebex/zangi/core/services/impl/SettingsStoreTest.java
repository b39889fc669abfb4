/*
 * Checks that values written through AppSettings are read back by the storage service, that values
 * which do not parse fall back to the caller's default, that putting null removes a key, and that
 * AppSettings keeps a separate table for each signed-in user number. The engine and its services
 * are shared singletons, so the user key is removed after each test.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings: the preferences store and the user's settings table. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    /**
     * Configuration key whose value is the signed-in user's number; the second test shows that
     * changing it switches the table AppSettings reads and writes.
     */
    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";

    @After
    public void signOut() {
        // Without this, a number set by one test would still pick the settings table for the next
        // test.
        ZangiEngine.getInstance().getConfigurationService().remove(USER);
    }

    @Test
    public void userSettingsWrittenByAppSettingsAreReadByTheStorageService() {
        // The user's settings table: written by AppSettings, read by the storage service.
        AppSettings.put(AppConstants.joinPushKey, "false");
        AppSettings.put("LIVE_DURATION_SETTINGS", "86400000");
        StorageService storage = ZangiEngine.getInstance().getStorageService();
        // The string "false" stored by AppSettings is read as disabled, overriding the default.
        assertFalse(storage.isEnabled(AppConstants.joinPushKey, AppConstants.joinPushDefault));
        assertEquals(Long.valueOf(86400000L), storage.getLong("LIVE_DURATION_SETTINGS", -1L));
    }

    @Test
    public void unreadableValuesGiveTheDefaultAndEachUserHasOwnSettingsTable() {
        ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();
        // "many" does not parse as an int, so getInt returns the passed default 7.
        config.put("COUNT_77300", "many", true);
        assertEquals(7, config.getInt("COUNT_77300", 7));
        // A null value removes the key rather than storing null.
        config.put("COUNT_77300", null, true);
        assertFalse(config.contains("COUNT_77300"));
        AppSettings.put("LIVE_DURATION_SETTINGS_77300", "soon");
        // "soon" does not parse as a long, so the storage service returns the -1 default.
        assertEquals(Long.valueOf(-1L), ZangiEngine.getInstance().getStorageService().getLong("LIVE_DURATION_SETTINGS_77300", -1L));

        config.put(USER, "37477300201", true);
        AppSettings.put("SHOW_PREVIEW_77300", "false");
        // The table for ...202 lacks the key, so the default true comes back; switching back to
        // ...201 finds the stored false again.
        config.put(USER, "37477300202", true);
        assertTrue(AppSettings.getBoolean("SHOW_PREVIEW_77300", true));
        config.put(USER, "37477300201", true);
        assertFalse(AppSettings.getBoolean("SHOW_PREVIEW_77300", true));
    }
}
