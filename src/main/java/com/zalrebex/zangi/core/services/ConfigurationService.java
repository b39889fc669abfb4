package com.zalrebex.zangi.core.services;

/**
 * The app's settings store (one SharedPreferences store; booleans and numbers are kept as text).
 * Implemented by core.services.impl.ConfigurationService.
 */
public interface ConfigurationService {

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    void putString(String key, String value);

    void putString(String key, String value, boolean commit);

    void putBoolean(String key, boolean value);

    void putBoolean(String key, boolean value, boolean commit);

    void putInt(String key, int value);

    void putInt(String key, int value, boolean commit);

    void remove(String key);

    void clear();
}
