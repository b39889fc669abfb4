package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/**
 * The result of a number lookup (ProfileNames.NumberLookupTask): the name to show, the profile's
 * public text, the saved contact (if any), and whether the number is a mobile one.
 */
public interface NumberLookupCallback {
    void onResult(String displayName, String publicText, ZangiContact zangiContact, boolean isMobile);
}
