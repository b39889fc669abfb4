/*
 * Asks for a new password twice and hands it to the registration host. onContinue rejects a blank
 * password or a mismatched confirmation with an alert. Otherwise it stores the password on the
 * host, marks it as not generated and moves to the next step. The host is the activity cast to
 * RegistrationActivity, so the fragment must be attached to that activity.
 */
package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

/**
 * A new password, typed twice. A signed-in user changing the password (password-manually mode)
 * sends it at once (SET_PASSWORD); otherwise the number is verified by PIN first, which then
 * carries the new password.
 */
public class CreatePasswordFragment extends BaseScreenFragment {
    private EditText passwordField;
    private EditText confirmField;

    public RegistrationHost getRegistrationScreen() {
        // Requires a RegistrationActivity host; under any other activity the cast throws
        // ClassCastException.
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.create_password, container, false);
        getRegistrationScreen().setTitle(R.string.title_create_password);
        getRegistrationScreen().setToolbarVisibility(true);
        getRegistrationScreen().setBackIconVisibility(true);
        passwordField = (EditText) view.findViewById(R.id.password_field);
        confirmField = (EditText) view.findViewById(R.id.password_confirm_field);
        Button continueButton = (Button) view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinue();
            }
        });
        return view;
    }

    private void onContinue() {
        String password = passwordField.getText().toString();
        // Only a blank or all-whitespace entry counts as empty. The password itself is kept
        // untrimmed, so " abc " is stored with its spaces.
        if (password.trim().isEmpty()) {
            showAlertMessage(R.string.password_empty);
            return;
        }
        // The comparison is exact, so "abc" and "abc " do not match.
        if (!password.equals(confirmField.getText().toString())) {
            showAlertMessage(R.string.passwords_do_not_match);
            return;
        }
        // The password and flag are set on the host before show(), so they are already in place
        // when the next step starts.
        hideKeyboard(passwordField);
        RegistrationHost host = getRegistrationScreen();
        host.setPassword(password);
        host.setIsGeneratedPassword(false);
        // Password-manually mode goes straight to SET_PASSWORD; any other mode goes to PIN_CODE,
        // with the new password already held by the host.
        host.show(host.isPasswordManuallyMode() ? RegistrationActivity.RegistrationScreen.SET_PASSWORD
                : RegistrationActivity.RegistrationScreen.PIN_CODE);
    }
}
