/*
 * Builds a notification settings screen whose switches and labels mirror boolean options kept in
 * AppSettings. Initial states come from the user settings, and every change is written back as a
 * "true" or "false" string. Most options can change two ways: through the switch's own listener,
 * or through a click on the row around it, which flips a switch and stores the value. The three
 * sound-type options (message, group, call) have no switch; a single-choice dialog writes them and
 * updates a cached flag and a label, and the next dialog reads that flag. A confirmed reset writes
 * every option back to the default its reader assumes, and the join option is also sent to
 * UserSettingsService on a background executor.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AppSettings;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.services.impl.UserSettingsService;
import com.zalrebex.zangi.items.SoundTypeItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.HtmlSpanUtils;
import com.zalrebex.zangi.utils.tracking.ActivityTracker;
import com.x2one.flow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View references are filled in onCreateView, and every listener and helper below uses them, so
 * none of them may run before the view exists.
 */
public class NotificationSettingsFragment extends BaseScreenFragment {

    /**
     * Log tag, used only when the background join-notification update fails.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();
    private SwitchCompat showPreviewSwitch;
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private TextView groupSoundText;
    private TextView callSoundText;
    private TextView messageSoundText;
    /**
     * Cached sound-type flags: true means the phone default sound, false the app sound shown with
     * the titel_zangi label. onCreateView reloads them from AppSettings, the dialogs and the reset
     * update them, and the click listeners pass them to showSoundTypeDialog as the current choice.
     */
    private boolean isMessageSoundDefault;
    private boolean isGroupSoundDefault;
    /**
     * Starts true to match the fallback refreshCallSoundLabel uses when nothing is stored; the
     * message and group flags start false for the same reason.
     */
    private boolean isCallSoundDefault = true;
    private SwitchCompat quickDialogSwitch;
    private SwitchCompat joinNotificationSwitch;
    private boolean pendingFlag = false;

