/*
 * Runs the registration screen where the user enters the verification code, including the
 * countdown, resend and audio-call options and automatic code capture. onCreateView either asks
 * the server to send a code (requestVerifyCode) or only starts the countdown, then starts the
 * automatic receivers. startPinTimer picks a timeout per PinStage and showPinStage lays out the
 * text and buttons for that stage; when a countdown ends the screen falls back to PIN_AUDIO_INFO.
 * Four typed characters, an SMS, a broadcast caller number or a recent call-log entry all end in
 * checkPin or signInByEmail. On success the returned token goes into settings, HTTPServices is
 * refreshed and the host activity shows the next screen.
 */
package com.zalrebex.zangi.screens.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AppEngine;
import com.zalrebex.zangi.CallbackCountDownTimer;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.callbacks.ServiceCallback;
import com.zalrebex.zangi.core.common.FeatureFlags;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PreferenceKeys;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.google.gson.Gson;
import com.x2one.flow.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Enter the pin we received by SMS or Audio Call for registration
 */

public class PinEntryFragment extends BaseScreenFragment {

    private static final String TAG = PinEntryFragment.class.getCanonicalName();

    /**
     * Screen states that drive both showPinStage's layout and startPinTimer's timeout: PIN_SMS
     * counts down 90 s, the two audio stages 20 s, PIN_AUDIO_INFO shows the audio or resend
     * option, and PIN_LIMIT_REACHED hides every control.
     */
    public enum PinStage {
        PIN_SMS, PIN_AUDIO_INFO, PIN_LIMIT_REACHED, PIN_AUDIO_TIME, PIN_AUDIO_CALL
    }

    /**
     * Host activity cached in onCreate; other code reads the host again through
     * getRegistrationActivity(), which returns null once the fragment is detached.
     */
    private RegistrationActivity registrationActivity;

    private TextView infoText;
    private TextView timerText;
    private LinearLayout timerBackground;
    private Button sendEmailButton;
    private Button sendAudioButton;
    private EditText pinEditText;
    private TextView changeNumberText;

    private TextView tooManyAttemptsText;
    /**
     * Formatted info messages, first filled in initViews and then rebuilt by showPinStage for each
     * stage before they are set on infoText.
     */
    private String pinCodeMessage;
    private String checkPhoneMessage;
    private String userId;
    private String userEmail;

    /**
     * Countdown for the current stage; startPinTimer cancels the previous one before replacing it,
     * so only one countdown runs at a time.
     */
    private CountDownTimer verifyTimer;

    private View rootView;

    /**
     * Device and client details filled in initViews and passed unchanged to signIn and
     * requestSignInByEmail.
     */
    private String deviceUdid;
    private String deviceName;
    private String osVersion;
    private String appVersion;
    private String serverUrl;
    private String clientType;
    private String storedPhone;
    private String sessionKey;
    private String encodedUdid;
    private String modelSdk;

    /**
     * A null field means that receiver is not registered; the register and unregister methods rely
     * on this to run at most once each.
     */
    private BroadcastReceiver callReceiver = null;
    private BroadcastReceiver smsReceiver = null;

    /**
     * Length of the call-log polling window; readLastCallNumber also uses it to judge whether a
     * call is recent enough.
     */
    private final long timeoutMs = 90000; // Read timeout in milliseconds
    private CountDownTimer phoneReadTimer = null;
    /**
     * Updated on every polling tick, so a stopped and restarted poll resumes from the time left
     * instead of the full 90 s: if it is stopped after 30 s, remainingMillis is about 60000 and
     * the new timer runs about 60 s more.
     */
    private long remainingMillis = timeoutMs;
    /**
     * Codes that failed checkPin; the call-log poll skips any number already in this list so the
     * same failing number is not retried every tick.
     */
    private List<String> attemptedNumbers = new ArrayList<>();
    /**
     * The call log is read every 5 s, so a full 90 s window gives at most about 18 reads.
     */
    private int tickIntervalMs = 5000;

