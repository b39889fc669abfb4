package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.NumberUtils;

/**
 * The app's settings: one SharedPreferences store (the default shared preferences) under every
 * name the code uses (configuration, config, settings, preferences services). Every value is
 * written as text ("true"/"false" for booleans) and parsed back on reading; values another writer
 * stored with a native type are read as well.
 */
public class ConfigurationService implements com.zalrebex.zangi.core.services.ConfigurationService {

    /** The SharedPreferences file of the read-only defaults store. */
    static final String DEFAULTS_FILE = "app_defaults";

    private static ConfigurationService instance;
    private static ConfigurationService defaults;

    private final SharedPreferences preferences;

    ConfigurationService(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized ConfigurationService getInstance() {
        if (instance == null) {
            instance = new ConfigurationService(PreferenceManager.getDefaultSharedPreferences(ZangiApplication.getContext()));
        }
        return instance;
    }

    /** The store of default values, which the settings screens fall back on. */
    public static synchronized ConfigurationService getDefaults() {
        if (defaults == null) {
            defaults = new ConfigurationService(ZangiApplication.getContext().getSharedPreferences(DEFAULTS_FILE, Context.MODE_PRIVATE));
        }
        return defaults;
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    private String raw(String key) {
        Object value = preferences.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    // ---- reading

    public String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public boolean get(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = raw(key);
        return value == null ? defaultValue : value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = raw(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        return NumberUtils.parseInt(raw(key), defaultValue);
    }

    // ---- writing

    /** Stores String.valueOf(value); a null value removes the key. commit writes at once, else in the background. */
    public void put(String key, Object value, boolean commit) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void putString(String key, String value) {
        put(key, value, false);
    }

    public void putString(String key, String value, boolean commit) {
        put(key, value, commit);
    }

    public void saveString(String key, String value, boolean commit) {
        put(key, value, commit);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value, false);
    }

    public void putBoolean(String key, boolean value, boolean commit) {
        put(key, value, commit);
    }

    public void setBoolean(String key, boolean value, boolean commit) {
        put(key, value, commit);
    }

    public void putInt(String key, int value) {
        put(key, value, false);
    }

    public void putInt(String key, int value, boolean commit) {
        put(key, value, commit);
    }

    public void remove(String key) {
        put(key, null, true);
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
