package com.zalrebex.zangi.core.services;

/**
 * A one-method callback handed the result of a background lookup.
 */
public interface ServiceCallback {
    void onResult(Object result);
}