    /**
     * Clickable span that sends the user back to the user-id entry screen; updateDrawState keeps
     * the default link color but drops the underline.
     */
    ClickableSpan spanCallback = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            Logger.d(TAG, "REGISTRATION spanCallback onClick()");
            getRegistrationActivity().goBackTo(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
        }
    };

    public PinEntryFragment() {
        super();
    }

    /**
     * The cast requires the host to be a RegistrationActivity, and returning it as
     * RegistrationHost compiles only because that class is one. When the fragment is detached,
     * getActivity() is null and so is the result.
     */
    public RegistrationHost getRegistrationActivity() {
        Activity activity = getActivity();
        return (RegistrationActivity) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The link's current text acts as the mode flag: showPinStage sets it to change_email in the
     * email flow, so a click returns to email entry; any other text returns to phone entry.
     */
    private View.OnClickListener changeNumberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(changeNumberText.getText().equals(getString(R.string.change_email))) {
                registrationActivity.onEmailSignIn(RegistrationActivity.IdentityType.EMAILBACK);
            } else {
                registrationActivity.onEmailSignIn(RegistrationActivity.IdentityType.PHONEBACK);
            }

        }
    };

    /**
     * The button's label chooses the action. showPinStage sets resend_code in the email flow,
     * which sends a new email code; email_sign_in switches to email sign-in; send_email opens a
     * support mail draft. Any other label does nothing.
     */
    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(sendEmailButton.getText().equals(getString(R.string.resend_code))) {
                validateByEmail(getRegistrationActivity().getUserEmail(), getRegistrationActivity().getCountryIso());
            } else if(sendEmailButton.getText().equals(getString(R.string.email_sign_in))) {
                registrationActivity.onEmailSignIn(RegistrationActivity.IdentityType.EMAILBACK);
            } else if(sendEmailButton.getText().equals(getString(R.string.send_email))) {
                sendSupportEmail();
            }
        }
    };

    /**
     * PIN_AUDIO_TIME makes requestVerifyCode ask for a reverse call instead of an SMS, and a
     * success starts the 20 s audio countdown.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestVerifyCode(PinStage.PIN_AUDIO_TIME, true);
        }
    };

    private TextWatcher pinTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Submits only when the text reaches exactly four characters, so typing a fifth one
            // submits nothing. Email flow goes to signInByEmail; otherwise checkPin runs with
            // errors shown and without the automatic flags.
            if (editable.length() == 4) {
                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK)) {
                    signInByEmail(editable.toString());
                } else {
                    checkPin(editable.toString(), true, false, false);
                }
            }
        }
    };

    /**
     * Order matters: the layout must be inflated before initViews looks up views, and the user id
     * and email must be read before initViews formats messages with them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle sawedInstance) {
        rootView = inflater.inflate(R.layout.enter_pin, container, false);
        userId = getRegistrationActivity().getUserID();
        userEmail = getRegistrationActivity().getUserEmail();
        initViews();

        // When the host reports a new user or is in the email flow, no request is sent here and
        // only the 90 s countdown starts; otherwise an SMS code is requested without a progress
        // dialog.
        boolean isEmailBack = getRegistrationActivity().isNewUser();

        if (registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK) || isEmailBack) {
            startPinTimer(PinStage.PIN_SMS);
        } else {
            requestVerifyCode(PinStage.PIN_SMS, false);
        }
        // Auto-capture starts right after the first request, so an SMS or call that arrives
        // quickly is still caught.
        startReceivers();

        return rootView;
    }

    private void initViews() {
        getRegistrationActivity().setTitle(R.string.title_enter_pin);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(true);
        // The device id is created once, stored in the config service and reused on later runs, so
        // sign-in requests keep sending the same id.
        deviceUdid = getConfigService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);
        if (deviceUdid == null) {
            deviceUdid = UUID.randomUUID().toString();
            getConfigService().putString("PHONE_UDID.com.beint.zangi.core.c.b", deviceUdid, true);
        }
        // Only URLEncoder.encode throws the checked exception here; if it does, clientType,
        // modelSdk and storedPhone are never assigned and stay null.
        try {
            deviceName = Build.MANUFACTURER + " " + Build.DEVICE;
            osVersion = Build.VERSION.RELEASE;
            appVersion = "1.1.6";
            serverUrl = ZangiWrapper.getUrlByType(ServerMethod.ENGINE_VERSION.ordinal());
            encodedUdid = URLEncoder.encode(getDeviceIdentifier(), "UTF-8");
            clientType = "2";
            modelSdk = ZangiApplication.getModelSDKString();
            storedPhone = AppEngine.getInstance().getSettingsService().getString(PreferenceKeys.registrationIdKey, "");
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, e.toString());
        }


        pinCodeMessage = String.format(getResources().getString(R.string.send_pin_code_reg), userId);
        checkPhoneMessage = String.format(getResources().getString(R.string.check_phone_number), userId);

        pinEditText = (EditText) rootView.findViewById(R.id.pin_code);
        // Removing before adding keeps a repeated initViews call (as from onConfigurationChanged)
        // from attaching the watcher twice to the same EditText, which would submit each code
        // twice.
        pinEditText.removeTextChangedListener(pinTextWatcher);
        pinEditText.addTextChangedListener(pinTextWatcher);
        // setLetterSpacing exists only from API 21, so older devices show the code without the
        // extra spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinEditText.setLetterSpacing((float) 0.5);
        }
        pinEditText.setHint("----");
        infoText = (TextView) rootView.findViewById(R.id.info_text);
        timerText = (TextView) rootView.findViewById(R.id.timer_text);
        changeNumberText = (TextView) rootView.findViewById(R.id.change_number_textview);
        timerBackground = (LinearLayout) rootView.findViewById(R.id.timer_text_bg);
        sendEmailButton = (Button) rootView.findViewById(R.id.send_email_btn);
        sendAudioButton = (Button) rootView.findViewById(R.id.send_audio_pin_btn);
        tooManyAttemptsText = (TextView) rootView.findViewById(R.id.to_manyAttemps_textView);
        sendEmailButton.setOnClickListener(resendClickListener);
        sendAudioButton.setOnClickListener(audioClickListener);
        changeNumberText.setOnClickListener(changeNumberClickListener);
    }

    /**
     * Views are rebound on the same rootView and the PIN_SMS layout is drawn with a 0 s value,
     * whatever stage was showing before the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
        showPinStage(PinStage.PIN_SMS, 0);
    }

    /**
     * Converts the timeout to whole seconds for display, e.g. 90000 ms becomes "90"; integer
     * division drops any remainder, so 20500 would show "20".
     */
    private void showPinStage(PinStage stage, long timeout) {
        long timeoutSeconds = timeout / 1000;
        // Resources and views are not touched once the host is gone or finishing, since this can
        // be reached from server callbacks and timers after the user has left.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        switch (stage) {
            case PIN_SMS:
                pinCodeMessage = String.format(getResources().getString(R.string.send_pin_code_reg_call), userId);
                // The highlight covers the '+' plus the user id: with '+' at index 10 and an
                // 11-character id, the span runs from 10 to 22, exclusive.
                int startIndex = pinCodeMessage.indexOf('+');
                int stopIndex = startIndex + userId.length() + 1;
                infoText.setText(highlightPhone(pinCodeMessage, startIndex, stopIndex));

                int startIndex2 = 22; // Fixed highlight start used for the e-mail message
                int stopIndex2;

                // In the email flow the message names the email address and the link is relabelled
                // change_email, which changeNumberClickListener later checks; the phone flow
                // starts the highlight at the '+' in its own template.
                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK)) {
                    pinCodeMessage = String.format(getResources().getString(R.string.send_pin_code_reg_when_email_true), userEmail);
                    changeNumberText.setText(R.string.change_email);
                } else {
                    pinCodeMessage = String.format(getResources().getString(R.string.send_pin_code_reg), userId);
                    startIndex2 = pinCodeMessage.indexOf('+');
                }

                // The span length follows whichever identifier the message shows: the email's
                // length in the email flow, the user id's otherwise, plus one in both cases.
                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK)) {
                    stopIndex2 = startIndex2 + userEmail.length() + 1;
                } else {
                    stopIndex2 = startIndex2 + userId.length() + 1;
                }

                // This is the text that stays on screen for PIN_SMS; the earlier setText is
                // replaced here.
                infoText.setText(highlightPhone(pinCodeMessage, startIndex2, stopIndex2));

                // The countdown is visible and both resend buttons are hidden while waiting for
                // the SMS.
                timerText.setText(String.valueOf(timeoutSeconds));
                infoText.setVisibility(View.VISIBLE);
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioButton.setVisibility(View.GONE);
                break;
            // No countdown runs in this stage; the phone flow offers the audio-call button, while
            // the email flow swaps it for the resend button labelled resend_code.
            case PIN_AUDIO_INFO:
                timerText.setText("");
                infoText.setVisibility(View.VISIBLE);
                timerBackground.setVisibility(View.GONE);
                sendAudioButton.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                checkPhoneMessage = String.format(getResources().getString(R.string.check_phone_number_auto_call), userId);

                startIndex = checkPhoneMessage.indexOf('+');
                stopIndex = startIndex + userId.length() + 1;
                infoText.setText(highlightPhone(checkPhoneMessage, startIndex, stopIndex));

                startIndex2 = 22;
                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK)) {
                    sendAudioButton.setVisibility(View.GONE);
                    sendEmailButton.setVisibility(View.VISIBLE);
                    sendEmailButton.setText(R.string.resend_code);
                    checkPhoneMessage = String.format(getResources().getString(R.string.resend_code_text), userEmail);
                    changeNumberText.setText(R.string.change_email);
                } else {
                    startIndex2 = checkPhoneMessage.indexOf('+');
                }

                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAILBACK)) {
                    stopIndex2 = startIndex2 + userEmail.length() + 1;
                } else {
                    stopIndex2 = startIndex2 + userId.length() + 1;
                }
                infoText.setText(highlightPhone(checkPhoneMessage, startIndex2, stopIndex2));
                break;
            // Starting a reverse-call request here means the countdown is redrawn only after the
            // server answers, through startPinTimer(PIN_AUDIO_TIME).
            case PIN_AUDIO_CALL:
                timerText.setText(String.valueOf(timeoutSeconds));
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                requestVerifyCode(PinStage.PIN_AUDIO_TIME, true);
                break;
            // Same message as the SMS stage but with the shorter audio countdown, and no resend
            // option until it ends.
            case PIN_AUDIO_TIME:
                pinCodeMessage = String.format(getResources().getString(R.string.send_pin_code_reg_call), userId);
                startIndex = pinCodeMessage.indexOf('+');
                stopIndex = startIndex + userId.length() + 1;
                infoText.setText(highlightPhone(pinCodeMessage, startIndex, stopIndex));
                timerText.setText(String.valueOf(timeoutSeconds));
                timerBackground.setVisibility(View.VISIBLE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioButton.setVisibility(View.GONE);
                break;
            // Hides every control; requestVerifyCode then shows tooManyAttemptsText so the user
            // sees only the limit notice.
            case PIN_LIMIT_REACHED:
                infoText.setVisibility(View.GONE);
                timerBackground.setVisibility(View.GONE);
                sendEmailButton.setVisibility(View.GONE);
                sendAudioButton.setVisibility(View.GONE);
                changeNumberText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        Logger.d(TAG, "TIMER_TEXT = " + timerText.getText().toString());
    }

    /**
     * Colors the characters from startIndex up to, but not including, stopIndex in the app's main
     * color. Callers must pass a range inside target, because setSpan rejects ranges outside the
     * text.
     */
    private SpannableString highlightPhone(String target, int startIndex, int stopIndex) {
        SpannableString s = new SpannableString(target);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.app_main_color)), startIndex, stopIndex, 0);
        return s;
    }


    /**
     * Asks the server to email a new code. Every path dismisses the progress dialog first; success
     * restarts the 90 s PIN_SMS countdown, a server refusal shows the server's own message, and a
     * missing body or network failure shows the generic not-connected error.
     */
    protected void validateByEmail(String email, String countryCode) {
        String title = getResources().getString(R.string.progress_text_set_verify);
        ProgressDialogHelper.show(getActivity(), "", title, true);
        HTTPServices.INSTANCE.requestValidateByEmail(email, countryCode, new Callback<ServiceResult<String>>() {
            @Override
            public void onResponse(Call<ServiceResult<String>> call, Response<ServiceResult<String>> response) {
                ProgressDialogHelper.dismiss();
                if (response != null && response.body() != null && response.body().isOk()) {
                    startPinTimer(PinStage.PIN_SMS);
                } else if(response != null && response.body() != null && !response.body().isOk()) {
                    DialogUtils.showAlert(getActivity(), response.body().getMessage(), false);
                }  else {
                    showAlertDialog(R.string.not_connected_server_error);
                }
            }

            @Override
            public void onFailure(Call<ServiceResult<String>> call, Throwable t) {
                ProgressDialogHelper.dismiss();
                showAlertDialog(R.string.not_connected_server_error);
            }
        });

    }

    /**
     * Every stage except PIN_SMS is sent as a reverse call. With NUMBER_SIGN_IN the number comes
     * from the host, falling back to the cached activity when detached; otherwise the user id is
     * sent.
     */
    private void requestVerifyCode(final PinStage stage, final boolean showProgress) {
        boolean isReverseCall = stage != PinStage.PIN_SMS;
        String phone = "";
        if (FeatureFlags.NUMBER_SIGN_IN) {
            if (getRegistrationActivity() != null) {
                phone = getRegistrationActivity().getUserNumber();
            } else if (registrationActivity != null){
                phone = registrationActivity.getUserNumber();
            }
        } else {
            phone = userId;
        }


        String countryCode = getRegistrationActivity().getCountryCode();
        String language = Locale.getDefault().getLanguage();
        String countryIso = getRegistrationActivity().getCountryIso();
        // The request also carries the country code, ISO country and device language taken just
        // above.
        getRegistrationService().requestVerify(phone, countryCode, language, countryIso, isReverseCall, new ServiceCallback() {
                    @Override
                    public Object onPreExecute() {
                        String title = "";
                        try {
                            title = getResources().getString(R.string.progress_text_get_verify);
                        } catch (IllegalStateException | Resources.NotFoundException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                        if (showProgress) {
                            ProgressDialogHelper.show(getActivity(), "", title, true);
                        }
                        // The running countdown is cancelled before the request, so it cannot
                        // switch the screen to PIN_AUDIO_INFO while the answer is pending.
                        cancelVerifyTimer();
                        Logger.d(TAG, "REGISTRATION getVerify() onPreExecute");
                        return null;
                    }

                    @Override
                    public Object onPostExecute(ServiceResult<?> result) {
                        Logger.d(TAG, "REGISTRATION getVerify() onPostExecute");
                        if (showProgress) {
                            ProgressDialogHelper.dismiss();
                        }
                        // Success starts the countdown for the requested stage. Of the refusals,
                        // only the two limit messages (compared ignoring case) change the screen;
                        // a null result offers a retry dialog that repeats the same request with
                        // progress shown.
                        if (result != null) {
                            if (result.isOk()) {
                                startPinTimer(stage);
                            } else {
                                if (result.getMessage().equalsIgnoreCase("daily limit reached") || result.getMessage().equalsIgnoreCase("Attempt limit reached")) {
                                    showPinStage(PinStage.PIN_LIMIT_REACHED, 0);
                                    tooManyAttemptsText.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            DialogInterface.OnClickListener onRetryListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestVerifyCode(stage, true);
                                }
                            };
                            DialogUtils.showDialog(getActivity(), R.string.titel_zangi, R.string.not_connected,
                                    R.string.button_try_again, onRetryListener, true);
                        }
                        return null;
                    }
                }
        );
    }

    /**
     * Input is disabled while the request is pending so a second four-character entry cannot
     * submit again; every callback path enables it again.
     */
    private void signInByEmail(final String verifyCode) {
        pinEditText.setEnabled(false);

        String title = "";
        try {
            title = getResources().getString(R.string.progress_text_set_verify);
        } catch (IllegalStateException | Resources.NotFoundException e) {
            Logger.e(TAG, e.getMessage());
        }
        ProgressDialogHelper.show(getActivity(), "", title, true);
        HTTPServices.INSTANCE.requestSignInByEmail(getRegistrationActivity().getCountryIso(),
                deviceName, osVersion, appVersion, clientType, deviceUdid, verifyCode, getRegistrationActivity().getUserEmail(),
                serverUrl, encodedUdid, new Callback<ServiceResult<EmailRegistrationResponse>>() {
                    @Override
                    public void onResponse(Call<ServiceResult<EmailRegistrationResponse>> call, Response<ServiceResult<EmailRegistrationResponse>> response) {
                        pinEditText.setEnabled(true);
                        ProgressDialogHelper.dismiss();
                        if (response != null && response.body() != null) {
                            if (response.body().isOk() && response.body().getBody() != null) {
                                // On success the device token is stored under the identity key and
                                // HTTPServices is refreshed, presumably to pick it up; the
                                // username becomes the user number and the config is marked
                                // registered before the attached check, so these writes happen
                                // even if the screen has closed.
                                EmailRegistrationResponse emailRegistrationResponse = response.body().getBody();
                                Logger.d(TAG, "x_access_token received");

                                AppEngine.getInstance().getSettingsService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", emailRegistrationResponse.getDeviceToken());
                                HTTPServices.INSTANCE.refresh();
                                getRegistrationActivity().setUserNumber(emailRegistrationResponse.getUsername());
                                getConfigService().putBoolean("isRegistred", true, true);

                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                            } else {
                                DialogUtils.showTextDialog(getActivity(), R.string.verification_failed_title,
                                        response.body().getMessage(), R.string.button_try_again, null, true);
                            }
                        } else {
                            showAlertDialog(R.string.not_connected_server_error);
                        }

                        // Any failed outcome, with no body or not ok, restarts auto-capture.
                        // Calling startReceivers when they already run is harmless, because each
                        // register method and startPhoneReadTimer returns early when its field is
                        // set.
                        if (response == null || response.body() == null || (response.body() != null && !response.body().isOk())) {
                            startReceivers();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceResult<EmailRegistrationResponse>> call, Throwable t) {
                        pinEditText.setEnabled(true);
                        ProgressDialogHelper.dismiss();
                        showAlertDialog(R.string.not_connected_server_error);
                    }
                });

    }

    /**
     * Stops all auto-capture first so no further candidate codes arrive while this one is checked.
     * showErrors is false for automatic sources so wrong guesses fail silently; isAutoPin picks
     * the success screen; isAutoAudio is forwarded to the server.
     */
    private void checkPin(final String verifyCode, final boolean showErrors, final boolean isAutoPin, final boolean isAutoAudio) {
        stopReceivers();
        Logger.d(TAG, "Checking pin isAutoPin " + isAutoPin + " isAutoAudio " + isAutoAudio);
        getRegistrationService().signIn(
                userId, verifyCode, deviceUdid,
                deviceName, osVersion, appVersion, serverUrl, encodedUdid, clientType, modelSdk, storedPhone,
                isAutoAudio, sessionKey, getRegistrationActivity().getCountryCode(), getRegistrationActivity().getCountryIso(), false,
                new ServiceCallback() {
                    @Override
                    public Object onPreExecute() {
                        pinEditText.setEnabled(false);
                        String title = "";
                        try {
                            title = getResources().getString(R.string.progress_text_set_verify);
                        } catch (IllegalStateException | Resources.NotFoundException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                        // The progress dialog is shown only while the host is alive; the input has
                        // already been disabled either way.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return null;
                        }
                        ProgressDialogHelper.show(getActivity(), "", title, true);

                        return null;
                    }

                    @Override
                    public Object onPostExecute(ServiceResult<?> result) {
                        pinEditText.setEnabled(true);
                        ProgressDialogHelper.dismiss();
                        if (result != null) {
                            if (result.isOk()) {
                                if (result.getMessage() != null) {
                                    // The server can answer ok and still carry this message, so it
                                    // is treated as a wrong code, with the dialog shown only for
                                    // typed codes.
                                    if (result.getMessage().equals("ERROR: invalide verifycode")) {
                                        if (showErrors) {
                                            DialogUtils.showDialog(getActivity(), R.string.verification_failed_title,
                                                    R.string.verification_failed_message, R.string.button_try_again, null, true);
                                        }
                                    } else {
                                        // With NUMBER_SIGN_IN this single call completes sign-in:
                                        // the body is read as a SignInResponse, its access token
                                        // is stored and HTTPServices refreshed, and a non-empty
                                        // virtual network list is saved as JSON. Without the flag,
                                        // signInWithPin performs a second verification step.
                                        if (FeatureFlags.NUMBER_SIGN_IN) {
                                            SignInResponse signInResponse = (SignInResponse) result.getBody();
                                            Logger.d(TAG, "x_access_token received");
                                            AppEngine.getInstance().getSettingsService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.getAccessToken());
                                            HTTPServices.INSTANCE.refresh();

                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                getRegistrationActivity().setIsAutoPinSuccessful(isAutoPin);
                                                // Automatic codes go to the auto-success screen
                                                // unless the host is in password-manual mode; typed
                                                // codes go straight to HTTP_REGISTRATION_OK.
                                                if (isAutoPin && !getRegistrationActivity().isPasswordManuallyMode()) {
                                                    getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                                                } else {
                                                    getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                                                }
                                            }

                                            if(signInResponse.getVirtualNetworkList() != null && !signInResponse.getVirtualNetworkList().isEmpty()) {
                                                String listStr = new Gson().toJson(signInResponse.getVirtualNetworkList());
                                                getConfigService().putString("com.x2one.flow.VIRTUAL_NETWORK_LIST", listStr);
                                            }


                                        } else {
                                            signInWithPin(verifyCode, isAutoPin, isAutoAudio);
                                        }
                                    }
                                } else {
                                    // An ok result with no message continues only without
                                    // NUMBER_SIGN_IN; with the flag set, nothing further happens.
                                    if (!FeatureFlags.NUMBER_SIGN_IN) {
                                        signInWithPin(verifyCode, isAutoPin, isAutoAudio);
                                    }
                                }
                            } else {
                                // Among refusals, only this exact message produces a dialog, and
                                // only when showErrors is set; other refusals are silent.
                                if (result.getMessage() != null && result.getMessage().equals("Pin code is not valid")) {
                                    if (showErrors) {
                                        DialogUtils.showDialog(getActivity(), R.string.verification_failed_title,
                                                R.string.verification_failed_message, R.string.button_try_again, null, true);
                                    }
                                }
                            }
                        } else {
                            showMessage(R.string.not_connected_server_error);
                        }
                        // This add runs only for a non-null refusal; the check below also covers a
                        // null result and the ok-but-invalid message.
                        if ((result == null || (result != null && !result.isOk())) && result != null) {
                            attemptedNumbers.add(verifyCode);
                        }
                        // A failed code is not read from the call log again once the receivers restart.
                        if ((result == null || !result.isOk() || "ERROR: invalide verifycode".equals(result.getMessage())) && isAdded()) {
                            attemptedNumbers.add(verifyCode);
                            // isAdded() in the check keeps the receivers from restarting after the
                            // fragment has left its activity, since registering them needs
                            // getActivity().
                            startReceivers();
                        }
                        return null;
                    }
                });
    }

    /**
     * Second verification step used without NUMBER_SIGN_IN; it sends the host's user id and
     * password with the code. The local userId shadows the field, so the host's current value is
     * used.
     */
    private void signInWithPin(String verifyCode, final boolean isAutoPin, final boolean isAutoAudio) {
        final String userId = getRegistrationActivity().getUserID();
        final String password = getRegistrationActivity().getPassword();
        String pin = verifyCode;
        getRegistrationService().setVerify(userId, password, pin, isAutoAudio, new ServiceCallback() {

            @Override
            public Object onPreExecute() {
                String title = "";
                try {
                    title = getResources().getString(R.string.progress_text_set_verify);
                } catch (IllegalStateException | Resources.NotFoundException e) {
                    Logger.e(TAG, e.getMessage());
                }
                ProgressDialogHelper.show(getActivity(), "", title, true);

                return null;
            }

            @Override
            public Object onPostExecute(ServiceResult<?> result) {
                ProgressDialogHelper.dismiss();
                if (result != null) {
                    if (result.isOk()) {
                        // Unlike checkPin, the wrong-code dialogs here appear whatever the source
                        // of the code, because showErrors is not passed on.
                        if (result.getMessage() != null && result.getMessage().equals("ERROR: invalide verifycode")) {
                            DialogUtils.showDialog(getActivity(), R.string.verification_failed_title,
                                    R.string.verification_failed_message, R.string.button_try_again, null, true);
                        } else {
                            // Records whether the code came from auto-capture and then picks the
                            // same success screen as checkPin.
                            getRegistrationActivity().setIsAutoPinSuccessful(isAutoPin);
                            if (isAutoPin && !getRegistrationActivity().isPasswordManuallyMode()) {
                                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.AUTO_PIN_SUCCESS_SCREEN);
                            } else {
                                getRegistrationActivity().show(RegistrationActivity.RegistrationScreen.HTTP_REGISTRATION_OK);
                            }
                        }
                    } else {
                        if (result.getMessage() != null) {
                            if (result.getMessage().equals("Pin code is not valid")) {
                                DialogUtils.showDialog(getActivity(), R.string.verification_failed_title,
                                        R.string.verification_failed_message, R.string.button_try_again, null, true);
                            }
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error);
                }

                // && binds tighter than ||, so this reads as result == null || (!result.isOk() &&
                // result != null): receivers restart on a null or refused result, but not on an ok
                // result carrying the invalid-code message.
                if (result == null || (result != null && !result.isOk()) && result != null) {
                    startReceivers();
                }
                return null;
            }
        });
    }

    /**
     * The old countdown is cancelled before the new one is built. PIN_SMS gets 90000 ms, every
     * other listed stage 20000 ms, and PIN_LIMIT_REACHED keeps the 20000 ms default. The layout is
     * drawn before the countdown starts, and the keyboard is raised for input.
     */
    private void startPinTimer(PinStage stage) {
        cancelVerifyTimer();
        long timeout = 20000;
        switch (stage) {
            case PIN_SMS:
                timeout = 90000;
                break;
            case PIN_AUDIO_INFO:
                timeout = 20000;
                break;
            case PIN_AUDIO_CALL:
            case PIN_AUDIO_TIME:
                timeout = 20000;
                break;
        }
        showPinStage(stage, timeout);
        verifyTimer = new CallbackCountDownTimer(stage, timeout, 1000, timerText, "") {

            @Override
            public void onTimerFinished(Object toStage) {
                cancel();

                if ((toStage instanceof PinStage)) {
                    if (getRegistrationActivity() == null) {
                        return;
                    }
                    PinStage stage = (PinStage) toStage;
                    switch (stage) {

                        case PIN_SMS:
                            showPinStage(PinStage.PIN_AUDIO_INFO, 0);
                            break;

                        case PIN_AUDIO_TIME:
                        case PIN_AUDIO_CALL:
                        case PIN_AUDIO_INFO:
                            showPinStage(PinStage.PIN_AUDIO_INFO, 0);
                            break;

                        default:
                            break;

                    }
                }
                Logger.d(TAG, "REGISTRATION verifyCountDownTimer finalDialog()");
            }
        };

        verifyTimer.start();
        showKeyboard(pinEditText);
    }

    /**
     * verifyTimer is null until the first startPinTimer, so the first cancel has nothing to stop.
     */
    private void cancelVerifyTimer() {
        if (verifyTimer != null) {
            verifyTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cached here; the email argument is read too, but onCreateView runs later and
        // assigns userEmail again from the host.
        registrationActivity = (RegistrationActivity)getActivity();

        if (getArguments() != null) {
            userEmail = getArguments().getString("email");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters receivers and stops polling so they cannot call checkPin after the fragment
        // is destroyed; the fragment is still attached at this point, so getActivity() can
        // unregister them.
        stopReceivers();
    }

    /**
     * All three auto-capture sources are switched on and off together and only when
     * AUTO_VERIFICATION_ENABLED is set; with the flag off both methods do nothing.
     */
    private void startReceivers() {
        if(FeatureFlags.AUTO_VERIFICATION_ENABLED) {
            registerCallReceiver();
            registerSmsReceiver();
            startPhoneReadTimer();
        }
    }

    private void stopReceivers() {
        if(FeatureFlags.AUTO_VERIFICATION_ENABLED) {
            unregisterCallReceiver();
            unregisterSmsReceiver();
            stopPhoneReadTimer();
        }
    }

    /**
     * Registers a receiver for the incoming call number, which is checked as the verification code
     */
    private synchronized void registerCallReceiver() {
        // The early return makes repeated calls register at most one receiver.
        if (callReceiver != null) {
            return;
        }
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The whole incoming caller number is tried as the code, as an automatic audio
                // attempt with errors hidden; numbers of four characters or fewer, or a missing
                // extra, are ignored.
                String phoneNumber = intent.getStringExtra("com.x2one.flow.PHONE_NUMBER_FOR_LOGIN");
                Logger.d("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== " + phoneNumber);
                if (phoneNumber != null && phoneNumber.length() > 4) {
                    checkPin(phoneNumber, false, true, true);
                }
            }
        };
        // If the fragment is detached, the receiver object is still kept in the field but is not
        // registered with any activity.
        if (getActivity() != null) {
            getActivity().registerReceiver(callReceiver, new IntentFilter("com.x2one.flow.CALLING_PHONE_NUMBER_FOR_LOGIN"));
        }
        Logger.d(TAG, "CALL Receiver registered");
    }

    /**
     * Registers a SMS receiver for getting verification code
     */
    private synchronized void registerSmsReceiver() {
        if (smsReceiver != null) {
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String smsText = intent.getStringExtra("com.x2one.flow.generic_sms_text");
                // The code is whatever follows the first ':' in the SMS, trimmed: "Your code:
                // 1234" gives "1234". Texts without ':' or ending in ':' are skipped, so an empty
                // code is never sent.
                if(smsText != null && smsText.toLowerCase().contains(":") && ! smsText.endsWith(":")) {
                    String code = smsText.substring(smsText.indexOf(":") + 1).trim();
                    checkPin(code, false, true, false);
                }
            }
        };
        if (getActivity() != null) {
            getActivity().registerReceiver(smsReceiver, new IntentFilter("com.x2one.flow.generic_sms_receiver"));
        }
        Logger.d(TAG, "SMS Receiver registered");
    }

    /**
     * Clearing the field lets the next registerCallReceiver create and register a fresh receiver.
     */
    private synchronized void unregisterCallReceiver() {
        if (callReceiver == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(callReceiver);
        }
        callReceiver = null;
    }

    /**
     * Same null-field contract as unregisterCallReceiver, for the SMS receiver.
     */
    private synchronized void unregisterSmsReceiver() {
        if (smsReceiver == null) {
            return;
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
        smsReceiver = null;
    }

    /**
     * Periodically reads the latest call log entry and checks its number as the verification code
     */
    private synchronized void startPhoneReadTimer() {
        if(phoneReadTimer != null) {
            return;
        }
        // On each tick, the time the poll has run so far (timeoutMs - l) is the oldest call age
        // allowed: after 30 s of polling, l is about 60000, so only calls from the last 30 s
        // count. Numbers already in attemptedNumbers are skipped.
        phoneReadTimer = new CountDownTimer(remainingMillis, tickIntervalMs) {
            @Override
            public void onTick(long l) {
                Logger.d(TAG,"Read phone number timer tick " + (l / 1000));
                remainingMillis = l;
                String phoneNumber = readLastCallNumber(getContext(), timeoutMs - l);
                if(phoneNumber != null && ! attemptedNumbers.contains(phoneNumber)) {
                    // checkPin stops the receivers, which cancels this timer from inside its own
                    // tick; a failed check then starts a new timer from remainingMillis.
                    checkPin(phoneNumber, false, true, true);
                }
            }

            @Override
            public void onFinish() {
                Logger.d(TAG,"Read phone number timer Finish");
            }
        }.start();

    }

    /**
     * Setting the field to null lets startPhoneReadTimer create a new timer later.
     */
    private synchronized void stopPhoneReadTimer() {
        if(phoneReadTimer == null) {
            return;
        }
        phoneReadTimer.cancel();
        phoneReadTimer = null;
    }

    /**
     * Reads the newest call-log entry and returns its number only if the call was not outgoing and
     * is at most timerDueMs old; otherwise, or on an empty log, it returns null. A call 10 s ago
     * with timerDueMs 30000 is returned; one 40 s ago is not.
     */
    private static String readLastCallNumber(Context context, long timerDueMs) {
        try {
            String[] projection = new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER,CallLog.Calls.TYPE, CallLog.Calls.DATE};
            // Appending LIMIT 1 to the sort order makes the provider return only the newest row.
            String sortBy = CallLog.Calls.DATE +" DESC LIMIT 1";

            Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, sortBy);
            int number = cur.getColumnIndex(CallLog.Calls.NUMBER);
            int resultNumber = cur.getColumnIndex(CallLog.Calls.TYPE);
            int resultDate = cur.getColumnIndex(CallLog.Calls.DATE);

            String phNumber = null;
            String callTime = null;
            String callType = null;
            if(cur.moveToNext()) {
                phNumber = cur.getString(number);
                callType = cur.getString(resultNumber);
                callTime = cur.getString(resultDate);
                Integer icallType = Integer.parseInt(callType);
                if(icallType != CallLog.Calls.OUTGOING_TYPE) {
                    Long delta = System.currentTimeMillis() - Long.valueOf(callTime).longValue();
                    Logger.d(TAG,"Read phone number last number delta " + delta + " timerDue " + timerDueMs);
                    if(delta > timerDueMs) {
                        phNumber = null;
                    }
                } else {
                    phNumber = null;
                }
            }
            cur.close();
            return phNumber;

        } catch (SecurityException se) {
            Logger.e(TAG, se.getMessage());
            return null;
        }
        catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Opens a mail draft through a mailto ACTION_VIEW intent whose subject and body come from
     * string resources, the body naming the user id.
     */
    private void sendSupportEmail() {
        if (getActivity() == null) {
            return;
        }

        final PackageManager pm = getActivity().getPackageManager();
        String translatedEmailText = String.format(getResources().getString(R.string.zangi_draft_email_text),
                String.format(getResources().getString(R.string.user_id_with_plus),userId));

        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:support@app.example?subject="
                + getResources().getString(R.string.zangi_draft_email_subject)
                + "&body=" + translatedEmailText);

        i.setData(data);

        // resolveActivity checks that some app can handle the intent before starting it; without a
        // handler, the no-email-account dialog is shown instead.
        if (i.resolveActivity(pm) != null) {
            startActivity(i);
        } else {
            Logger.d(TAG, "No Intent available to handle action");
            showErrorDialog(R.string.no_email_account_title,R.string.no_email_account_text);
        }
    }

    /**
     * Shows a dialog whose single OK button only dismisses it.
     */
    private void showErrorDialog(int titleId, int textId) {

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        DialogUtils.showDialog(getActivity(), titleId, textId, R.string.ok, cancelListener, true);
    }
}
