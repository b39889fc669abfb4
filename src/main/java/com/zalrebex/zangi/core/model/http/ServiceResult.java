package com.zalrebex.zangi.core.model.http;

/**
 * Reply of the app's HTTP API: whether the call succeeded, its body and an optional message
 * (e.g. "Please verify user.", "Not enough credit").
 */
public class ServiceResult<T> {

    private boolean ok;
    private T body;
    private String message;

    public ServiceResult() {
    }

    public ServiceResult(boolean ok, T body, String message) {
        this.ok = ok;
        this.body = body;
        this.message = message;
    }

    public boolean isOk() {
        return ok;
    }

    public T getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }
}
