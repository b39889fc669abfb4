package com.zalrebex.zangi.core.services;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.registration.RegistrationInfo;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The sign-in service: number checks, PIN requests and checks, passwords and sign-in against the
 * app's API (the legacy calls through ZangiHTTPServices, the sign-in calls through HTTPServices),
 * and the saved identity. Each call runs the callback's onPreExecute on the main thread, the
 * request in the background, then onPostExecute with the result (null when the server could not be
 * reached) on the main thread.
 */
public class RegistrationService {

    static final String IDENTITY_USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";
    static final String IDENTITY_PHONE_NUMBER = "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b";
    static final String IDENTITY_COUNTRY_CODE = "IDENTITY_COUNTRY_CODE.com.beint.zangi.core.c.b";
    static final String IDENTITY_COUNTRY_NAME = "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b";
    static final String ACTIVE_COUNTRY_ISO = "ACTIVE_COUNTRY_ISO";
    static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final RegistrationService instance = new RegistrationService();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();

    private RegistrationService() {
    }

    public static RegistrationService getInstance() {
        return instance;
    }

    private interface Request {
        ServiceResult<?> run() throws IOException;
    }

    private interface Result {
        void deliver(ServiceResult<?> result);
    }

    /** onPreExecute now, the request in the background, the result on the main thread. */
    private void execute(Runnable pre, Request request, Result post) {
        pre.run();
        ZangiApplication.getMainExecutor().execute(() -> {
            ServiceResult<?> result;
            try {
                result = request.run();
            } catch (IOException e) {
                result = null;
            }
            final ServiceResult<?> delivered = result;
            mainHandler.post(() -> post.deliver(delivered));
        });
    }

    private void execute(com.zalrebex.zangi.core.callback.ServiceCallback callback, Request request) {
        execute(callback::onPreExecute, request, callback::onPostExecute);
    }

