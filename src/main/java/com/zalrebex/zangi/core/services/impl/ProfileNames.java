package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.services.NumberLookupCallback;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.ServiceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * The profile service: app users' public profiles (table user_profile, keyed by the number without
 * "+"), fetched from the server (PROFILE_GET), with the pictures downloaded from the API server to
 * StoragePaths.PROFILE_DIR/&lt;number&gt;/avatar.png and image.png; and the user's own profile,
 * edited here and sent to the server (PROFILE_EDIT, its picture uploaded).
 *
 * Profile states: 0 in step with the server, 1 new, 2 names edited or in step with a picture (the
 * avatar views read the picture of a profile in state 2), 5 picture edited.
 */
public class ProfileNames implements ProfileService {

    static final String TABLE = "user_profile";
    static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    public static final int STATE_SYNCED = 0;
    public static final int STATE_NEW = 1;
    public static final int STATE_EDITED = 2;
    public static final int STATE_IMAGE_EDITED = 5;

    private static final ProfileNames instance = new ProfileNames();

    private final Map<String, Profile> cache = new HashMap<>();

    private ProfileNames() {
    }

    public static ProfileNames getInstance() {
        return instance;
    }

    // ---- names

    /** "First Last" of the profile, or the fallback when it has no name. */
    public static String getDisplayName(Profile profile, String fallback) {
        String name = getName(profile, null);
        return name != null ? name : fallback;
    }

    /** "First Last" of the profile, or the fallback (may be null) when it has none. */
    public static String getName(Profile profile, String fallback) {
        if (profile == null) {
            return fallback;
        }
        String first = profile.getFirstName() == null ? "" : profile.getFirstName().trim();
        String last = profile.getLastName() == null ? "" : profile.getLastName().trim();
        String name = (first + " " + last).trim();
        return name.isEmpty() ? fallback : name;
    }

    public static String resolveName(Profile profile, String fallback) {
        return getDisplayName(profile, fallback);
    }

    private static String key(String number) {
        return number == null ? null : number.replaceAll("[^0-9]", "");
    }

    private static String ownNumber() {
        return key(ZangiEngine.getInstance().getConfigurationService().getString(IDENTITY_USERNAME, ""));
    }

    // ---- stored profiles

