package com.zalrebex.zangi.core.enums;

/**
 * What the conversation search input looks for: message text, a date, contacts, or nothing.
 */
public enum InputState {
    MESSAGE,
    DATE,
    CONTACTS,
    NONE
}
