package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.List;

/**
 * Where the app keeps its files (all under the app's files directory), and the favourite contacts
 * as the contacts list groups them. Every folder path ends with "/" except GIF_DIR and ROOT_PATH.
 */
public final class StoragePaths {

    public static final String ROOT_PATH = ZangiApplication.getContext().getFilesDir().getAbsolutePath();
    public static final String DATA_PATH = ROOT_PATH + "/data/";
    /** App users' pictures (&lt;number&gt;/avatar.png): the avatar views read them under DATA_PATH and CONTACT_AVATAR_PATH too. */
    public static final String PROFILE_DIR = DATA_PATH;
    public static final String PROFILES_DIR = PROFILE_DIR;
    public static final String PROFILES_PATH = PROFILE_DIR;
    public static final String profileDir = PROFILE_DIR;
    public static final String profileImagesDir = PROFILE_DIR;
    public static final String AVATAR_DIR = PROFILE_DIR;
    public static final String CONTACT_AVATAR_PATH = PROFILE_DIR;
    public static final String GROUP_DIR = ROOT_PATH + "/groups/";
    public static final String GROUP_AVATAR_PATH = GROUP_DIR;
    public static final String BACKGROUND_DIR = ROOT_PATH + "/backgrounds/";
    public static final String CACHE_DIR_PATH = ZangiApplication.getContext().getCacheDir().getAbsolutePath() + "/avatars/";
    public static final String GIF_DIR = ROOT_PATH + "/gifs";
    public static final String THUMB_DIR = ROOT_PATH + "/gif_thumbs/";
    public static final String FILES_DIR = ROOT_PATH + "/files/";
    public static final String imageDir = ROOT_PATH + "/images/";
    public static final String tempDir = ROOT_PATH + "/temp/";
    public static final String tempDirectory = tempDir;

    private static final StoragePaths instance = new StoragePaths();

    private StoragePaths() {
    }

    public static StoragePaths getInstance() {
        return instance;
    }

    /** The favourite contacts; ZANGI keeps those with an app number. */
    public List<ZangiContact> getFavoriteContacts(ContactFilterType filter) {
        return ContactService.getInstance().getFavoriteContacts(filter);
    }
}
