package com.zalrebex.zangi.core.services;

/**
 * The app's settings store (one SharedPreferences store; booleans and numbers are kept as text).
 * Implemented by core.services.impl.ConfigurationService.
 */
public interface ConfigurationService {

    String getString(String key, String defaultValue);
}