    private static List<Pair<String, String>> form(String... nameValues) {
        List<Pair<String, String>> form = new ArrayList<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.add(new Pair<>(nameValues[i], nameValues[i + 1] == null ? "" : nameValues[i + 1]));
        }
        return form;
    }

    private static <T> ServiceResult<T> post(ServerMethod method, List<Pair<String, String>> form, Type bodyType) throws IOException {
        return ZangiHTTPServices.getInstance().request(method, form, bodyType);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static ConfigurationService config() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    // ---- state

    /** Before registration: the engine runs, so that the identity is signed in once it is saved. */
    public void initialize() {
        if (!ZangiEngine.getInstance().isStarted()) {
            ZangiEngine.getInstance().start();
        }
    }

    /** Signed in to the server with the saved identity. */
    public boolean isRegistered() {
        return ZangiWrapper.isRegistered();
    }

    /** A random password of 8 letters and digits. */
    public String generatePassword() {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }

    /** Keeps the signed-in identity: the user name, number, country and access token. */
    public void saveRegistrationData(RegistrationInfo info, String number, String countryCode, String countryName,
                                     String countryIso, boolean isNewUser, String accessToken) {
        ConfigurationService config = config();
        String user = config.getString(IDENTITY_USERNAME, "");
        if (user.isEmpty()) {
            String userId = info == null ? null : info.getUserId();
            user = userId != null && !userId.isEmpty() ? userId : text(countryCode) + text(number);
            config.putString(IDENTITY_USERNAME, user.replaceAll("[^0-9A-Za-z@._-]", ""), true);
        }
        config.putString(IDENTITY_PHONE_NUMBER, text(number), true);
        config.putString(IDENTITY_COUNTRY_CODE, text(countryCode), true);
        config.putString(IDENTITY_COUNTRY_NAME, text(countryName), true);
        config.putString(ACTIVE_COUNTRY_ISO, text(countryIso), true);
        if (accessToken != null && !accessToken.isEmpty()) {
            config.putString(IDENTITY_PASSWORD, accessToken, true);
        }
    }

    // ---- checks before sign-in

    /** The caller's country: body {"countryCode": ISO}. */
    public void getLocation(com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.LOCATION, form(), Map.class));
    }

    /** Body "INVALID" (no such number), "NONE" (no user yet) or "true" (a user). */
    public void checkNumber(String number, String countryCode, com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.CHECK_NUMBER, form("number", number, "countryCode", countryCode), String.class));
    }

    /** Body "INVALID", or whether the number's user has a password ("true"/"false"). */
    public void checkNumberWithPassword(String number, String countryCode, com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.CHECK_IS_PASSWORD_EXIST, form("number", number, "countryCode", countryCode), String.class));
    }

    // ---- PIN

    /** Sends a PIN to the number, by SMS or (isReverseCall) by a call. */
    public void requestVerify(String number, String countryCode, String language, String countryIso, boolean isReverseCall,
                              com.zalrebex.zangi.core.callbacks.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.GET_VERIFY, form("number", number, "countryCode", countryCode,
                "language", language, "regionCode", countryIso, "call", String.valueOf(isReverseCall)), String.class));
    }

    /** Checks the PIN and sets the password; the body is the access token. */
    public void setVerify(String userId, String password, String pin, boolean isAutoAudio,
                          com.zalrebex.zangi.core.callbacks.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.SET_VERIFY, form("username", userId, "password", password, "pin", pin,
                "autoAudio", String.valueOf(isAutoAudio)), String.class));
    }

    // ---- passwords

    public void setPassword(String password, com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.SET_PASSWORD, form("password", password), String.class));
    }

    /** Body LoginResultItem; message "Please verify user." when the number still needs its PIN. */
    public void login(String userId, String password, com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        execute(callback, () -> post(ServerMethod.LOGIN_BY_PASSWORD, form("username", userId, "password", password), LoginResultItem.class));
    }

    // ---- sign-in (HTTPServices, body SignInResponse)

    private Callback<ServiceResult<SignInResponse>> deliverTo(Result post) {
        return new Callback<ServiceResult<SignInResponse>>() {
            @Override
            public void onResponse(Call<ServiceResult<SignInResponse>> call, Response<ServiceResult<SignInResponse>> response) {
                ServiceResult<SignInResponse> body = response.body();
                post.deliver(body != null ? body : new ServiceResult<SignInResponse>(false, null, "HTTP " + response.code()));
            }

            @Override
            public void onFailure(Call<ServiceResult<SignInResponse>> call, Throwable t) {
                post.deliver(null);
            }
        };
    }

    /** Sign-in with the password. */
    public void signIn(String userId, String password, String deviceToken, String deviceName, String platformVersion,
                       String appVersion, String engineVersion, String language, String platform, String pushToken,
                       com.zalrebex.zangi.core.callback.ServiceCallback callback) {
        callback.onPreExecute();
        HTTPServices.INSTANCE.requestSignInByPassword(text(userId), text(password), text(deviceToken), text(deviceName),
                text(platformVersion), text(appVersion), text(engineVersion), text(language), text(platform), text(pushToken),
                false, deliverTo(callback::onPostExecute));
    }

    /** Sign-in with the PIN sent to the number. */
    public void signIn(String userId, String verifyCode, String deviceToken, String deviceName, String platformVersion,
                       String appVersion, String engineVersion, String language, String platform, String modelSdk,
                       String pushToken, boolean isAutoAudio, String sessionKey, String countryCode, String regionCode,
                       boolean migrate, com.zalrebex.zangi.core.callbacks.ServiceCallback callback) {
        callback.onPreExecute();
        HTTPServices.INSTANCE.requestSignIn(text(userId), text(verifyCode), text(deviceToken), text(deviceName),
                text(platformVersion), text(appVersion), text(engineVersion), text(language), text(platform), text(pushToken),
                text(countryCode), text(regionCode), migrate, deliverTo(callback::onPostExecute));
    }
}
