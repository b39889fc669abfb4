/*
 * Drives the sign-up and sign-in flow as one activity that swaps screens in a single fragment
 * container. It keeps the user's entered data (country, number, email, password and several flags)
 * in fields that the screens read and write through the RegistrationHost methods. Every move goes
 * through show(), which either pushes a fragment tagged with the screen's enum name or runs a
 * server action whose callback calls show() again with the next screen. Server requests go through
 * the registration service, with a progress dialog shown around each one. Successful flows end in
 * a background save of the registration data, an engine start or reconnect, and a result returned
 * through finishActivityWithResult.
 */
package com.zalrebex.zangi.screens.register;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.navigation.AppController;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.common.PreferenceKeys;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.callback.ServiceCallback;
import com.zalrebex.zangi.core.model.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.RegistrationService;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.google.gson.Gson;
import com.x2one.flow.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class RegistrationActivity extends AbstractZangiActivity implements RegistrationHost {
    private static final String TAG = RegistrationActivity.class.getCanonicalName();
    /**
     * Public request code for callers that start this activity for a result; nothing in this class
     * reads it.
     */
    public static final int HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854;
    /**
     * Intent extra holding a RegistrationScreen that onCreate uses as the first screen; a missing
     * extra means ENTER_USER_ID.
     */
    public static final String BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY";
    /**
     * Key under which finishActivityWithResult puts the AppController value returned to the
     * caller.
     */
    public static final String BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY";
    /**
     * Intent extra read in onCreate; when true, the stored phone number is preloaded, and back
     * from the first screen finishes the activity instead of calling goToBackground.
     */
    public static final String BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE";
    /**
     * Replaced by a new instance on every visit to ENTER_USER_ID.
     */
    private EnterUserIdFragment enterUserIDFragment;
    private PinEntryFragment pinFragment;
    /**
     * User input collected across screens; getUserID combines the country code and number, and the
     * save task reads all of these fields.
     */
    private String mUserCountryIso;
    private String mUserCountryCode;
    private String mUserNumber;
    private String mUserCountryName;
    /**
     * Plain-text password, typed or generated; sent by setPasswordV3 and loginByPassword, and by
     * registerLogin unless the stored token is used.
     */
    private String mPassword;
    private boolean mIsPasswordManuallyMode;
    /**
     * Chooses REGISTER_USER over PIN_CODE after a generated password, and is passed to
     * saveRegistrationData.
     */
    private boolean mIsNewUser = false;
    /**
     * Starts empty rather than null because getUserID calls isEmpty on it; an empty value means
     * the ID is a phone number.
     */
    private String mUserEmail = "";

    /**
     * Saved as 1 or 0 in the RegistrationInfo; set to true only when GENERATE_PASSWORD runs.
     */
    private boolean mIsGeneratedPassword;
    private boolean mIsSignInWithPassword;
    /**
     * Only stored here for the screens to share; nothing in this class branches on it.
     */
    private boolean mIsAutoPinSuccessful;
    /**
     * Holds the latest save-and-start task so that a newer call can cancel one still pending.
     */
    private AsyncTask regOkAsyncTask;

    /**
     * Computed once when the activity is constructed. It is true only when the feature constant is
     * on and the persisted GETTING_STARTED_IS_ENDED flag is still false, so once
     * gettingStartedEnded writes that flag, later instances skip the intro screen.
     */
    private boolean mIsGettingStartedEnable = AppConstants.GETTING_STARTED_ENABLED && !NotificationEngine.getInstance().getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false);
    /**
     * Only stored and returned here, for the screens to share.
     */
    private boolean isForgetPassword;
    /**
     * Identity type chosen by a screen; onEmailSignIn sets it just before triggering back
     * navigation.
     */
    private IdentityType regCurrentScreenEnum = IdentityType.NONE;

    public enum IdentityType {
        NONE,
        EMAIL,
        PHONE,
        EMAILBACK,
        PHONEBACK
    }

    /**
     * Records the chosen identity type, then runs the same back handling as the device back key,
     * so the previous screen can read the value through getRegCurrentScreenEnum.
     */
    public void onEmailSignIn(IdentityType isEmail) {
        regCurrentScreenEnum = isEmail;
        this.onBackPressed();
    }

    /**
     * Every step of the flow. Fragment values push a back stack entry whose name is the enum's
     * name(). Action values (SET_PASSWORD, LOGIN_BY_PASSWORD, GENERATE_PASSWORD,
     * CHECK_ID_AND_PASSWORD, LOGIN_USER, REGISTER_USER, CONFIRM_FORGOTTEN_PASSWORD,
     * RESET_PASSWORD, HTTP_REGISTRATION_OK, FINISH_ACTIVITY_WITH_RESULT) run code in show()
     * without pushing an entry themselves.
     */
    public enum RegistrationScreen {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD
    }

    @Override
    public String getUserEmail() {
        return mUserEmail;
    }

    @Override
    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    @Override
    public void setIsForgetPassword(boolean isForgetPassword) {
        this.isForgetPassword = isForgetPassword;
    }

    @Override
    public boolean getIsForgetPassword() {
        return isForgetPassword;
    }

    public IdentityType getRegCurrentScreenEnum() {
        return regCurrentScreenEnum;
    }

    public void setRegCurrentScreenEnum(IdentityType regCurrentScreenEnum) {
        this.regCurrentScreenEnum = regCurrentScreenEnum;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        // On API 21 and above the separate shadow view is hidden; the null check allows layouts
        // that lack it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setShowHideAnimationEnabled(true);
            // The up arrow is routed to onBackPressed by onOptionsItemSelected, so it follows the
            // back key rules.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.arrow_back));
        }

        // Initialized before show(), since the first screen may be an action that calls this
        // service at once.
        getRegistrationService().initialize();

        RegistrationScreen type = null;
        RegistrationScreen startContentIndex;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives null, which falls back to ENTER_USER_ID below.
            type = (RegistrationScreen) intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY);
            boolean isPasswordManuallyMode = intent.getBooleanExtra(BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE, false);
            // Manual mode preloads the default country code and the phone number saved in
            // configuration, so a sign-in can run without the user typing an ID; sign-in with
            // password is switched on.
            if (isPasswordManuallyMode) {
                String countryCode = PhoneNumberUtils.getDefaultCountryCode();
                String phoneNumber = NotificationEngine.getInstance().getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "");
                setCountryCode(countryCode);
                setUserNumber(phoneNumber);
                setSignInWithPassword(true);
            }
            SetPasswordManuallyMode(isPasswordManuallyMode);
        }
        startContentIndex = type == null ? RegistrationScreen.ENTER_USER_ID : type;
        // Getting started, when enabled, overrides any requested screen; for example, an extra of
        // LOGIN_BY_PASSWORD is ignored while the intro has not ended.
        show(mIsGettingStartedEnable ? RegistrationScreen.GETTING_STARTED_SCREEN : startContentIndex);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With one or no entries on the back stack there is nothing to return to, so manual mode
     * finishes and other modes call goToBackground. With more than two entries and a PIN_CODE
     * fragment present, back pops only while that fragment is visible; if it exists but is hidden,
     * the app goes to background instead. Every other case uses the default pop.
     */
    @Override
    public void onBackPressed() {
        if (!back()) {
            if (isPasswordManuallyMode()) {
                finish();
            }else {
                goToBackground();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 2) {
            // Looked up by the tag show() gave it; null means PIN_CODE was never pushed or has
            // been removed.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("PIN_CODE");
            if (fragment != null) {
                if (fragment.isVisible()) {
                    super.onBackPressed();
                } else {
                    goToBackground();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow gets the same handling as the back key; super still runs and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarVisibility(boolean show) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            if (show) {
                actionbar.show();
            } else {
                actionbar.hide();
            }
        }
    }

    /**
     * Writes the title to the action bar only; with no action bar the call does nothing.
     */
    @Override
    public void setTitle(int titleId) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(titleId);
        }
    }

    public void SetPasswordManuallyMode(boolean isPasswordManuallyMode) {
        mIsPasswordManuallyMode = isPasswordManuallyMode;
    }

    @Override
    public boolean isPasswordManuallyMode() {
        return mIsPasswordManuallyMode;
    }

    @Override
    public boolean isNewUser() {
        return mIsNewUser;
    }

    @Override
    public void setIsNewUser(boolean isNewUser) {
        mIsNewUser = isNewUser;
    }

    @Override
    public void setCountryCode(String countryCode) {
        mUserCountryCode = countryCode;
    }

    @Override
    public String getCountryCode() {
        return mUserCountryCode;
    }

    @Override
    public void setCountryName(String countryName) {
        mUserCountryName = countryName;
    }

    @Override
    public String getCountryName() {
        return mUserCountryName;
    }

    @Override
    public String getCountryIso() {
        return mUserCountryIso;
    }

    @Override
    public void setCountryIso(String countryIso) {
        mUserCountryIso = countryIso;
    }

    @Override
    public void setUserNumber(String number) {
        mUserNumber = number;
    }

    @Override
    public String getUserNumber() {
        return mUserNumber;
    }

    /**
     * With no email, the ID is the country code followed by the number; for example, 374 and
     * 91234567 give 37491234567. With an email set, mUserNumber alone is returned. Email must not
     * be null here or isEmpty throws, and an unset country code is joined as the text null.
     */
    @Override
    public String getUserID() {
        if (getUserEmail().isEmpty()) {
            return getCountryCode() + getUserNumber();
        }
        return getUserNumber();
    }

    @Override
    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public boolean getSignInWithPassword() {
        return mIsSignInWithPassword;
    }

    /**
     * The argument is ORed with the constant, so when ALWAYS_SIGN_IN_WITH_PASSWORD is true, a
     * false argument still stores true.
     */
    @Override
    public void setSignInWithPassword(boolean isSignInwithPassword) {
        mIsSignInWithPassword = isSignInwithPassword || AppConstants.ALWAYS_SIGN_IN_WITH_PASSWORD;
    }

    public boolean getIsGeneratedPassword() {
        return mIsGeneratedPassword;
    }

    @Override
    public void setIsGeneratedPassword(boolean isGeneratedPassword) {
        mIsGeneratedPassword = isGeneratedPassword;
    }

    public boolean getIsAutoPinSuccessful() {
        return mIsAutoPinSuccessful;
    }

    @Override
    public void setIsAutoPinSuccessful(boolean isAutoPinSuccessful) {
        mIsAutoPinSuccessful = isAutoPinSuccessful;
    }

    /**
     * Toggles only the up arrow; the icon set in onCreate is kept for when it is shown again.
     */
    @Override
    public void setBackIconVisibility(boolean visibility) {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(visibility);
        }
    }

    /**
     * Dispatches by screen. Fragment screens replace the container and push one back stack entry
     * named after the enum; goBackTo, gettingStartedEnded and the PIN_CODE lookup in onBackPressed
     * depend on those names. commitAllowingStateLoss lets this run from server callbacks even
     * after the activity's state was saved. Action screens call the matching method or recurse
     * into show() with the next screen.
     */
    @Override
    public void show(RegistrationScreen value) {
        switch (value) {
            case SET_PASSWORD: {
                setPasswordV3();
            }
            break;
            case LOGIN_BY_PASSWORD: {
                loginByPassword();
            }
            break;
            case GETTING_STARTED_SCREEN: {
                GettingStartedFragment2 gsFragment = new GettingStartedFragment2();
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, gsFragment, value.name()).addToBackStack(value.name())
                        .commitAllowingStateLoss();
            }
            break;
            case ENTER_USER_ID: {
                enterUserIDFragment = new EnterUserIdFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, enterUserIDFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;
            case ENTER_PASSWORD_SCREEN: {
                EnterPasswordFragment enterPasswordFragment = new EnterPasswordFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, enterPasswordFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;
            case CREATE_PASSWORD_SCREEN: {
                CreatePasswordFragment createPasswordFragment = new CreatePasswordFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, createPasswordFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;
            // Creates a password locally, marks it as generated, then continues: a new user goes
            // to REGISTER_USER (a server login) and an existing user goes to PIN_CODE.
            case GENERATE_PASSWORD: {
                String pass = getRegistrationService().generatePassword();
                setIsGeneratedPassword(true);
                setPassword(pass);
                RegistrationScreen nextScreen = isNewUser() ? RegistrationScreen.REGISTER_USER : RegistrationScreen.PIN_CODE;
                try {
                    show(nextScreen);
                } catch (Throwable th) {
                    throw th;
                }
            }
            break;
            // The true flag makes a successful login continue to RESET_PASSWORD rather than
            // HTTP_REGISTRATION_OK.
            case CHECK_ID_AND_PASSWORD:
                registerLogin(true);
                break;
            case LOGIN_USER:
            case REGISTER_USER:
                registerLogin(false);
                break;
            case CONFIRM_FORGOTTEN_PASSWORD:
                approveNumberForgotPassword();
                break;
            // Trace: with sign-in-with-password off and a new user, RESET_PASSWORD leads to
            // GENERATE_PASSWORD, then REGISTER_USER, then registerLogin(false). With it on, the
            // user types a new password on CREATE_PASSWORD_SCREEN.
            case RESET_PASSWORD:
                show( getSignInWithPassword() ? RegistrationScreen.CREATE_PASSWORD_SCREEN : RegistrationScreen.GENERATE_PASSWORD);
                break;
            case PIN_CODE: {
                pinFragment = new PinEntryFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, pinFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;

            // Shows the permission screen and starts the save-and-start task without finishing;
            // the bundle tells the fragment which permission screen it is.
            case AUTO_PIN_SUCCESS_SCREEN: {
                Bundle permissionBundle = getBundle(RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                PermissionsFragment permissionsFragment = new PermissionsFragment();
                permissionsFragment.setArguments(permissionBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, permissionsFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
                // The save runs in the background while the permission screen is on display.
                saveInfoAndStartEngine(false);
            }
            break;
            case CONTACTS_PERMISSION_SCREEN: {
                Bundle permissionBundle = getBundle(RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
                PermissionsFragment permissionsFragment = new PermissionsFragment();
                permissionsFragment.setArguments(permissionBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, permissionsFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;
            case STORAGE_PERMISSION_SCREEN: {
                Bundle permissionBundle = getBundle(RegistrationScreen.STORAGE_PERMISSION_SCREEN);
                PermissionsFragment permissionsFragment = new PermissionsFragment();
                permissionsFragment.setArguments(permissionBundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, permissionsFragment, value.name()).addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;

            // The flag tells the account fragment that it is running inside registration.
            case ADD_PROFILE_SCREEN: {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_from_registration", true);
                MyAccountFragment myAccountFragment = new MyAccountFragment();
                myAccountFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.registration_fragment_container, myAccountFragment, value.name())
                        .addToBackStack(value.name()).commitAllowingStateLoss();
            }
            break;
            case HTTP_REGISTRATION_OK: {
                // Registration data is saved and the engine started first. The follow-up screens
                // then run in a fixed order: contacts permission, storage permission, profile
                // (only with getting started enabled), then finish once the save has run.
                saveInfoAndStartEngine(false);
                // 1006 and 1007 are the contacts and storage permission checks
                boolean isContactsPermissionGranted = PermissionHelper.checkPermission(this, 1006, false, null);
                boolean isStoragePermissionGranted = PermissionHelper.checkPermission(this, 1007, false, null);
                if (!isContactsPermissionGranted) {
                    show(RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
                } else if (!isStoragePermissionGranted) {
                    show(RegistrationScreen.STORAGE_PERMISSION_SCREEN);
                } else if (mIsGettingStartedEnable) {
                    show(RegistrationScreen.ADD_PROFILE_SCREEN);
                } else {
                    // This second call cancels the first task if it is still pending. A cancelled
                    // AsyncTask skips onPostExecute, so the engine start and the finish then come
                    // from this second task.
                    saveInfoAndStartEngine(true);
                }
            }
            break;
            // Reached from a screen that is done; returns SHOW_HOME_SCREEN to the caller.
            case FINISH_ACTIVITY_WITH_RESULT:
                finishActivityWithResult(RESULT_OK, AppController.SHOW_HOME_SCREEN);
                break;
        }
    }

    /**
     * Signs in with the user ID and password, sending device details with the request. On an ok
     * result, the access token and number are stored as the identity credentials, the HTTP
     * services are refreshed, and the save-and-start task runs with finishing. A wrong-password
     * message shows a retry or forgot dialog, and a null result shows a connection error.
     */
    private void loginByPassword() {
        // The device ID is created once and persisted, so later sign-ins send the same value.
        String mDeviceId = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
        if (mDeviceId == null) {
            mDeviceId = UUID.randomUUID().toString();
            getConfigurationService().saveString("PHONE_UDID.com.beint.zangi.core.c.b", mDeviceId, true);
        }

        String mDeviceName = Build.MANUFACTURER + " " + Build.DEVICE;
        String mOsVersion = Build.VERSION.RELEASE;
        String mAppVersion = "1.1.6";
        String currentUrl = ZangiWrapper.getUrlByType(ServerMethod.ENGINE_VERSION.ordinal());
        String mBrand = "2";
        String languageCode;
        // If UTF-8 encoding fails, the language falls back to en.
        try {
            languageCode = URLEncoder.encode(getCurrentLanguage(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, e.toString());
            languageCode = "en";
        }
        // Empty string when no registration ID has been stored.
        String regID = ZangiEngine.getInstance().getConfigurationService().getString(PreferenceKeys.registrationIdKey, "");
        getRegistrationService().signIn(getUserID(), getPassword(), mDeviceId, mDeviceName, mOsVersion, mAppVersion, currentUrl, languageCode, mBrand, regID, new ServiceCallback() {

            @Override
            public Object onPreExecute() {
                // A failed lookup is logged and leaves the message empty; the dialog still shows.
                String message = "";
                try {
                    message = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.show(RegistrationActivity.this, "", message, true);
                return null;
            }

            @Override
            public Object onPostExecute(final ServiceResult<?> serviceResult) {
                ProgressDialogHelper.dismiss();
                if (serviceResult != null) {
                    if (serviceResult.isOk()) {
                        // Even an ok result is checked for this phrase before its body is used;
                        // contains matches the phrase anywhere in the message.
                        String equalsErr = "Password is wrong";
                        if (serviceResult.getMessage() != null && serviceResult.getMessage().contains(equalsErr)) {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Manual mode resets the password; otherwise the user is sent
                                    // back to PIN_CODE.
                                    if (isPasswordManuallyMode()) {
                                        show(RegistrationScreen.RESET_PASSWORD);
                                    } else {
                                        show(RegistrationScreen.PIN_CODE);
                                    }
                                }
                            };
                            DialogUtils.showConfirmDialog(RegistrationActivity.this, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, onClickListener, false);
                            return null;
                        } else {
                            SignInResponse body = (SignInResponse) serviceResult.getBody();
                            // The returned access token is stored under the password key;
                            // saveInfoAndStartEngine and registerLogin read it back when
                            // USE_STORED_ACCESS_TOKEN is set.
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", body.getAccessToken());
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", body.getNumber());
                            HTTPServices.INSTANCE.refresh();
                            saveInfoAndStartEngine(true);
                            // Stored as Gson JSON only when the list is non-empty; a missing or
                            // empty list leaves any earlier value in place.
                            if (body.getVirtualNetworkList() != null && !body.getVirtualNetworkList().isEmpty()) {
                                getConfigurationService().putString("com.x2one.flow.VIRTUAL_NETWORK_LIST", new Gson().toJson(body.getVirtualNetworkList()));
                            }
                        }
                    } else if (serviceResult.getMessage() != null && (serviceResult.getMessage().equals("Invalid ID or password.") || serviceResult.getMessage().contains("Password is wrong"))) {
                        // In a failed result, the first phrase must match exactly and the second
                        // may appear anywhere. Any other failure message just closes the progress
                        // dialog and shows nothing.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (isPasswordManuallyMode()) {
                                    show(RegistrationScreen.RESET_PASSWORD);
                                } else {
                                    show(RegistrationScreen.PIN_CODE);
                                }
                            }
                        };
                        DialogUtils.showConfirmDialog(RegistrationActivity.this, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, onClickListener, false);
                    }
                } else {
                    // A null result means no response came back, so it is reported as a connection
                    // error.
                    DialogUtils.showErrorDialog(RegistrationActivity.this, R.string.not_connected_server_error, true);
                }
                return null;
            }
        });
    }

    /**
     * Returns the saved language code. For the default setting it returns the system language when
     * that language appears in the app's language array, and en otherwise; for example, a system
     * language of fr that is missing from the array gives en. A saved code is returned without
     * checking it against the array.
     */
    public String getCurrentLanguage() {
        String default_language = getConfigurationService().getString(AppConstants.languageCodeKey, "default");

        String[] langValArray = getResources().getStringArray(R.array.language_cod);

        ArrayList<String> langValList = new ArrayList<>(Arrays.asList(langValArray));

        if (default_language.equals("default")) {
            String systemLanguage = Locale.getDefault().getLanguage();
            if (langValList.contains(systemLanguage)) {
                default_language = systemLanguage;
            } else {
                default_language = "en";
            }

        }

        return default_language;
    }

    /**
     * Sends mPassword to the server. An ok result continues to HTTP_REGISTRATION_OK; a null result
     * and a failed result both show the same connection error dialog.
     */
    private void setPasswordV3() {
        getRegistrationService().setPassword(mPassword, new ServiceCallback() {

            @Override
            public Object onPreExecute() {
                String message = "";
                try {
                    message = getResources().getString(R.string.progress_text_register_login);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.show(RegistrationActivity.this, "", message, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> serviceResult) {
                ProgressDialogHelper.dismiss();
                if (serviceResult == null) {
                    DialogUtils.showErrorDialog(RegistrationActivity.this, R.string.not_connected_server_error, true);
                } else {
                    if (serviceResult.isOk()) {
                        show(RegistrationScreen.HTTP_REGISTRATION_OK);
                    } else {
                        DialogUtils.showErrorDialog(RegistrationActivity.this, R.string.not_connected_server_error, true);
                    }
                }
                return null;
            }


        });
    }

    /**
     * Tags a permission fragment with the screen it stands for, under the key reg_permisison_id.
     */
    private Bundle getBundle(RegistrationScreen enumValue) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("reg_permisison_id", enumValue);
        return bundle;
    }

    /**
     * Cancels an earlier task that is not yet cancelled. It then builds a RegistrationInfo on the
     * app executor and saves it through both the registration service and common storage. Back on
     * the main thread, it starts the notification engine or reconnects it, and finishes with
     * SHOW_HOME_SCREEN when finishWhenDone is true. cancel(false) does not interrupt a running
     * doInBackground, so an earlier save may still complete, but its onPostExecute is skipped.
     */
    private void saveInfoAndStartEngine(final boolean finishWhenDone) {
        if (regOkAsyncTask != null && !regOkAsyncTask.isCancelled()) {
            regOkAsyncTask.cancel(false);
        }
        regOkAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Empty string when no token has been stored; it is passed to saveRegistrationData
                // either way.
                String accessToken = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
                RegistrationInfo registrationInfo = new RegistrationInfo();
                registrationInfo.setUserId(getUserID());
                registrationInfo.setEmail(getUserEmail());
                // With the constant set, the stored token is saved in place of the typed password.
                registrationInfo.setPassword(AppConstants.USE_STORED_ACCESS_TOKEN ? accessToken : getPassword());
                registrationInfo.setGeneratedPassword(getIsGeneratedPassword() ? 1 : 0);
                getRegistrationService().saveRegistrationData(registrationInfo, getUserNumber(), getCountryCode(), getCountryName(), getCountryIso(), isNewUser(), accessToken);

                ZangiApplication.getInstance().getZangiCommonStorageService().saveRegistrationInfo(registrationInfo);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                NotificationEngine notificationEngine = (NotificationEngine) NotificationEngine.getInstance();
                // A started engine is not started twice; its connection is dropped and opened
                // again instead.
                if (!notificationEngine.isStarted()) {
                    Logger.debug(TAG, "Starts the engine from the splash screen");
                    notificationEngine.start();
                } else {
                    NotificationEngine.getInstance().getConnectionService().disconnect();
                    NotificationEngine.getInstance().getConnectionService().connect();
                }
                if (finishWhenDone) {
                    finishActivityWithResult(RESULT_OK, AppController.SHOW_HOME_SCREEN);
                }
            }
        }.executeOnExecutor(ZangiApplication.getAppExecutor(), new Void[0]);
    }

    /**
     * Logs in with the user ID and either the stored token or the typed password. On an ok result,
     * a Please verify user message (in any letter case) or a dummy body leads to PIN_CODE, and any
     * other message does nothing. A real body leads to RESET_PASSWORD when isResetPassword is
     * true, otherwise to HTTP_REGISTRATION_OK. On failure, only the two exact password messages
     * show the retry or forgot dialog.
     */
    private void registerLogin(final boolean isResetPassword) {
        String pass = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        getRegistrationService().login(getUserID(), AppConstants.USE_STORED_ACCESS_TOKEN ? pass : getPassword(), new ServiceCallback() {

            @Override
            public Object onPreExecute() {
                String message = "";
                try {
                    message = getResources().getString(R.string.progress_text_register_login);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.error(TAG, e.getMessage());
                }
                ProgressDialogHelper.show(RegistrationActivity.this, "", message, true);
                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> serviceResult) {
                ProgressDialogHelper.dismiss();
                if (serviceResult == null) {
                    DialogUtils.showErrorDialog(RegistrationActivity.this, R.string.not_connected_server_error, true);
                } else {
                    if (serviceResult.isOk()) {
                        if (serviceResult.getMessage() != null) {
                            if (serviceResult.getMessage().equalsIgnoreCase("Please verify user.")) {
                                show(RegistrationScreen.PIN_CODE);
                            }
                        } else if (((LoginResultItem) serviceResult.getBody()).isDummy()) {
                            show(RegistrationScreen.PIN_CODE);
                        } else {
                            RegistrationScreen nextScreen = isResetPassword ? RegistrationScreen.RESET_PASSWORD : RegistrationScreen.HTTP_REGISTRATION_OK;
                            show(nextScreen);
                        }
                    } else {
                        if (serviceResult.getMessage() != null && (serviceResult.getMessage().equals("Invalid ID or password.") || serviceResult.getMessage().equals("Password is wrong"))) {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Manual mode resets directly; otherwise it goes through
                                    // CONFIRM_FORGOTTEN_PASSWORD, which also ends in
                                    // RESET_PASSWORD.
                                    if (isPasswordManuallyMode()) {
                                        show(RegistrationScreen.RESET_PASSWORD);
                                    } else {
                                        show(RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
                                    }
                                }
                            };
                            DialogUtils.showConfirmDialog(RegistrationActivity.this, R.string.invalid_passweord, R.string.password_not_correct_invalid, R.string.button_try_again, R.string.forgot_pass_btn, null, onClickListener, false);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Forgotten-password confirmation passes straight through to RESET_PASSWORD.
     */
    private void approveNumberForgotPassword() {
        show(RegistrationScreen.RESET_PASSWORD);
    }

    /**
     * Pops every entry above the named screen while keeping that screen (flag 0). The pop is
     * queued rather than run at once, so the count read next is the one before the pop takes
     * effect.
     */
    @Override
    public boolean goBackTo(RegistrationScreen screen) {
        getSupportFragmentManager().popBackStack(screen.name(), 0);
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    /**
     * True when there is an earlier screen to pop to; a stack holding only the first screen counts
     * as one and gives false.
     */
    public boolean back() {
        return getSupportFragmentManager().getBackStackEntryCount() > 1;
    }

    /**
     * Clears the flag on this instance only; a new instance computes it again from the constant
     * and the persisted flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsGettingStartedEnable = false;
    }

    @Override
    public void gettingStartedEnded() {
        NotificationEngine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        getSupportFragmentManager().popBackStack(RegistrationScreen.GETTING_STARTED_SCREEN.name(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        show(RegistrationScreen.ENTER_USER_ID);
    }

    /**
     * The result goes to the parent activity when this one is embedded, otherwise to this
     * activity; the AppController value is sent under BUNDLE_REGISTRATION_FINISH_RESULT_KEY.
     */
    public void finishActivityWithResult(int result, AppController appController) {
        Intent intent = new Intent();
        intent.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, appController);
        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (getParent() == null));
        if (getParent() == null) {
            setResult(result, intent);

        } else {
            getParent().setResult(result, intent);

        }
        finish();
    }

    /**
     * Each call looks the service up from the notification engine instead of keeping it in a
     * field.
     */
    private RegistrationService getRegistrationService() {
        return NotificationEngine.getInstance().getRegistrationService();
    }
}