    /**
     * Copied from the feature constant when the fragment is constructed. It decides whether the
     * join row is shown and wired, and it is also the switch's fallback when nothing is stored.
     */
    private boolean joinNotificationAvailable = AppConstants.joinNotificationFeature;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        View v = inflater.inflate(R.layout.notification_settings_layout, container, false);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.show_preview_layout);
        rl.setOnClickListener(showPreviewClick);
        showPreviewSwitch = (SwitchCompat) v.findViewById(R.id.check_box_show_preview_status);
        // The stored state is applied before the listener is attached, so loading the screen
        // writes nothing back. It also keeps this listener, which uses quickDialogSwitch, from
        // running while that field is still null.
        showPreviewSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.SHOW_PREVIEW", String.valueOf(isChecked));
                // Quick chat needs previews, so turning previews off also turns quick chat off and
                // stores that. When quick chat was on, this setChecked also runs the quick-chat
                // switch listener, which updates the notification service.
                if (!isChecked) {
                    quickDialogSwitch.setChecked(isChecked);
                    AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                }
            }
        });

        // Each row click listener flips a switch and stores that switch's key. Each switch
        // listener stores its own key, so storage follows the switch whichever way it is changed.
        rl = (RelativeLayout) v.findViewById(R.id.message_inapp_sound_layout);
        rl.setOnClickListener(messageSoundLayoutClick);
        chatSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.chat_in_app_sounds);
        rl.setOnClickListener(chatSoundClick);
        messageSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_message_inapp_sound_status);
        // Every switch here falls back to true when its key has never been stored.
        messageSoundSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.message_inapp_vibrate_layout);
        rl.setOnClickListener(messageVibrateClick);
        messageVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });
        // Sound-type row: it has no switch, only a label that refreshMessageSoundLabel fills in
        // later, and a click opens the choice dialog.
        rl = (RelativeLayout) v.findViewById(R.id.message_sound_layout);
        rl.setOnClickListener(messageSoundTypeClick);
        messageSoundText = (TextView) v.findViewById(R.id.choosen_message_sound_text);

        rl = (RelativeLayout) v.findViewById(R.id.group_inapp_sound_layout);
        rl.setOnClickListener(groupSoundClick);
        groupSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.group_inapp_vibrate_layout);
        rl.setOnClickListener(groupVibrateClick);
        groupVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.group_sound_layout);
        rl.setOnClickListener(groupSoundTypeClick);
        groupSoundText = (TextView) v.findViewById(R.id.choosen_groupsound_text);

        rl = (RelativeLayout) v.findViewById(R.id.call_inapp_sound_layout);
        rl.setOnClickListener(callSoundClick);
        callSoundSwitch = (SwitchCompat) v.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.call_inapp_vibrate_layout);
        rl.setOnClickListener(callVibrateClick);
        callVibrateSwitch = (SwitchCompat) v.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getUserSettings().getBoolean("com.x2one.flow.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.put("com.x2one.flow.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.call_sound_layout);
        rl.setOnClickListener(callSoundTypeClick);
        callSoundText = (TextView) v.findViewById(R.id.choosen_callsound_text);

        rl = (RelativeLayout) v.findViewById(R.id.show_quick_chat_dialog);
        rl.setOnClickListener(quickDialogClick);
        quickDialogSwitch = (SwitchCompat) v.findViewById(R.id.check_box_quick_dialog);
        // the app config value serves as fallback when the user has not set it yet
        quickDialogSwitch.setChecked(getUserSettings().getBoolean(AppConstants.quickChatEnableKey, getAppConfig().getBoolean(AppConstants.quickChatEnableKey, false)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the reverse of the preview rule. Enabling quick chat forces previews on,
                // which runs the preview listener and stores SHOW_PREVIEW as true; disabling it
                // leaves previews alone.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }

                AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                // Runs after the put and on every change in either direction.
                NotificationEngine.getInstance().getNotificationService().update();
            }
        });

        rl = (RelativeLayout) v.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) v.findViewById(R.id.check_box_join_notification);
        TextView joinTitle = (TextView) v.findViewById(R.id.juin_notification_textview);
        // Applied whether or not the row ends up visible.
        HtmlSpanUtils.applySpans(joinTitle);

        // With the feature off, the row is hidden and neither listener is attached, so only
        // resetToDefaults still changes this switch.
        if (joinNotificationAvailable) {
            rl.setVisibility(View.VISIBLE);
            // The fallback is joinNotificationAvailable, which is true in this branch, so an unset
            // value shows as on.
            joinNotificationSwitch.setChecked(getUserSettings().getBoolean(AppConstants.joinPushKey, joinNotificationAvailable));
            rl.setOnClickListener(joinNotificationClick);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateJoinNotification(isChecked);
                }
            });
        } else {
            rl.setVisibility(View.GONE);
        }

        rl = (RelativeLayout) v.findViewById(R.id.reset_notification_layout);
        rl.setOnClickListener(resetClick);

        // Labels are filled last. These calls also load the cached flags that the sound-type rows
        // pass to their dialogs.
        refreshCallSoundLabel();
        refreshMessageSoundLabel();
        refreshGroupSoundLabel();

        // Records the hosting activity with the tracker each time the view is created.
        ActivityTracker.getInstance().setCurrentActivity(getActivity());
        return v;
    }

    /**
     * Reads the stored type with false as the fallback, so an unset value shows the app sound
     * label.
     */
    private void refreshMessageSoundLabel() {
        isMessageSoundDefault = AppSettings.getBoolean("com.x2one.flow.MESSAGE_SOUND_TYPE", false);

        if (isMessageSoundDefault)
            messageSoundText.setText(getString(R.string.phone_default_text));
        else
            messageSoundText.setText(getString(R.string.titel_zangi));
    }

    /**
     * Same as the message label, under the group key and with the same false fallback.
     */
    private void refreshGroupSoundLabel() {
        isGroupSoundDefault = AppSettings.getBoolean("com.x2one.flow.GROUP_SOUND_TYPE", false);

        if (isGroupSoundDefault)
            groupSoundText.setText(getString(R.string.phone_default_text));
        else
            groupSoundText.setText(getString(R.string.titel_zangi));
    }

    /**
     * Unlike message and group, a missing value here means the phone default.
     */
    private void refreshCallSoundLabel() {
        isCallSoundDefault = AppSettings.getBoolean("com.x2one.flow.CALL_SOUND_TYPE", true);

        if (isCallSoundDefault)
            callSoundText.setText(getString(R.string.phone_default_text));
        else
            callSoundText.setText(getString(R.string.titel_zangi));
    }

    /**
     * Stores the choice locally first, on the calling thread, then sends it to UserSettingsService
     * off the main thread. A failure there is only logged and the local value stays, so the two
     * can differ until the next change.
     */
    private void updateJoinNotification(final boolean enabled) {
        AppSettings.put(AppConstants.joinPushKey, String.valueOf(enabled));
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast holds because the array given to executeOnExecutor below is itself a
                // Void[], and the raw AsyncTask hands that array to doInBackground.
                return doUpdateJoinNotification((Void[]) objects);
            }

            protected Void doUpdateJoinNotification(Void... params) {
                try {
                    // The service is obtained inside the try, so a failure to get it is caught and
                    // logged as well.
                    UserSettingsService userSettingService = UserSettingsService.getInstance();
                    userSettingService.setJoinNotification(enabled);
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        };
        // Runs on the app's shared task executor rather than AsyncTask's default one.
        task.executeOnExecutor(ZangiApplication.getMainTaskExecutor(), new Void[]{});
    }

    /**
     * Row click: flips the switch and stores the new value. setChecked also runs the switch
     * listener, which stores the same value, so both writes agree.
     */
    View.OnClickListener showPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageSoundLayoutClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener chatSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener messageVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the cached flag and the key; showSoundTypeDialog dispatches on the key string, so it
     * must match one of its case labels exactly.
     */
    View.OnClickListener messageSoundTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(isMessageSoundDefault, R.string.message_sound_text, "com.x2one.flow.MESSAGE_SOUND_TYPE");
        }
    };

    View.OnClickListener groupSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener groupSoundTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(isGroupSoundDefault, R.string.group_sound_text, "com.x2one.flow.GROUP_SOUND_TYPE");
        }
    };

    View.OnClickListener callSoundClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callVibrateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                AppSettings.put("com.x2one.flow.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                AppSettings.put("com.x2one.flow.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    View.OnClickListener callSoundTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSoundTypeDialog(isCallSoundDefault, R.string.call_sound_text, "com.x2one.flow.CALL_SOUND_TYPE");
        }
    };

    /**
     * Same toggle as the switch, with the notification service updated in both branches.
     * setChecked runs the switch listener too, so turning quick chat on here also forces previews
     * on.
     */
    View.OnClickListener quickDialogClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(false));
                NotificationEngine.getInstance().getNotificationService().update();
            } else {
                quickDialogSwitch.setChecked(true);
                AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(true));
                NotificationEngine.getInstance().getNotificationService().update();
            }
        }
    };

    /**
     * setChecked also runs the switch listener, which makes the same updateJoinNotification call
     * as the branch below.
     */
    View.OnClickListener joinNotificationClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                updateJoinNotification(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                updateJoinNotification(true);
            }
        }
    };

    View.OnClickListener resetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirming runs resetToDefaults through resetConfirmListener; the cancel listener
            // does nothing.
            DialogUtils.showConfirmDialog(getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    /**
     * Reached only from the confirm button of the reset dialog.
     */
    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            resetToDefaults();
        }
    };

    /**
     * Does nothing, so cancelling leaves every setting as it was.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    /**
     * Restores each option to the value its reader assumes when nothing is stored. All switches go
     * on except quick chat, which goes off; message and group sound types go to the app sound
     * (false), and call sound type goes to
     * the phone sound (true). The sound-type keys have no switch listener, so the cached flags and
     * labels are set by hand.
     */
    private void resetToDefaults() {
        // Each setChecked may also run that switch's listener, which stores the same value as the
        // put that follows it.
        showPreviewSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.SHOW_PREVIEW", String.valueOf(true));
        messageSoundSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.MESSAGE_SOUND", String.valueOf(true));
        chatSoundSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.CHAT_SOUND", String.valueOf(true));
        messageVibrateSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.MESSAGE_VIBRATE", String.valueOf(true));
        AppSettings.put("com.x2one.flow.MESSAGE_SOUND_TYPE", String.valueOf(false));
        isMessageSoundDefault = false;
        messageSoundText.setText(R.string.titel_zangi);
        groupSoundSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.GROUP_SOUND", String.valueOf(true));
        groupVibrateSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.GROUP_VIBRATE", String.valueOf(true));
        AppSettings.put("com.x2one.flow.GROUP_SOUND_TYPE", String.valueOf(false));
        isGroupSoundDefault = false;
        groupSoundText.setText(R.string.titel_zangi);
        callSoundSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.CALL_SOUND", String.valueOf(true));
        callVibrateSwitch.setChecked(true);
        AppSettings.put("com.x2one.flow.CALL_VIBRATE", String.valueOf(true));
        AppSettings.put("com.x2one.flow.CALL_SOUND_TYPE", String.valueOf(true));
        isCallSoundDefault = true;
        callSoundText.setText(R.string.phone_default_text);
        quickDialogSwitch.setChecked(false);
        AppSettings.put(AppConstants.quickChatEnableKey, String.valueOf(false));
        NotificationEngine.getInstance().getNotificationService().update();
        // The join switch is set even when its row is hidden. The explicit updateJoinNotification
        // call covers that case, since no switch listener is attached then.
        joinNotificationSwitch.setChecked(true);
        updateJoinNotification(true);
    }

    /**
     * Builds two SoundTypeItem entries, app sound first and phone default second, and marks as
     * selected the one matching isDefault. For example, isDefault true marks the second. The key
     * then picks which dialog to show, and an unknown key shows nothing.
     */
    private void showSoundTypeDialog(boolean isDefault, int titel, String soundTarget) {
        List<SoundTypeItem> list = new ArrayList<>();
        String zangi = getString(R.string.zangi_sound_text);
        String defaultSound = getString(R.string.phone_default_sound_text);

        if (isDefault) {
            list.add(new SoundTypeItem(zangi, false));
            list.add(new SoundTypeItem(defaultSound, true));
        } else {
            list.add(new SoundTypeItem(zangi, true));
            list.add(new SoundTypeItem(defaultSound, false));
        }

        // A switch on a String compares with equals; all three callers pass literal keys.
        switch (soundTarget) {
            case "com.x2one.flow.CALL_SOUND_TYPE":
                showCallSoundDialog(list, titel);
                break;
            case "com.x2one.flow.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(list, titel);
                break;
            case "com.x2one.flow.GROUP_SOUND_TYPE":
                showGroupSoundDialog(list, titel);
                break;
            default:
                break;
        }
    }

    private void showCallSoundDialog(List<SoundTypeItem> list, int resId) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(resId);
        builder.setCancelable(true);

        // The checked index comes from storage rather than the cached flag. With nothing stored,
        // the fallback true gives index 1, the phone default. Index 0 stores false (app sound) and
        // index 1 stores true, in the same order as the item labels.
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.x2one.flow.CALL_SOUND_TYPE", true) ? 1 : 0, (di, i) -> {
            if (i == 0) {
                AppSettings.put("com.x2one.flow.CALL_SOUND_TYPE", String.valueOf(false));
                isCallSoundDefault = false;
                callSoundText.setText(getString(R.string.titel_zangi));
            } else {
                AppSettings.put("com.x2one.flow.CALL_SOUND_TYPE", String.valueOf(true));
                isCallSoundDefault = true;
                callSoundText.setText(getString(R.string.phone_default_text));
            }

            // A choice is saved at once and closes the dialog. Back or a tap outside closes it
            // without writing anything, so the label and flag keep their values.
            di.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Called after show() because the window's size is applied as the dialog is shown. The
        // height follows the content.
        dialog.getWindow().setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showMessageSoundDialog(List<SoundTypeItem> list, int resId) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(resId);
        builder.setCancelable(true);
        // The fallback here is false, so an unset message type preselects index 0, the app sound.
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.x2one.flow.MESSAGE_SOUND_TYPE", false) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    AppSettings.put("com.x2one.flow.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    isMessageSoundDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    AppSettings.put("com.x2one.flow.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    isMessageSoundDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }

                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Sized the same way as the call sound dialog.
        dialog.getWindow().setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showGroupSoundDialog(List<SoundTypeItem> list, int resId) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(resId);
        builder.setCancelable(true);

        // Same mapping as the message dialog under the group key: unset preselects index 0, and
        // index 1 stores true for the phone default.
        builder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, AppSettings.getBoolean("com.x2one.flow.GROUP_SOUND_TYPE", false) ? 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    AppSettings.put("com.x2one.flow.GROUP_SOUND_TYPE", String.valueOf(false));
                    isGroupSoundDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    AppSettings.put("com.x2one.flow.GROUP_SOUND_TYPE", String.valueOf(true));
                    isGroupSoundDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }

                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Unlike the other two dialogs, no width is set after show(), so this one keeps the size
        // the builder gives it.
        dialog.show();
    }
}
