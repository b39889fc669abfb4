package com.zalrebex.zangi.screens.phone.interfaces;

/** Switches the calling screen to the in-call page; the flag turns a running speakerphone off. */
public interface InCallListener {
    void processInCall(boolean isPhoneStateSpeacker);
}