    @Override
    public Profile getProfile(String number) {
        String key = key(number);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        synchronized (cache) {
            if (cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        Profile profile = null;
        SQLiteDatabase db = DatabaseProvider.getReadableDatabase(ZangiApplication.getContext());
        if (db != null) {
            try (Cursor cursor = db.query(TABLE, null, "id = ?", new String[]{key}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    profile = new Profile(cursor);
                }
            }
        }
        if (profile != null) {
            synchronized (cache) {
                cache.put(key, profile);
            }
        }
        return profile;
    }

    /** The user's own profile. */
    public Profile getProfile() {
        return getMyProfile();
    }

    public Profile getMyProfile() {
        return getProfile(ownNumber());
    }

    public Profile getCurrentProfile() {
        return getMyProfile();
    }

    public Profile getCachedProfile(String number) {
        synchronized (cache) {
            return cache.get(key(number));
        }
    }

    /** Keeps the profile for the number in memory; null forgets it. */
    public void cacheProfile(String number, Profile profile) {
        synchronized (cache) {
            if (profile == null) {
                cache.remove(key(number));
            } else {
                cache.put(key(number), profile);
            }
        }
    }

    public Profile getProfileByKey(String key) {
        return getProfile(key);
    }

    public Profile findProfile(String number) {
        return getProfile(number);
    }

    public Profile getContactProfile(String number) {
        return getProfile(number);
    }

    private void store(Profile profile) {
        cacheProfile(profile.getKey(), profile);
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (db != null) {
            db.insertWithOnConflict(TABLE, null, profile.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void delete(String number) {
        cacheProfile(number, null);
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (db != null) {
            db.delete(TABLE, "id = ?", new String[]{key(number)});
        }
    }

    // ---- from the server

    /** Fetches the number's profile (PROFILE_GET) and stores it; the stored one when the server has none. */
    @Override
    public Profile loadProfile(String number) {
        String key = key(number);
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            List<Pair<String, String>> form = new ArrayList<>();
            form.add(new Pair<>("number", key));
            ServiceResult<Map<String, String>> result = ZangiHTTPServices.getInstance().request(ServerMethod.PROFILE_GET, form, Map.class);
            if (result.isOk() && result.getBody() != null) {
                Profile old = getProfile(key);
                Profile profile = new Profile(key);
                profile.setFirstName(result.getBody().get("firstName"));
                profile.setLastName(result.getBody().get("lastName"));
                String oldImg = old == null || old.getImg() == null ? "" : old.getImg();
                String img = result.getBody().get("img") == null ? "" : result.getBody().get("img");
                // A picture edited here and not uploaded yet stays; else the server's picture is fetched when it changed.
                boolean pictureChanged = (old == null || old.getState() != STATE_IMAGE_EDITED)
                        && (!img.equals(oldImg) || !img.isEmpty() && !hasAvatar(key, true));
                if (pictureChanged) {
                    if (img.isEmpty()) {
                        pictureFile(key, true).delete();
                    } else if (!ZangiHTTPServices.getInstance().downloadPicture(key, "avatar", pictureFile(key, true))) {
                        img = "";
                    }
                    clearImageCache(key);
                }
                profile.setImg(pictureChanged ? img : oldImg);
                profile.setState(old != null && old.getState() == STATE_IMAGE_EDITED ? STATE_IMAGE_EDITED : syncedState(profile));
                store(profile);
                // Only a new or changed profile is told: the screens load the profile again when told.
                if (old == null || pictureChanged || !TextUtils.equals(old.getFirstName(), profile.getFirstName())
                        || !TextUtils.equals(old.getLastName(), profile.getLastName())) {
                    notifyChanged(key);
                }
                return profile;
            }
        } catch (IOException e) {
            com.zalrebex.zangi.core.common.Logger.e("ProfileNames", "loadProfile " + e.getMessage());
        }
        return getProfile(key);
    }

    /** loadProfile off the main thread. */
    public void requestProfile(final String number) {
        if (!TextUtils.isEmpty(key(number))) {
            ZangiApplication.getMainExecutor().execute(() -> loadProfile(number));
        }
    }

    /** The picture of the profile: fetched with the profile when it is not on disk yet. */
    public void requestProfileAvatar(String number, boolean force) {
        if (force || !hasAvatar(number, true)) {
            requestProfile(number);
        }
    }

    public void requestAvatar(String number) {
        requestProfileAvatar(number, false);
    }

    /** Fetches the profiles of every contact that is an app user. */
    public void refreshAvatars() {
        for (ZangiContact contact : ZangiEngine.getInstance().getContactService().getZangiContacts()) {
            if (!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                requestProfile(contact.getPpUriSuffix());
            }
        }
    }

    /** Tells the screens showing the number's picture or name that it changed. */
    private static void notifyChanged(String number) {
        Context context = ZangiApplication.getContext();
        Intent intent = new Intent("com.x2one.flow.PROFILE_PICTURE_INTENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER", number);
        // The receivers read a picture change from PROFILE_PICTURE_URI, any other change from PROFILE_PICTURE_TYPE.
        File avatar = pictureFile(number, true);
        if (avatar.isFile()) {
            intent.putExtra("com.x2one.flow.PROFILE_PICTURE_URI", android.net.Uri.fromFile(avatar).toString());
            // The picture's name as the profile keeps it (Profile.img), which the account screen saves back.
            Profile profile = getInstance().getProfile(number);
            if (profile != null && !TextUtils.isEmpty(profile.getImg())) {
                intent.putExtra("com.x2one.flow.PROFILE_PICTURE_HASH", profile.getImg());
            }
        } else {
            intent.putExtra("com.x2one.flow.PROFILE_PICTURE_TYPE", "profile");
        }
        context.sendBroadcast(intent);
    }

    // ---- pictures on disk

    public boolean hasAvatar(String number, boolean avatar) {
        return pictureFile(number, avatar).isFile();
    }

    private static File pictureFile(String number, boolean avatar) {
        return new File(StoragePaths.PROFILE_DIR + key(number) + (avatar ? "/avatar.png" : "/image.png"));
    }

    /** The state of a profile in step with the server: 2 with a picture, else 0. */
    private static int syncedState(Profile profile) {
        return TextUtils.isEmpty(profile.getImg()) ? STATE_SYNCED : STATE_EDITED;
    }

    public boolean isImageSynced(String number, boolean avatar) {
        Profile profile = getProfile(number);
        return profile != null && profile.getState() != STATE_IMAGE_EDITED;
    }

    /** True when the picture is on disk; else it is downloaded off the main thread, and the screens are told once it is there. */
    public boolean downloadAvatar(Profile profile, String number, String type) {
        final boolean avatar = !"image".equals(type);
        if (hasAvatar(number, avatar)) {
            return true;
        }
        ZangiApplication.getMainExecutor().execute(() -> {
            try {
                if (ZangiHTTPServices.getInstance().downloadPicture(key(number), avatar ? "avatar" : "image", pictureFile(number, avatar))) {
                    clearImageCache(number);
                    notifyChanged(key(number));
                }
            } catch (IOException e) {
                com.zalrebex.zangi.core.common.Logger.e("ProfileNames", "downloadAvatar " + e.getMessage());
            }
        });
        return false;
    }

    public void clearImageCache(String number) {
        com.zalrebex.zangi.utils.AvatarImageLoader.INSTANCE.removeFromCaches(key(number));
    }

    /** Copies the picture (type "image" or "avatar") into the profile's folder, marks the profile edited and uploads it off the main thread. */
    public boolean uploadImage(final Profile profile, String path, final String number, final String type) {
        File target = pictureFile(number, !"image".equals(type));
        if (path == null || !copy(new File(path), target)) {
            return false;
        }
        if (profile != null) {
            profile.setImg(target.getName());
            profile.setState(STATE_IMAGE_EDITED);
            store(profile);
        }
        clearImageCache(number);
        notifyChanged(key(number));
        ZangiApplication.getMainExecutor().execute(() -> syncProfile(profile, number, type));
        return true;
    }

    public boolean uploadAvatar(String path) {
        return uploadImage(getMyProfile(), path, ownNumber(), "avatar");
    }

    /** Deletes the picture here and, off the main thread, from the server. */
    public void deleteImage(final Profile profile, final String number, final String type) {
        File file = pictureFile(number, !"image".equals(type));
        if (file.delete() && profile != null && !hasAvatar(number, true) && !hasAvatar(number, false)) {
            profile.setImg("");
            profile.setState(STATE_IMAGE_EDITED);
            store(profile);
        }
        clearImageCache(number);
        notifyChanged(key(number));
        ZangiApplication.getMainExecutor().execute(() -> syncProfile(profile, number, type));
    }

    private static boolean copy(File from, File to) {
        if (!from.isFile() || from.equals(to)) {
            return from.equals(to) && from.isFile();
        }
        File dir = to.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the user's own profile

    @Override
    public Profile createProfile(String number) {
        Profile profile = new Profile(key(number));
        profile.setFirstName("");
        profile.setLastName("");
        profile.setImg("");
        profile.setState(STATE_NEW);
        store(profile);
        return profile;
    }

    /** Stores the user's own profile; null removes it. */
    public void saveProfile(Profile profile) {
        if (profile == null) {
            delete(ownNumber());
        } else {
            store(profile);
        }
    }

    /** Stores the user's own names and sends them to the server (PROFILE_EDIT) off the main thread. */
    public Profile updateProfile(String firstName, String lastName, String img, boolean fromFacebook) {
        Profile profile = getMyProfile();
        if (profile == null) {
            profile = createProfile(ownNumber());
        }
        profile.setFirstName(firstName);
        profile.setLastName(lastName);
        profile.setImg(img == null ? "" : img);
        profile.setState(STATE_EDITED);
        store(profile);
        final Profile edited = profile;
        ZangiApplication.getMainExecutor().execute(() -> syncProfile(edited, edited.getKey(), "name"));
        return profile;
    }

    public void setFacebookInfo(String profileId, String firstName, String lastName) {
        updateProfile(firstName, lastName, getMyProfile() == null ? "" : getMyProfile().getImg(), true);
    }

    /**
     * Sends the names to the server (PROFILE_EDIT), or for part "avatar" or "image" the picture on disk (uploaded,
     * or deleted from the server when there is none); once accepted the profile is in step again.
     */
    @Override
    public void syncProfile(Profile profile, String number, String part) {
        if (profile == null) {
            return;
        }
        try {
            if ("avatar".equals(part) || "image".equals(part)) {
                File file = pictureFile(number, "avatar".equals(part));
                ServiceResult<String> result = file.isFile() ? ZangiHTTPServices.getInstance().uploadPicture(part, file)
                        : ZangiHTTPServices.getInstance().deletePicture(part);
                if (result.isOk()) {
                    if ("avatar".equals(part)) {
                        profile.setImg(file.isFile() ? result.getBody() : "");
                    }
                    profile.setState(syncedState(profile));
                    store(profile);
                }
                return;
            }
            List<Pair<String, String>> form = new ArrayList<>();
            form.add(new Pair<>("firstName", profile.getFirstName() == null ? "" : profile.getFirstName()));
            form.add(new Pair<>("lastName", profile.getLastName() == null ? "" : profile.getLastName()));
            ServiceResult<String> result = ZangiHTTPServices.getInstance().request(ServerMethod.PROFILE_EDIT, form, String.class);
            if (result.isOk()) {
                profile.setState(syncedState(profile));
                store(profile);
            }
        } catch (IOException e) {
            com.zalrebex.zangi.core.common.Logger.e("ProfileNames", "syncProfile " + e.getMessage());
        }
    }

    /** The recent calls grouped by caller. */
    public List<RecentGroup> getRecentGroups(boolean withEntries) {
        return ZangiEngine.getInstance().getRecentService().getRecentGroups(withEntries);
    }

    // ---- background lookups

    /** Looks the number up (saved contact, then profile) off the main thread; the callback hears the name. */
    public static class NumberLookupTask extends AsyncTask<Void, Void, Object[]> {
        private final String number;
        private final NumberLookupCallback lookupCallback;
        private final ServiceCallback serviceCallback;

        public NumberLookupTask(String number, NumberLookupCallback callback) {
            this.number = number;
            this.lookupCallback = callback;
            this.serviceCallback = null;
        }

        public NumberLookupTask(String number, ServiceCallback callback) {
            this.number = number;
            this.lookupCallback = null;
            this.serviceCallback = callback;
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            if (TextUtils.isEmpty(number)) {
                return new Object[]{null, null, null};
            }
            ZangiContact contact = ZangiEngine.getInstance().getContactService().getContactByNumber(number);
            Profile profile = getInstance().loadProfile(number);
            String name = contact != null ? contact.getName() : getDisplayName(profile, number);
            return new Object[]{name, profile, contact};
        }

        @Override
        protected void onPostExecute(Object[] result) {
            if (lookupCallback != null) {
                lookupCallback.onResult((String) result[0], null, (ZangiContact) result[2], true);
            }
            if (serviceCallback != null) {
                serviceCallback.onResult(result[0]);
            }
        }
    }

    /** loadProfile as a task; the callback, if any, hears the profile. */
    public static class LoadProfileTask extends AsyncTask<Void, Void, Profile> {
        private final String number;
        private final ServiceCallback callback;

        public LoadProfileTask(String number, ServiceCallback callback) {
            this.number = number;
            this.callback = callback;
        }

        @Override
        protected Profile doInBackground(Void... voids) {
            return getInstance().loadProfile(number);
        }

        @Override
        protected void onPostExecute(Profile profile) {
            if (callback != null) {
                callback.onResult(profile);
            }
        }
    }
}
