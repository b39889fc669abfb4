package com.zalrebex.zangi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.navigation.AppController;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;

/**
 * The launcher: a registered user goes to the home screen; a new one to registration, whose result
 * (SHOW_HOME_SCREEN) opens the home screen as a first login. Opened by a virtual network's
 * invitation link, home then shows that network's screen.
 */
public class MainZangiActivity extends AppCompatActivity {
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
        // An invitation link to a virtual network (https://app.example/network/<id>): home opens the network's screen.
        Uri link = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null && link.getLastPathSegment() != null) {
            arguments.putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true);
            arguments.putString("id", link.getLastPathSegment());
        }
        if (isRegistered()) {
            showHome();
        } else {
            startActivityForResult(new Intent(this, RegistrationActivity.class),
                    RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE) {
            return;
        }
        Object result = data == null ? null
                : data.getSerializableExtra(RegistrationActivity.BUNDLE_REGISTRATION_FINISH_RESULT_KEY);
        if (resultCode == RESULT_OK && result == AppController.SHOW_HOME_SCREEN) {
            arguments.putBoolean("com.x2one.flow.fromLogin", true);
            showHome();
        } else {
            finish();
        }
    }

    /** Registration events while the launcher is alive: the first successful one ends the first login. */
    public void actionRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (args.getEventType() == RegistrationEventType.REGISTRATION_OK) {
            firstLogin = false;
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
        actionHandled = true;
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private boolean isRegistered() {
        ConfigurationService config = ZangiEngine.getInstance().getConfigurationService();
        return !config.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "").isEmpty()
                && config.getBoolean("isRegistred", false);
    }
}
