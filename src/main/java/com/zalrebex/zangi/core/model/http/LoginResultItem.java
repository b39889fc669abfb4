package com.zalrebex.zangi.core.model.http;

/**
 * Body of a successful login: dummy is set when the account still has to be verified by PIN.
 */
public class LoginResultItem {

    private boolean dummy;

    public LoginResultItem() {
    }

    public LoginResultItem(boolean dummy) {
        this.dummy = dummy;
    }

    public boolean isDummy() {
        return dummy;
    }
}
