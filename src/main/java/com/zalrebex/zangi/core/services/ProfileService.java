package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.Profile;

/**
 * App users' public profiles (names and pictures), the user's own included. Implemented by
 * core.services.impl.ProfileNames.
 */
public interface ProfileService {

    /** The stored profile of the number, or null. */
    Profile getProfile(String number);

    /** Fetches the number's profile from the server and stores it (call off the main thread). */
    Profile loadProfile(String number);

    /** Starts the user's own profile for the number. */
    Profile createProfile(String number);

    /** Sends the own profile to the server; part names what changed ("avatar", "image", "name"). */
    void syncProfile(Profile profile, String number, String part);

    boolean isImageSynced(String number, boolean avatar);
}
