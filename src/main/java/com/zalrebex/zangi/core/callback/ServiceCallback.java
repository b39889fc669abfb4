package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * A server request's callback: onPreExecute before the request (main thread), onPostExecute with
 * its result (null when the request failed) on the main thread. core.callbacks.ServiceCallback is
 * the same callback.
 */
public interface ServiceCallback {
    Object onPreExecute();

    Object onPostExecute(ServiceResult<?> result);
}
