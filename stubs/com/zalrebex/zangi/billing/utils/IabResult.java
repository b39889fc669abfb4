// Stands in for the Google Play in-app billing helper's result type: a response code and a message.
package com.zalrebex.zangi.billing.utils;

public class IabResult {
    static final int OK = 0;
    static final int ITEM_NOT_OWNED = 8;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
