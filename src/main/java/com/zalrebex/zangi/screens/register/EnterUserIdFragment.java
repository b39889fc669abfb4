/*
 * Collects the identity used for registration, either a phone number (country code plus number) or
 * an email address, validates it and hands the result to the hosting RegistrationActivity, which
 * shows the next screen. The country reaches applyCountry from three sources: a background
 * location lookup, the country picker result, or a background lookup of the code typed into the
 * code field. applyCountry sets canContinue, the text watchers set hasInput, and the continue
 * button is enabled only when both are true. The phone path runs checkNumber, a server check, one
 * or two confirm dialogs and then showScreen. The email path validates the address, makes sure
 * countryIso and phoneCode are known (fetching the location first if not), then requests email
 * validation and moves to the PIN screen.
 */
package com.zalrebex.zangi.screens.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.common.NumberUtils;
import com.zalrebex.zangi.core.callback.ServiceCallback;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.country.CountryPickerFragment;
import com.zalrebex.zangi.utils.ViewStyleUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.zalrebex.zangi.utils.NumberFormatUtils;
import com.x2one.flow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EnterUserIdFragment extends BaseScreenFragment implements View.OnClickListener {

    /**
     * Tag passed to Logger for every message written by this fragment.
     */
    private final String logTag = EnterUserIdFragment.class
            .getCanonicalName();
    private EditText userIdField;
    private EditText countryCodeField;

    private String countryIso;
    private String phoneCode;

    private LinearLayout countryLayout;

    private TextView countryNameView;

    private View rootView;
    private Button emailButton;
    private Button phoneButton;
    private AppCompatButton continueButton;
    private LinearLayout emailButtonsLayout;
    private EditText emailField;
    private TextView subTitleView;
    /**
     * Host activity cast once in onCreateView, so showScreen can still reach it when getActivity()
     * no longer returns it.
     */
    private RegistrationActivity registrationActivity;
    private TextView titleView;
    /**
     * Built in onCreateView as a 200 ms fade from transparent to opaque, and reused each time the
     * continue button is revealed.
     */
    AlphaAnimation fadeInAnimation;

    /**
     * Opens the country picker with request code 1915, which onActivityResult matches to apply the
     * chosen country.
     */
    View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startScreenForResult(CountryPickerFragment.class, BaseFragmentActivity.class, new Intent(AppConstants.countryItemClickAction).putExtra(AppConstants.afterCountryItemClickAction, 0), 1915);
        }
    };

    /**
     * Starts true and is cleared by a typed edit in the code field, an OK result from the picker,
     * or the first applied location result, so a late location response cannot overwrite the
     * user's choice.
     */
    private boolean shouldFetchLocation = true;
    /**
     * Assigned only in applyCountry; together with hasInput it decides whether the continue button
     * is enabled.
     */
    private boolean canContinue = false;
    /**
     * Set by userIdWatcher; false until some text is entered.
     */
    private boolean hasInput = false;
    /**
     * Largest keyboard height in pixels measured by the layout listener; saved to preferences in
     * onDestroy.
     */
    private int keyboardHeight = 0;

    /**
     * Attached to both the phone number field and the email field, so hasInput reflects either of
     * them.
     */
    private TextWatcher userIdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // True if the edited field is non-empty or the number field holds text. For example,
            // clearing the email field while the hidden number field still holds digits keeps
            // hasInput true.
            hasInput = s.length() > 0 || (userIdField != null && userIdField.getText() != null && userIdField.getText().length() > 0);
            updateContinueButton();
        }
    };

    /**
     * Resolves the country from the typed code in the background and applies it; applyCountry
     * detaches this watcher while it writes the field itself.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        // Most recently started lookup, kept so that it can be cancelled when the next edit
        // arrives.
        private AsyncTask task;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Any edit of the code is treated as a manual choice, so a location result arriving
            // later is ignored.
            shouldFetchLocation = false;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            lookupCountry(s);
        }

        private void lookupCountry(Editable s) {
            // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
            // onPostExecute, so only the newest lookup is applied.
            if (task != null && !task.isCancelled()) { // we only want one running so cancel the old one
                task.cancel(false);
            }
            task = new AsyncTask<Editable, Void, Country>() {

                // Tells applyCountry whether the text was a parsable code the user typed; if so,
                // the field is left as typed instead of being rewritten.
                boolean  found;
                @Override
                protected Country doInBackground(Editable... params) {
                    return findCountry(params);
                }

                @Override
                protected void onPostExecute(Country country) {
                    applyResult(country);
                }

                protected Country findCountry(Editable... s) {
                    Country c = null;

                    // A parse result of -1 is treated as not a code. For example, "" or "+" gives
                    // found=false and a null country, while "44" looks up every country with code
                    // 44.
                    int code = NumberUtils.parseInt(s[0].toString(), -1);
                    if (s[0].length() > 0 && code != -1) {
                        List<Country> countries = ZangiApplication.getInstance().getZangiCommonStorageService().getCountriesByCode(Integer.valueOf(s[0].toString()));
                        if (countries != null && !countries.isEmpty()) {
                            // Several countries can share one code; the first one returned by
                            // storage is used.
                            c = countries.get(0);
                        }
                        found = true;
                    } else {
                        found = false;
                    }
                    return c;
                }

                protected void applyResult(Country country) {
                    super.onPostExecute(country);
                    // The fragment may have been detached by the time the lookup finishes.
                    if (getRegistrationActivity() == null)
                        return;
                    if (country != null)
                        getRegistrationActivity().setCountryIso(country.getIso());
                    applyCountry(country, found);
                }

            }.executeOnExecutor(ZangiApplication.getMainExecutor(), s);
        }
    };

    /**
     * Next on the code field moves the keyboard to the number field, and Done on the number field
     * starts the number check; both return true to consume the action.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    handleNextAction(v.getId());
                    return true;
                case EditorInfo.IME_ACTION_DONE:
                    handleDoneAction(v.getId());
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Returns null once the fragment is detached, which is why several callers check for null.
     */
    public RegistrationHost getRegistrationActivity() {
        return ((RegistrationActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflates the layout, sets up the toolbar, binds the views, then prefills data, starts
        // the location lookup and installs the keyboard-height listener.
        View view = inflater.inflate(R.layout.enter_user_id, container, false);

        getRegistrationActivity().setTitle(R.string.title_enter_user_id);
        getRegistrationActivity().setToolbarVisibility(true);
        getRegistrationActivity().setBackIconVisibility(false);
        registrationActivity = (RegistrationActivity)getActivity();

         fadeInAnimation = new AlphaAnimation(0, 1f);
         fadeInAnimation.setDuration(200);
        bindViews(view);

        // When this preference flag is set, a number stored in MainZangiActivity's arguments is
        // put into the field once, and the stored value is then cleared so it is not applied
        // again.
        if (getPreferences().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            String number = MainZangiActivity.getArguments().getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            if (number != null) {
                userIdField.setText(number);
                MainZangiActivity.getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null);
            }
        }

        // Skipped when a country was already chosen or typed.
        if (shouldFetchLocation) {
            fetchLocation();
        }
        final View parentLayout = view;
        // Measures the soft keyboard as the root view height minus the visible frame height, minus
        // the status bar height. For example, with a root of 1920, a visible frame of 1100 and a
        // status bar of 63, the height is 757.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered after the fragment is detached, and getResources()
                // would throw an IllegalStateException then.
                if (!isAdded()) {
                    return;
                }
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = parentLayout.getRootView().getHeight();
                int keyboardHeight = screenHeight - (r.bottom - r.top);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    keyboardHeight -= getResources().getDimensionPixelSize(resourceId);
                }

                // Values of 100 or less are ignored, and only a new maximum is stored.
                if (keyboardHeight > 100 && keyboardHeight > EnterUserIdFragment.this.keyboardHeight) {
                    EnterUserIdFragment.this.keyboardHeight = keyboardHeight;
                    Logger.info(logTag, "KEYBOARD HEIGHT = " + keyboardHeight);
                }
            }
        });

        // Resets the registration-progress flag in preferences each time this screen is built.
        getPreferences().putBoolean("isPassedAllRegistrationPages", false, true);
        rootView = view;
        return view;
    }

    /**
     * Switches the form to email mode: it hides the mode buttons and the phone widgets, shows the
     * email field and fades in the continue button.
     */
    public void showEmailInput(){
        getRegistrationActivity().setBackIconVisibility(true);
        emailButtonsLayout.setVisibility(View.GONE);
        userIdField.setVisibility(View.GONE);
        countryCodeField.setVisibility(View.GONE);
        countryNameView.setVisibility(View.GONE);
        titleView.setText(R.string.your_email);
        subTitleView.setText(R.string.confirm_email);
        emailField.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.startAnimation(fadeInAnimation);
    }

    /**
     * Switches the form to phone mode: it hides the mode buttons and the email field, shows the
     * code, number and country widgets and fades in the continue button.
     */
    public void showPhoneInput(){
        if(getRegistrationActivity() != null)
            getRegistrationActivity().setBackIconVisibility(true);
        titleView.setText(R.string.your_phone);
        subTitleView.setText(R.string.confirm_country);
        emailButtonsLayout.setVisibility(View.GONE);
        userIdField.setVisibility(View.VISIBLE);
        countryCodeField.setVisibility(View.VISIBLE);
        countryNameView.setVisibility(View.VISIBLE);
        emailField.setVisibility(View.GONE);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.startAnimation(fadeInAnimation);
    }

    /**
     * Must run before any method that uses the fields, because they are null until it completes;
     * it also requires the host activity to be attached.
     */
    private void bindViews(View view) {

        countryNameView = (TextView) view.findViewById(R.id.country_name);
        ViewStyleUtils.applyLinkStyle(countryNameView);
        countryNameView.setOnClickListener(countryClickListener);

        // Restores a country name already stored on the activity, for example when this screen is
        // built again.
        if (getRegistrationActivity().getCountryName() != null && !getRegistrationActivity().getCountryName().isEmpty()) {
            countryNameView.setText(getRegistrationActivity().getCountryName());
        }
        countryCodeField = (EditText) view.findViewById(R.id.country_code);
        countryCodeField.addTextChangedListener(countryCodeWatcher);

        userIdField = (EditText) view.findViewById(R.id.user_id);

        countryCodeField.setOnEditorActionListener(editorActionListener);
        userIdField.setOnEditorActionListener(editorActionListener);
        userIdField.addTextChangedListener(userIdWatcher);
        userIdField.requestFocus();

        titleView = (TextView)view.findViewById(R.id.tv_registration_title);
        subTitleView = (TextView)view.findViewById(R.id.tv_registration_sub_title);

        emailField = (EditText)view.findViewById(R.id.et_text_email);
        // The email field shares userIdWatcher, so typing an email also updates hasInput.
        emailField.addTextChangedListener(userIdWatcher);
        emailButtonsLayout = (LinearLayout)view.findViewById(R.id.email_registration_buttons_layout);
        emailButton = (Button)view.findViewById(R.id.btn_email);
        phoneButton = (Button)view.findViewById(R.id.btn_phone);
        countryLayout = (LinearLayout)view.findViewById(R.id.layout_country_et_Text);
        continueButton = (AppCompatButton) view.findViewById(R.id.continue_btn);
        ViewStyleUtils.applyButtonStyle(continueButton,
                getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);
        continueButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Brings the keyboard up on the number field each time the fragment resumes.
        showKeyboard(userIdField);
    }

    /**
     * Reapplies the localized texts after a configuration change and resets the country label to
     * the "choose country" text. If no manual choice was made yet, it starts a new location
     * lookup, which can fill the country in again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getRegistrationActivity().setTitle(R.string.title_enter_user_id);
        countryNameView.setText(R.string.choose_country);
        countryCodeField.setHint(getString(R.string.code));
        userIdField.setHint(getString(R.string.enter_phone_number));
        continueButton.setText(getString(R.string.continue_txt));
        if (shouldFetchLocation) {
            fetchLocation();
        }
    }

    /**
     * Only the code field's Next action has an effect.
     */
    private void handleNextAction(int actionField) {
        if (actionField == R.id.country_code) {
            showKeyboard(userIdField);
        }
    }

    /**
     * Runs the check only from the number field and only when both fields are non-empty. When
     * requestPermissions returns true the number is checked at once; otherwise the check waits for
     * onPermissionResult.
     */
    private void handleDoneAction(int actionField) {

        if (actionField == R.id.user_id) {

            if (!countryCodeField.getText().toString().isEmpty() && !userIdField.getText().toString().isEmpty()) {

                if (PermissionHelper.requestPermissions(getActivity(), 1008, true,
                        (permissions, granted) -> onPermissionResult(permissions, granted))) {
                    checkNumber(countryCodeField.getText().toString(), userIdField.getText().toString(), countryNameView.getText().toString(), countryIso);
                }
            }
        }
    }

    /**
     * Repeats the check with the current field values once the permission callback reports that
     * access was granted.
     */
    private void onPermissionResult(ArrayList permissions, boolean granted) {

        if (granted) {

            checkNumber(countryCodeField.getText().toString(), userIdField.getText().toString(), countryNameView.getText().toString(), countryIso);

        }
    }

    /**
     * Asks the service layer for the location asynchronously. The result is applied at most once,
     * and only while shouldFetchLocation is still true.
     */
    private void fetchLocation() {
        getServices().getLocation(new ServiceCallback() {
            @Override
            public Object onPreExecute() {
                Logger.debug(logTag, "REGISTRATION getLocation() onPreExecute");
                return null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object onPostExecute(ServiceResult<?> result) {
                Logger.debug(logTag, "REGISTRATION getLocation() onPostExecute");
                if (shouldFetchLocation) {
                    applyLocation((ServiceResult<Map<String, String>>) result);
                    shouldFetchLocation = false;
                }
                return null;
            }
        });
    }

    /**
     * Reads the ISO code under the "countryCode" key of the response body and stores it on the
     * activity. It then maps it to a Country and applies it with found=false, so the code field is
     * rewritten. The email path calls it as well.
     */
    private void applyLocation(ServiceResult<Map<String, String>> result) {

        if (result != null && result.getBody() != null) {
            String iso = result.getBody().get("countryCode");
            if (iso != null) {
                if (getRegistrationActivity() != null) {
                    getRegistrationActivity().setCountryIso(iso);
                    applyCountry(ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(iso), false);
                }
            }
        }
    }

    /**
     * Single place where a resolved country (or null) updates the label, the code field,
     * countryIso, phoneCode and canContinue.
     */
    private void applyCountry(Country country, boolean found) {
        // Without detaching the watcher, setText here would start another lookup that calls back
        // into this method, and would also clear shouldFetchLocation.
        countryCodeField.removeTextChangedListener(countryCodeWatcher);

        if (country != null) {
            countryIso = country.getIso();
            countryNameView.setText(country.getName());
           // found is false for location and picker results, so the field gets the formatted code
           // and focus moves on. phoneCode is assigned only on this branch, so a code the user
           // typed leaves it unchanged.
           if(!found){
                phoneCode = NumberFormatUtils.formatCode(String.valueOf(country.getCode()));
                countryCodeField.setText(String.format("%s", phoneCode));
                showKeyboard(userIdField);
            }
        } else {
            countryNameView.setText(R.string.choose_country);
            // A code that was typed but matches no country stays in the field; only the label is
            // reset.
            if(!found){
                countryCodeField.setText("");
            }
        }

        countryCodeField.addTextChangedListener(countryCodeWatcher);

        // In email mode the button can be enabled without a country. In phone mode, a typed code
        // with no matching country disables it.
        canContinue = country != null || registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAIL);
        updateContinueButton();
    }

    private void updateContinueButton() {

        boolean enabled = canContinue && hasInput;
        continueButton.setEnabled(enabled);
    }

    /**
     * Long.valueOf both normalizes and validates, for example "044" becomes "44" and "0912345"
     * becomes "912345". If either string fails to parse, both values become null, and the country
     * alert is shown first.
     */
    private void checkNumber(String code, String number, String countryName, String iso) {

        String countryCode;
        String phoneNumber;

        try {

            countryCode = Long.valueOf(code).toString();
            phoneNumber = Long.valueOf(number).toString();

        } catch (NumberFormatException e) {

            countryCode = null;
            phoneNumber = null;
        }

        if (countryCode == null || countryCode.isEmpty()) {

            showAlertMessage(R.string.choose_country_to_join);

            return;
        }

        if (phoneNumber == null || phoneNumber.isEmpty()) {

            showAlertMessage(R.string.invalid_number_new);
            return;
        }

        if (!NumberFormatUtils.isValidNumber(phoneNumber)) {

            showAlertMessage(R.string.invalid_number_new);
            return;
        }

        if (isConnected()) {
            if (countryCode.length() == 0) {

                showAlertMessage(R.string.choose_country_to_join);

            } else {

                final String finalCountryCode = countryCode;
                final String finalPhoneNumber = phoneNumber;

                // A null result from formatNumber means the code and number do not form a usable
                // number, so the invalid-number alert is shown.
                String phoneNumberFormated = PhoneNumberUtils.formatNumber(finalPhoneNumber , finalCountryCode, false);

                if (phoneNumberFormated != null) {

                    hideKeyboard(userIdField);

                    // AppConstants.checkNumberWithPassword selects which server call is made. In
                    // this branch a body of "true" marks the password as required, and every other
                    // non-"INVALID" body leads to the PIN approval dialog.
                    if (AppConstants.checkNumberWithPassword) {

                        getServices().checkNumberWithPassword(phoneNumber, countryCode, new ServiceCallback() {
                            @Override
                            public Object onPreExecute() {
                                // Resources can be unavailable if the fragment has detached, so
                                // the progress dialog falls back to an empty message.
                                String progressString = "";
                                try {
                                    progressString = getResources().getString(R.string.progress_text_check_number);
                                } catch (IllegalStateException | Resources.NotFoundException e) {
                                    Logger.error(logTag, e.getMessage());
                                }
                                ProgressDialogHelper.show(getActivity(), "", progressString, true);
                                Logger.debug(logTag, "REGISTRATION onPreExecute");
                                return null;
                            }

                            @Override
                            public Object onPostExecute(ServiceResult<?> result) {
                                if (result != null && result.isOk()) {
                                    // The body is cast to String; "INVALID" means the server
                                    // rejected the number.
                                    if (((String) result.getBody()).equals("INVALID")) {
                                        showAlertMessage(R.string.invalid_number_new);
                                    } else {
                                        boolean passwordRequired = (((String) result.getBody()).equals("true"));
                                        getRegistrationActivity().setCountryName(countryName);
                                        getRegistrationActivity().setSignInWithPassword(passwordRequired);
                                        showApprovePinDialog(finalCountryCode, finalPhoneNumber, getRegistrationActivity().getSignInWithPassword());
                                    }
                                } else {
                                    showAlertMessage(R.string.not_connected_server_error);
                                }
                                // The progress dialog is dismissed after every outcome, including
                                // errors.
                                ProgressDialogHelper.dismiss();
                                Logger.debug(logTag, "REGISTRATION onPostExecute");
                                return null;
                            }
                        });

                    } else {

                        getServices().checkNumber(phoneNumber, countryCode, new ServiceCallback() {
                            @Override
                            public Object onPreExecute() {

                                String progressString = "";
                                try {
                                    progressString = getResources().getString(R.string.progress_text_check_number);
                                } catch (IllegalStateException | Resources.NotFoundException e) {
                                    Logger.error(logTag, e.getMessage());
                                }
                                ProgressDialogHelper.show(getActivity(), "", progressString, true);
                                Logger.debug(logTag, "REGISTRATION onPreExecute");
                                return null;
                            }

                            @Override
                            public Object onPostExecute(ServiceResult<?> result) {
                                if (result != null && result.isOk()) {
                                    if (((String) result.getBody()).equals("INVALID")) {
                                        showAlertMessage(R.string.invalid_number_new);
                                    } else {
                                        // A body of "NONE" marks a new user, who first confirms
                                        // the PIN dialog; a known user goes straight to the
                                        // auto-registration dialog.
                                        boolean isNewUser = (((String) result.getBody()).equals("NONE"));
                                        getRegistrationActivity().setIsNewUser(isNewUser);
                                        getRegistrationActivity().setCountryName(countryName);
                                        // Stored registration info is looked up under the code and
                                        // number joined together, for example "44" + "912345"
                                        // gives "44912345". The password is required only when
                                        // that record exists with status 0.
                                        RegistrationInfo info = ZangiApplication.getInstance().getZangiCommonStorageService().getRegistrationInfo(finalCountryCode + finalPhoneNumber);
                                        boolean passwordRequired = (info != null && info.getStatus() == 0);
                                        getRegistrationActivity().setSignInWithPassword(passwordRequired);
                                        if (isNewUser) {
                                            showApprovePinDialog(finalCountryCode, finalPhoneNumber, getRegistrationActivity().getSignInWithPassword());
                                        } else {
                                            showAutoRegistrationDialog(finalCountryCode, finalPhoneNumber, getRegistrationActivity().getSignInWithPassword());
                                        }
                                    }
                                } else {
                                    showAlertMessage(R.string.not_connected_server_error);
                                }
                                ProgressDialogHelper.dismiss();
                                Logger.debug(logTag, "REGISTRATION onPostExecute");
                                return null;
                            }
                        });
                    }
                } else {
                    showAlertMessage(R.string.invalid_number_new);
                }

            }
        } else {
            showAlertMessage(R.string.not_connected);
        }
    }

    /**
     * Confirming the number leads to the auto-registration dialog, and choosing edit returns the
     * keyboard to the number field. The message shows the code and number joined without a
     * separator.
     */
    private void showApprovePinDialog(final String countryCode, final String phoneNumber, final boolean passwordRequired) {
        String alertMessage = String.format(getResources().getString(R.string.send_pin_code), countryCode + phoneNumber);

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAutoRegistrationDialog(countryCode, phoneNumber, passwordRequired);
            }
        };
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Edit number
                showKeyboard(userIdField);
            }
        };
        DialogUtils.showConfirmDialog(getActivity(), R.string.approve_number, alertMessage, R.string.confirm, R.string.edit_number, positive, negative, false);
    }

    /**
     * OK marks the flow as PHONEBACK and moves to the next screen; cancel only shows a toast and
     * leaves this screen as it is.
     */
    private void showAutoRegistrationDialog(final String countryCode, final String phoneNumber, final boolean passwordRequired) {
        String alertMessage = getResources().getString(R.string.auto_registration_text);

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                registrationActivity.setRegCurrentScreenEnum(RegistrationActivity.IdentityType.PHONEBACK);
                // A required password leads to the enter-password screen; otherwise to password
                // generation. The email is passed as empty.
                showScreen(passwordRequired ? RegistrationActivity.RegistrationScreen.ENTER_PASSWORD_SCREEN : RegistrationActivity.RegistrationScreen.GENERATE_PASSWORD, countryCode, phoneNumber, "");
            }
        };
        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showToast(getResources().getString(R.string.cancel_auto_registration_text));
            }
        };
        DialogUtils.showConfirmDialog(getActivity(), R.string.auto_registration_title, alertMessage, R.string.ok, R.string.cancel_registration, positive, negative, false);
    }

    /**
     * Dismisses the progress dialog shown by onClick in every outcome. On success it marks the
     * flow as EMAILBACK and opens the PIN screen with phoneCode, an empty number and the email. A
     * rejection shows the server's message, and a missing body or a failed request shows the
     * generic server error.
     */
    private void requestEmailValidation(String email, String countryIso,String phoneCode,final boolean passwordRequired){
        HTTPServices.INSTANCE.requestValidateByEmail(email, countryIso, new Callback<ServiceResult<String>>(){

            @Override
            public void onResponse(Call<ServiceResult<String>> call, Response<ServiceResult<String>> response) {
                ProgressDialogHelper.dismiss();
                if (response != null && response.body() != null && response.body().isOk()) {
                    registrationActivity.setRegCurrentScreenEnum(RegistrationActivity.IdentityType.EMAILBACK);
                    showScreen(RegistrationActivity.RegistrationScreen.PIN_CODE, phoneCode,"",email);
                } else if (response != null && response.body() != null && !response.body().isOk()) {
                    DialogUtils.showMessageDialog(getActivity(), response.body().getMessage(), false);
                } else {
                    showErrorMessage(R.string.not_connected_server_error);
                }
            }

            @Override
            public void onFailure(Call<ServiceResult<String>> call, Throwable t) {
                ProgressDialogHelper.dismiss();
                showErrorMessage(R.string.not_connected_server_error);
            }
        });
    }

    /**
     * Stores the code, number and email on the activity, then switches the screen. It uses the
     * live activity when there is one and the cached one otherwise. A null code leaves the stored
     * code unchanged.
     */
    private void showScreen(RegistrationActivity.RegistrationScreen screen,String countryCode, String number,String email) {
        if (getRegistrationActivity() != null) {
            if (countryCode != null) {
                getRegistrationActivity().setCountryCode(countryCode);
            }
            getRegistrationActivity().setUserNumber(number);
            getRegistrationActivity().setUserEmail(email);
            getRegistrationActivity().show(screen);
        } else if (registrationActivity != null) {
            if (countryCode != null) {
                registrationActivity.setCountryCode(countryCode);
            }
            registrationActivity.setUserNumber(number);
            registrationActivity.setUserEmail(email);
            registrationActivity.show(screen);
        }
    }

    /**
     * Handles the picker started by countryClickListener with request code 1915; only an OK result
     * has an effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(logTag, "onActivityResult");
        if (requestCode == 1915) {
            if (resultCode == Activity.RESULT_OK) {
                // A picked country must not be overwritten by a location response that arrives
                // later.
                shouldFetchLocation = false;
                Country country = (Country) data.getSerializableExtra("com.x2one.flow.active_country_new");
                // Without a country in the extra, it falls back to the ISO saved under
                // ACTIVE_COUNTRY_ISO. A missing preference gives "", and the country then resolves
                // to whatever storage returns.
                if (country == null) {
                    String activeCountryIso = getPreferences().getString("ACTIVE_COUNTRY_ISO", "");
                    country = ZangiApplication.getInstance().getZangiCommonStorageService().getCountryByIso(activeCountryIso);
                }

                if (country != null) {
                    getRegistrationActivity().setCountryIso(country.getIso());
                }

                // Applied with found=false, so the code field is rewritten from the picked
                // country.
                applyCountry(country, false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Persists the largest keyboard height measured while this fragment existed.
        getPreferences().putInt(AppConstants.keyboardHeightKey, keyboardHeight);
    }

    /**
     * The email and phone buttons record the identity type on the activity and switch the form.
     * The continue button then branches on that type, which applyCountry also reads for
     * canContinue.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_email:
                registrationActivity.setRegCurrentScreenEnum(RegistrationActivity.IdentityType.EMAIL);
                showEmailInput();
                break;
            case R.id.btn_phone:
                registrationActivity.setRegCurrentScreenEnum(RegistrationActivity.IdentityType.PHONE);
                showPhoneInput();
                break;
            case R.id.continue_btn:
                if(registrationActivity.getRegCurrentScreenEnum().equals(RegistrationActivity.IdentityType.EMAIL) ){
                    if (isValidEmail(emailField.getText().toString())) {
                        // The progress dialog is shown before the request starts, and
                        // requestEmailValidation or the failure branches below dismiss it.
                        ProgressDialogHelper.show(getActivity(), "", getResources().getString(R.string.progress_text_set_verify), true);
                        // Both values come from applyCountry. If either is missing, the location
                        // is fetched first and applied, and then validation is requested with
                        // whatever values applyCountry set.
                        if (!TextUtils.isEmpty(countryIso) && !TextUtils.isEmpty(phoneCode)) {
                            requestEmailValidation(emailField.getText().toString(), countryIso,phoneCode,getRegistrationActivity().getSignInWithPassword());
                        } else {
                            HTTPServices.INSTANCE.requestGetLocation(new Callback<ServiceResult<Map<String, String>>>() {
                                @Override
                                public void onResponse(Call<ServiceResult<Map<String, String>>> call, Response<ServiceResult<Map<String, String>>> response) {
                                    if (response != null && response.body() != null && response.body().isOk()) {
                                        applyLocation(response.body());
                                        requestEmailValidation(emailField.getText().toString(), countryIso,phoneCode,getRegistrationActivity().getSignInWithPassword());
                                    } else {
                                        ProgressDialogHelper.dismiss();
                                        showErrorMessage(R.string.not_connected_server_error);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ServiceResult<Map<String, String>>> call, Throwable t) {
                                    ProgressDialogHelper.dismiss();
                                    showErrorMessage(R.string.not_connected_server_error);
                                }
                            });
                        }
                    } else {
                        // The invalid-email alert cannot be cancelled, and its OK button only
                        // closes it.
                        AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
                        builder.setTitle(R.string.alert_email_title);
                        builder.setMessage(R.string.alert_message_when_email_not_valid);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        DialogUtils.applyDialogStyle(alertDialog);
                        alertDialog.show();
                        // Width comes from AppConstants.dialogWidth; height wraps the content.
                        alertDialog.getWindow().setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }else{
                    checkNumber(countryCodeField.getText().toString(), userIdField.getText().toString(), countryNameView.getText().toString(), countryIso);
                }
        }
    }

    /**
     * Matcher.find() succeeds when any part of the input matches, so whether the whole address is
     * checked depends on how AppConstants.emailPattern is anchored.
     */
    public static boolean isValidEmail(String email){
        Matcher matcher = AppConstants.emailPattern.matcher(email);
        return matcher.find();
    }

}
