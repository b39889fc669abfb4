package com.zalrebex.zangi.core.services.impl;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider;
import com.zalrebex.zangi.core.model.http.ServiceResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * The user's settings on the server (push token, join notifications, purchases), and the user's
 * local settings table. The server calls are synchronous: call them off the main thread.
 */
public class UserSettingsService {

    private static final UserSettingsService instance = new UserSettingsService();

    private UserSettingsService() {
    }

    public static UserSettingsService getInstance() {
        return instance;
    }

    private static <T> ServiceResult<T> call(ServerMethod method, List<Pair<String, String>> form, Class<T> bodyType) {
        try {
            return ZangiHTTPServices.getInstance().request(method, form, bodyType);
        } catch (IOException e) {
            return new ServiceResult<>(false, null, e.getMessage());
        }
    }

    private static List<Pair<String, String>> form(String... nameValues) {
        List<Pair<String, String>> form = new ArrayList<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.add(new Pair<>(nameValues[i], nameValues[i + 1] == null ? "" : nameValues[i + 1]));
        }
        return form;
    }

    /** Stops push messages to this device's token. */
    public ServiceResult<String> unregisterPushToken(String registrationId, boolean retry) {
        ServiceResult<String> result = call(ServerMethod.UNREGISTER_PUSH_NOTIFICATION, form("token", registrationId), String.class);
        if (!result.isOk() && retry) {
            result = call(ServerMethod.UNREGISTER_PUSH_NOTIFICATION, form("token", registrationId), String.class);
        }
        return result;
    }

    /** Whether contacts joining the app are announced to this user. */
    public ServiceResult<String> setJoinNotification(boolean enabled) {
        return call(ServerMethod.SET_USER_SETTINGS, form("joinNotification", String.valueOf(enabled)), String.class);
    }

    /** The server checks a purchase; only an OK result with body true counts as paid. */
    public ServiceResult<Boolean> validatePurchase(String packageName, String productId, String purchaseToken, Object price, String currency) {
        return call(ServerMethod.ANDROID_PURCHASES, form("packageName", packageName, "productId", productId,
                "token", purchaseToken, "price", String.valueOf(price), "currency", currency), Boolean.class);
    }

    /** Empties the user's local settings table. */
    public void resetSettings() {
        SQLiteDatabase db = DatabaseProvider.getWritableDatabase(ZangiApplication.getContext());
        if (db != null) {
            db.delete("settings", null, null);
        }
    }
}
