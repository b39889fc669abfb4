package com.zalrebex.zangi.core.callbacks;

/**
 * The server request callback (core.callback.ServiceCallback) under the name the PIN screens use.
 */
public interface ServiceCallback extends com.zalrebex.zangi.core.callback.ServiceCallback {
}
