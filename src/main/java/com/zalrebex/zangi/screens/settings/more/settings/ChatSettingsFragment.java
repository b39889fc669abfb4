/*
 * Builds the chat and app settings screen: it inflates one layout, wires rows that open other
 * settings screens, and binds two switches (quick chat dialog and left/right layout) to stored
 * values. Each switch is set from storage once in onCreateView, before its change listener is
 * attached, so the initial binding writes nothing. After that, both the row click and the switch
 * listener write the new value. The quick chat flag lives in AppSettings, while the left/right and
 * bypass flags live in the configuration service. The bypass flag is read in the constructor and
 * cached in a field, and setBypassVoipEnabled keeps the field and storage in step.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground;
import com.x2one.flow.R;

import java.util.ArrayList;

/**
 * Allow user set up chat and app settings
 */
public class ChatSettingsFragment extends BaseScreenFragment {


    /**
     * Also used as the screen tag passed to setScreenTag in the constructor.
     */
    private static final String TAG = ChatSettingsFragment.class.getCanonicalName();
    /**
     * Assigned in onCreateView; the click and change listeners read these fields, so they are only
     * valid once the view exists.
     */
    private SwitchCompat quickDialogSwitch, leftRightSwitch, bypassVoipSwitch;
    /**
     * Starts false and nothing in this class sets it, so onCreateView takes the hidden branch.
     */
    private boolean bypassVoipVisible = false;
    /**
     * Cached copy of the stored bypass flag; written only through setBypassVoipEnabled so it
     * matches storage.
     */
    private boolean bypassVoipEnabled;

    /**
     * Runs before any view exists; it registers the screen under the MORE tab and reads the stored
     * bypass flag, defaulting to false when nothing is stored.
     */
    public ChatSettingsFragment() {
        setScreenTag(TAG);
        setScreenTab(ScreenTab.MORE_T);

        // VOIP blocking bypass
        bypassVoipEnabled = getConfigurationService().getBoolean(AppConstants.voipBlockingResource, false);
    }

    /**
     * Starts the background picker with the individual-background extra set to an empty value;
     * reached either directly or from the permission callback.
     */
    private void openChatBackground() {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_layout, container, false);
        RelativeLayout privacySettings = (RelativeLayout) view.findViewById(R.id.privace_settings_layout);
        RelativeLayout bandwidchContainer = (RelativeLayout) view.findViewById(R.id.low_bandwidch_container);
        RelativeLayout bypassVoipContainer = (RelativeLayout) view.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat) view.findViewById(R.id.bypass_voip_blocking_switch);

        // When the row is hidden, a stored true is switched off through the setter, so both
        // storage and the field become false; a stored false is left as is.
        if (bypassVoipVisible) {
            bypassVoipSwitch.setChecked(isBypassVoipEnabled());
            bypassVoipContainer.setVisibility(View.VISIBLE);
        } else {
            if (isBypassVoipEnabled()) {
                setBypassVoipEnabled(false);
            }
            bypassVoipContainer.setVisibility(View.GONE);
        }

        bandwidchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().show(LowBandwidthFragment.class);
            }
        });
        privacySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().show(PrivacySettingsFragment.class);
            }
        });
        RelativeLayout choseChatBackgroundLayout = (RelativeLayout) view.findViewById(R.id.chat_background);
        RelativeLayout showQuickChatDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchLeftRight = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat) view.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat) view.findViewById(R.id.check_switch_left_right);
        // Opening the background picker first goes through the permission check in
        // onChatBackgroundClick.
        choseChatBackgroundLayout.setOnClickListener(this::onChatBackgroundClick);
        // The user's value falls back to the default configuration
        leftRightSwitch.setChecked(getConfigurationService().getBoolean(AppConstants.switchToLeftKey, getDefaultConfigurationService().getBoolean(AppConstants.switchToLeftKey, false)));
        // Unlike the left/right switch, this value is read from AppSettings, with the default
        // configuration as fallback; e.g. nothing stored and a default of true gives a checked
        // switch.
        quickDialogSwitch.setChecked(AppSettings.getBoolean(AppConstants.quickChatEnableKey, getDefaultConfigurationService().getBoolean(AppConstants.quickChatEnableKey, false)));
        showQuickChatDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the row flips the switch. setChecked fires the change listener
                // registered below, so the key is written twice with the same value and the quick
                // chat notification is refreshed twice.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(false));
                    NotificationEngine.getInstance().getNotificationService().updateQuickChat();
                } else {
                    quickDialogSwitch.setChecked(true);
                    AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(true));
                    NotificationEngine.getInstance().getNotificationService().updateQuickChat();
                }
            }
        });
        // Flips the switch; setChecked then fires the listener registered below, which writes the
        // same key a second time.
        switchLeftRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getConfigurationService().putString(AppConstants.switchToLeftKey, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getConfigurationService().putString(AppConstants.switchToLeftKey, String.valueOf(true));
                }
            }
        });

        // Registered after the initial setChecked calls so that showing the stored value neither
        // writes it back nor refreshes the quick chat notification.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                NotificationEngine.getInstance().getNotificationService().updateQuickChat();
            }
        });
        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as the string "true" or "false" through putString and read back with
                // getBoolean when the view is next built.
                getConfigurationService().putString(AppConstants.switchToLeftKey, String.valueOf(isChecked));
            }
        });

        View layout = view.findViewById(R.id.language_layout);
        // The language row is shown and clickable only when this flag is set; otherwise it is
        // removed from layout with GONE.
        if (AppConstants.showLanguageSettings) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getScreenService().show(LanguageSettingsFragment.class);
                }
            });
        } else {
            layout.setVisibility(View.GONE);
        }

        View fontScaleSize = view.findViewById(R.id.font_scale_size);
        fontScaleSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openFontScaleSettings is inherited, as this class does not declare it.
                openFontScaleSettings();
            }
        });

        return view;
    }

    private void onChatBackgroundClick(View v) {
        // Request code 1007; when the permission is already held the call returns true and the
        // picker opens below, otherwise the callback opens it only if the user grants it.
        boolean hasPermission = PermissionHelper.checkPermissions(this.getActivity(), 1007, true, new PermissionHelper.PermissionResultCallback() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean isPermissionGranted) {
                if (isPermissionGranted) {
                    openChatBackground();
                }
            }
        });
        if (hasPermission) {
            openChatBackground();
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    public boolean isBypassVoipEnabled() {
        return bypassVoipEnabled;
    }

    /**
     * Writes storage first and then the cached field, storing the value as a string under the same
     * key the constructor reads.
     */
    public void setBypassVoipEnabled(boolean bypassVoipEnabled) {
        getConfigurationService().putString(AppConstants.voipBlockingResource, String.valueOf(bypassVoipEnabled));
        this.bypassVoipEnabled = bypassVoipEnabled;
    }
}
