package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Map;

/**
 * The launcher: a registered user goes to the home screen; a new one to registration, whose result
 * (SHOW_HOME_SCREEN) opens the home screen.
 */
public class MainZangiActivity extends AppCompatActivity {
    static final String HOME_ACTIVITY = "com.zalrebex.zangi.screens.HomeActivity";
    static final String REGISTRATION_ACTIVITY = "com.zalrebex.zangi.screens.register.RegistrationActivity";
    static final int REGISTRATION_REQUEST_CODE = 4854;

    private static final Bundle arguments = new Bundle();
    private static MainZangiActivity instance;
    public static boolean firstLogin = true;
    public static boolean actionHandled = false;

    /** The process-wide bundle the screens hand each other values through. */
    public static Bundle getArguments() {
        return arguments;
    }

    public static MainZangiActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (savedInstanceState != null) {
            return;
        }
        if (isRegistered()) {
            showHome();
        } else {
            startActivityForResult(new Intent().setClassName(this, REGISTRATION_ACTIVITY), REGISTRATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REGISTRATION_REQUEST_CODE) {
            return;
        }
        Object result = data == null ? null : data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
        if (resultCode == RESULT_OK && result != null && "SHOW_HOME_SCREEN".equals(result.toString())) {
            showHome();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void showHome() {
        startActivity(new Intent().setClassName(this, HOME_ACTIVITY));
        finish();
    }

    private boolean isRegistered() {
        Map<String, ?> settings = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        Object identity = settings.get("IDENTITY_USERNAME.com.beint.zangi.core.c.b");
        return identity != null && !identity.toString().isEmpty()
                && Boolean.parseBoolean(String.valueOf(settings.get("isRegistred")));
    }
}
