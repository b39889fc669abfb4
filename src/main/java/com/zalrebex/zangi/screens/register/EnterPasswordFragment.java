/*
 * Collects the password of an existing account and passes it to the registration host. Continue
 * stores the typed password on the host, marks it as not generated and switches to
 * LOGIN_BY_PASSWORD. The forgot link sets the forget-password flag and then switches to
 * CONFIRM_FORGOTTEN_PASSWORD, so that step starts with the flag already set. The host is the
 * activity cast to RegistrationActivity.
 */
package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.x2one.flow.R;

/**
 * The password of an account that has one: continue signs in with it (LOGIN_BY_PASSWORD); the
 * "forgot" link starts the password reset.
 */
public class EnterPasswordFragment extends BaseScreenFragment {
    private EditText passwordField;

    public RegistrationHost getRegistrationScreen() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_password, container, false);
        getRegistrationScreen().setTitle(R.string.title_enter_password);
        getRegistrationScreen().setToolbarVisibility(true);
        getRegistrationScreen().setBackIconVisibility(true);
        passwordField = (EditText) view.findViewById(R.id.password_field);
        Button continueButton = (Button) view.findViewById(R.id.continue_btn);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString();
                // Only a zero-length entry is rejected here; a password made of spaces is passed
                // on exactly as typed.
                if (password.isEmpty()) {
                    showAlertMessage(R.string.password_empty);
                    return;
                }
                hideKeyboard(passwordField);
                // The password and flag go to the host before show(), so both are set when the
                // LOGIN_BY_PASSWORD step starts.
                getRegistrationScreen().setPassword(password);
                getRegistrationScreen().setIsGeneratedPassword(false);
                getRegistrationScreen().show(RegistrationActivity.RegistrationScreen.LOGIN_BY_PASSWORD);
            }
        });
        TextView forgotPassword = (TextView) view.findViewById(R.id.forgot_password_text);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path does not read the password field, so anything typed there is not
                // stored.
                getRegistrationScreen().setIsForgetPassword(true);
                getRegistrationScreen().show(RegistrationActivity.RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
            }
        });
        return view;
    }
}
