/*
 * Builds the More settings tab from a ScreenTabMoreItem view, where AppConstants feature flags
 * show or hide each row and each row opens a sub-screen, an activity or a web page. The fragment
 * caches two network options, low bandwidth and VoIP-blocking bypass, in fields read from the
 * configuration service, and writes each change back as a string. The two options exclude each
 * other: turning one on turns the other off. onCreateView registers two broadcast receivers and
 * onDestroyView unregisters them; one swaps in a new avatar for this user, the other hides the log
 * upload progress row. A weak static reference to the live fragment is set after the view is
 * posted and cleared when the view is destroyed, and onRegistrationEvent refreshes the header
 * through the main-thread handler.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.WhyZangiFragmentActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.api.ServerMethod;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.AvatarDefaults;
import com.zalrebex.zangi.core.common.FileUtils;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.NetworkState;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.ScreenTabMoreItem;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.cache.AvatarCache;
import com.zalrebex.zangi.screens.images.AvatarLoader;
import com.zalrebex.zangi.screens.settings.CreditWebViewFragment;
import com.zalrebex.zangi.screens.settings.forwarding.CallForwardingFragment;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.utils.DialogUtils;
import com.x2one.flow.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class MoreSettingsFragment extends BaseScreenFragment {
    private TextView serverTextView;
    private LinearLayout logUploadProgress;
    private TextView accountText;
    private ImageView accountIcon;
    private RelativeLayout lowBandwidthContainer;
    private RelativeLayout bypassVoipContainer;
    private SwitchCompat lowBandwidthSwitch;
    private SwitchCompat bypassVoipSwitch;

    /**
     * Canonical class name, used both as the screen name and as the log tag.
     */
    private final String tag = MoreSettingsFragment.class.getCanonicalName();
    /**
     * Bound to the main looper, so onRegistrationEvent can be called from any thread and still
     * touch views safely.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once in the constructor with an empty default. It builds the local avatar path, and in
     * normalized form it filters profile picture broadcasts.
     */
    private String userNumber;
    private BroadcastReceiver logUploadReceiver;
    /**
     * Cached copies of the two stored options. The getters and updateSwitchStates read these
     * fields, not the configuration, so onResume re-reads both before refreshing.
     */
    private boolean bypassVoipEnabled;
    private boolean lowBandwidthEnabled;
    private AvatarLoader avatarLoader = null;

    private RelativeLayout personalLayout;
    /**
     * URI of the avatar now shown. It is kept so that its AvatarCache entry can be removed when a
     * newer picture arrives.
     */
    Uri profilePictureUri;
    private TextView accountIdText;
    private boolean enabled = true;
    private BroadcastReceiver profilePictureReceiver;
    /**
     * Held in a field so onLowBandwidthChanged can detach and reattach this exact listener around
     * its own setChecked call.
     */
    private CompoundButton.OnCheckedChangeListener lowBandwidthListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onLowBandwidthChanged(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener bypassVoipListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onBypassVoipChanged(isChecked);
        }
    };
    private TextView balanceText;
    /**
     * Opens the sticker store only while the network service reports a connection, and first
     * clears the stored share-complete flag. The permission check uses request code 1007: if it
     * returns true the store opens at once, otherwise it opens later through the callback when
     * permission is granted.
     */
    private View.OnClickListener stickersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NotificationEngine.getInstance().getNetworkService().isConnected()) {
                if (NotificationEngine.getInstance().getConfigurationService().getBoolean(AppConstants.isFacebookShareCompleteForStickerKey, false)) {
                    NotificationEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isFacebookShareCompleteForStickerKey, false, true);
                }
                if (PermissionHelper.checkPermissions(MoreSettingsFragment.this.getActivity(), 1007, true, (permissions, grantResults) -> handlePermissionResult(permissions, grantResults))
                        )
                    openStickers();
            } else {
                MoreSettingsFragment.this.showInfoMessage(R.string.not_connected);
            }
        }

        // The callback passes one boolean for the whole request, and the store opens only when it
        // is true.
        private void handlePermissionResult(ArrayList permissions, boolean grantResults) {
            if (grantResults)
                openStickers();
        }
    };

    private View.OnClickListener webClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseScreenFragment.getScreenService().showFragment(WebDeskFragment.class);
        }
    };
    /**
     * Row visibility for the two network options. Because bypassVoipVisible is false,
     * updateSwitchStates hides that row and forces its stored value off.
     */
    private boolean lowBandwidthVisible = AppConstants.lowBandwidthFeature;
    private boolean bypassVoipVisible = false;

    /**
     * Runs before any view exists, so it only sets screen identity and loads the user number and
     * both option values for later use.
     */
    public MoreSettingsFragment() {
        setScreenName(tag);
        setScreenTab(BaseScreenFragment.ScreenTab.MORE_T);

        userNumber =  PhoneNumberUtils.getUserNumber("");

        lowBandwidthVisible = AppConstants.lowBandwidthFeature;
        bypassVoipVisible = false;

        bypassVoipEnabled = getConfigurationService().getBoolean(AppConstants.voipBlockingResource, false);
        lowBandwidthEnabled = getConfigurationService().getBoolean(AppConstants.lowBandwidthModeResource, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view comes from a ScreenTabMoreItem rather than from the inflater, and every row
        // below is looked up by id on that item.
        View inflaterView = new ScreenTabMoreItem(getContext());
        avatarLoader = new AvatarLoader(getActivity(), R.drawable.chat_default_avatar);
        accountIcon = (ImageView) inflaterView.findViewById(R.id.account_icon_id);

        setHasOptionsMenu(true);
        accountText = (TextView) inflaterView.findViewById(R.id.account);
        lowBandwidthContainer = (RelativeLayout) inflaterView.findViewById(R.id.low_bandwidch_container);
        lowBandwidthSwitch = (SwitchCompat) inflaterView.findViewById(R.id.low_bandwidch_switch);
        bypassVoipContainer = (RelativeLayout) inflaterView.findViewById(R.id.bypass_voip_blocking_container);
        bypassVoipSwitch = (SwitchCompat) inflaterView.findViewById(R.id.bypass_voip_blocking_switch);
        logUploadProgress = (LinearLayout) inflaterView.findViewById(R.id.log_upload_progress);
        personalLayout = (RelativeLayout) inflaterView.findViewById(R.id.personal_layout);
        // The personal row opens a conversation with the user's own profile key. It does nothing
        // when no profile exists yet, and it finishes the host when that host is a
        // BaseFragmentActivity.
        if (AppConstants.personalLayoutFeature) {
            personalLayout.setVisibility(View.VISIBLE);
            personalLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Profile profile = NotificationEngine.getInstance().getProfileService().getMyProfile();
                    if (profile == null) {
                        return;
                    }
                    openConversation(profile.getKey(), null, null, false, false);
                    if (getActivity() instanceof BaseFragmentActivity) {
                        getActivity().finish();
                    }
                }
            });
        } else {
            personalLayout.setVisibility(View.GONE);
        }

        // Runs before the switch listeners are attached at the lines below, so setting the initial
        // checked state here triggers no change handler.
        updateSwitchStates();

        // Tapping the row opens the low bandwidth screen; only the switch itself toggles the
        // option.
        lowBandwidthContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getScreenService().showFragment(LowBandwidthFragment.class);
            }
        });

        // Tapping the row toggles the option, starting from the cached flag, through the same path
        // the switch uses.
        bypassVoipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreSettingsFragment.this.onBypassVoipChanged(!getBypassVoipEnabled());
            }
        });

        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);

        RelativeLayout serverLayout = (RelativeLayout) inflaterView.findViewById(R.id.server_layout);

        RelativeLayout sendLogLayout = (RelativeLayout) inflaterView.findViewById(R.id.send_log_layout);

        View appFunctionalitySwitch = inflaterView.findViewById(R.id.app_functionality_switch);
        View dividerLine = inflaterView.findViewById(R.id.divider_line_app_func);

        TextView addCreditButton = (TextView) inflaterView.findViewById(R.id.add_credit_button);
        balanceText = (TextView) inflaterView.findViewById(R.id.balance_text_id);
        if (AppConstants.addCreditButtonFeature) {
            addCreditButton.setVisibility(View.GONE);
        } else {
            addCreditButton.setVisibility(View.GONE);
        }
        TextView whyAppTextView = (TextView) inflaterView.findViewById(R.id.why_app_text_view);
        // These rows start hidden, so the server list and log upload handlers attached further
        // down run only if the rows are made visible again.
        appFunctionalitySwitch.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        serverLayout.setVisibility(View.GONE);
        sendLogLayout.setVisibility(View.GONE);
        if (AppConstants.whyZangiFeature) {
            whyAppTextView.setText(R.string.why_zangi_title);
        } else {
            whyAppTextView.setText(R.string.about_zangi);
        }

        serverTextView = (TextView) inflaterView.findViewById(R.id.server_text_view);
        RelativeLayout myAccountLayout = (RelativeLayout) inflaterView.findViewById(R.id.my_accaunt);

        accountIdText = (TextView) inflaterView.findViewById(R.id.account_id);

        View stickersStore = inflaterView.findViewById(R.id.stickers_store);
        if (AppConstants.stickersFeature) {
            stickersStore.setVisibility(View.VISIBLE);
            stickersStore.setOnClickListener(stickersClickListener);
        } else {
            stickersStore.setVisibility(View.GONE);
        }

        View webDesc = inflaterView.findViewById(R.id.web_desc);
        if (AppConstants.webDeskFeature) {
            webDesc.setVisibility(View.VISIBLE);
        } else {
            webDesc.setVisibility(View.GONE);
        }
        webDesc.setOnClickListener(webClickListener);
        RelativeLayout aboutZangiLayout = (RelativeLayout) inflaterView.findViewById(R.id.about_zangi_fild);
        aboutZangiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the flag on, the about row opens an in-app activity; with it off, it opens
                // the application link in a browser through openWebPage.
                if (AppConstants.whyZangiFeature) {
                    Intent i = new Intent(getActivity(), WhyZangiFragmentActivity.class);
                    startActivity(i);
                } else {
                    openWebPage(getString(R.string.application_link));
                }
            }
        });
        RelativeLayout inviteToZangiLayout = (RelativeLayout) inflaterView.findViewById(R.id.invite_to_zangi);
        RelativeLayout balanceLayout = (RelativeLayout) inflaterView.findViewById(R.id.balance_layout);
        if(AppConstants.balanceFeature) {
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        balanceLayout.setOnClickListener(view -> MoreSettingsFragment.openSettings(view));

        addCreditButton.setOnClickListener(v->onBuyCreditClick(v));

        // Shows the host stored under this settings key, which is the same key ServersListFragment
        // writes. If nothing is stored, it shows the URL ZangiWrapper gives for the SERVER
        // method's ordinal.
        serverTextView.setText(getSettingsStore().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ServerMethod.SERVER.ordinal())));
        serverLayout.setOnClickListener(view -> openServerList(view));

        sendLogLayout.setOnClickListener(view->onLogUploadClick(view));

        inviteToZangiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.inviteFriends(getActivity());
            }
        });

        myAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseScreenFragment.getScreenService().showFragment(MyAccountFragment.class);
            }
        });

        // Created and registered here, once per view. It hides the progress row that the "send
        // server log" choice shows.
        logUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logUploadProgress.setVisibility(View.GONE);
                DialogUtils.showToast(getContext(), "log uploaded successfully to amazon", true);
            }
        };

        // Fills the header before the picture receiver is registered, so later broadcasts only
        // replace what is drawn here.
        updateProfile();
        // Acts only on broadcasts whose number equals userNumber normalized for the default
        // region. Before loading the new URI, it removes the cache entry keyed by String.valueOf
        // of the old one, which is the key "null" when no picture has been loaded yet.
        profilePictureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String profileNumber = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER");
                if (profileNumber == null || !profileNumber.equals(PhoneNumberUtils.normalizeNumber(userNumber,
                        PhoneNumberUtils.getDefaultRegion(), false))) {
                    return;
                }
                if (intent.hasExtra("com.x2one.flow.PROFILE_PICTURE_URI")) {
                    String profilePictureUriStr = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_URI");

                    AvatarCache.getInstance().remove(String.valueOf(profilePictureUri));
                    profilePictureUri = Uri.parse(profilePictureUriStr);

                    avatarLoader.loadImage(profilePictureUri,
                            accountIcon, R.drawable.default_contact_avatar_big);
                }
            }
        };
        // Registers both receivers only while attached to an activity; onDestroyView unregisters
        // them under the same check, so the two calls stay paired.
        if (getActivity() != null) {
            getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.x2one.flow.PROFILE_PICTURE_INTENT"));
            getActivity().registerReceiver(logUploadReceiver, new IntentFilter("log_upload_intent_filter"));
        }

        RelativeLayout layoutFaq = (RelativeLayout) inflaterView.findViewById(R.id.faq_fild);
        // Opens the application link with "/faq" appended, through the same connectivity-checked
        // openWebPage.
        layoutFaq.setOnClickListener(view -> onFaqClick(view));

        View callForwarding = inflaterView.findViewById(R.id.call_forwarding);

        if (AppConstants.callForwardingFeature) {
            callForwarding.setVisibility(View.VISIBLE);
            callForwarding.setOnClickListener(view->onCallForwardingClick(view));
        } else {
            callForwarding.setVisibility(View.GONE);
        }
        inflaterView.findViewById(R.id.chat_settings_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseScreenFragment.getScreenService().showFragment(ChatSettingsFragment.class);
            }
        });

        inflaterView.findViewById(R.id.privacy_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseScreenFragment.getScreenService().showFragment(PrivacySettingsFragment.class);
            }
        });

        inflaterView.findViewById(R.id.notification_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseScreenFragment.getScreenService().showFragment(NotificationSettingsFragment.class);
            }
        });

        inflaterView.findViewById(R.id.data_storage_settings).setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DataStorageActivity.class);
                getActivity().startActivity(intent);
            }
        });

        inflaterView.findViewById(R.id.font_scale_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontScaleDialog();
            }
        });

        View changeLanguage = inflaterView.findViewById(R.id.change_language);
        if (AppConstants.changeLanguageFeature) {
            changeLanguage.setVisibility(View.VISIBLE);
            changeLanguage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseScreenFragment.getScreenService().showFragment(LanguageSettingsFragment.class);
                }
            });
        } else {
            changeLanguage.setVisibility(View.GONE);
        }
        // Posted to the view's queue, so getCurrentInstance keeps returning the previous value
        // until this runnable runs after the view is attached.
        inflaterView.post(new Runnable() {
            @Override
            public void run() {
                setInstance(MoreSettingsFragment.this);
            }
        });

        return inflaterView;
    }

    /**
     * Static, and the clicked view is ignored; it just opens the credit web view screen.
     */
    private static void openSettings(View view) {
        getScreenService().showFragment(CreditWebViewFragment.class);
    }

    private void onBuyCreditClick(View v) {
        if (AppConstants.buyCreditFeature) {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }else {
            Intent intent = new Intent(getContext(), BuyCreditActivity.class);
            getActivity().startActivity(intent);
        }
    }

    private static void openServerList(View view) {
        getScreenService().showFragment(ServersListFragment.class);
    }

    /**
     * Shows a two-item list. Item 0 makes the progress row visible and starts the background
     * upload, and only logUploadReceiver hides that row again. Item 1 builds the email intent, and
     * any other index does nothing.
     */
    private void onLogUploadClick(View v) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getContext());
        builder.setCancelable(true);

        builder.setItems(new CharSequence[]{"send server log", "send email"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        logUploadProgress.setVisibility(View.VISIBLE);
                        uploadLogToServer();
                        break;
                    case 1:
                        sendLogByEmail();
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Applied after show(), so the style acts on the dialog that is already displayed.
        DialogUtils.applyStyle(dialog);


    }

    private void onFaqClick(View v) {
        openWebPage(getString(R.string.application_link) + "/faq");
    }

    /**
     * Hosts the call forwarding screen in a new BaseFragmentActivity started from this activity.
     */
    private void onCallForwardingClick(View v) {
        getScreenService().showFragmentInActivity(CallForwardingFragment.class,
                new Intent(ZangiMainApplication.getContext(), BaseFragmentActivity.class), getActivity(), true);
    }

    /**
     * Opens the URL with ACTION_VIEW only when the network service reports a connection, otherwise
     * it shows the not-connected dialog. Any exception, such as when no app handles the intent, is
     * logged and swallowed.
     */
    private void openWebPage(String url) {
        try {
            if (NotificationEngine.getInstance().getNetworkService().isConnected()) {
                Uri webpageUri = Uri.parse(url);
                Intent webpageIntent = new Intent(Intent.ACTION_VIEW, webpageUri);
                startActivity(webpageIntent);
            } else {
                BaseScreenFragment.showInfoDialog(getContext(), R.string.not_connected);
            }
        } catch (Exception e) {
            Logger.d(tag, "openWebPage error = " + e.getMessage());
        }
    }

    /**
     * For each option, a visible row shows its switch set from the cached flag. A hidden option is
     * forced off and that value is persisted. For example, if lowBandwidthFeature is false and the
     * stored value is true, this writes "false" and hides the row. When onResume calls this with
     * the listeners attached, a state that differs from the switch runs through the change
     * handlers.
     */
    private void updateSwitchStates() {
        if (bypassVoipVisible) {
            bypassVoipSwitch.setChecked(getBypassVoipEnabled());
            bypassVoipContainer.setVisibility(View.VISIBLE);
        } else {
            if (getBypassVoipEnabled()) {
                setBypassVoipEnabled(false);
            }
            bypassVoipContainer.setVisibility(View.GONE);
        }
        if (lowBandwidthVisible) {
            lowBandwidthContainer.setVisibility(View.VISIBLE);
            lowBandwidthSwitch.setChecked(getLowBandwidthEnabled());
        } else {
            if (getLowBandwidthEnabled()) {
                setLowBandwidthEnabled(false);
            }
            lowBandwidthContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the header name from the profile, with your_name as the fallback. The avatar follows
     * three cases: no image URL gives the default drawable; a stored avatar loads from
     * PROFILES_DIR/<userNumber>/avatar.png; otherwise a download starts, but only for states 1, 5
     * or 2, and any other state leaves the icon unchanged.
     */
    private void updateProfile() {
        Profile profile = getProfileService().getMyProfile();

        if (profile != null) {
            accountIdText.setText(ProfileNames.getDisplayName(profile, getString(R.string.your_name)));

            String localImage = StoragePaths.PROFILES_DIR + userNumber + "/avatar.png";

            if (profile.getImg() == null || profile.getImg().isEmpty()) {
                accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
            } else if (getProfileService().hasAvatar(userNumber, true)) {
                profilePictureUri = Uri.parse(localImage);
                avatarLoader.loadImage(profilePictureUri, accountIcon,
                        R.drawable.default_contact_avatar_big);
            } else if (profile.getState() == 1 ||
                    profile.getState() == 5 || profile.getState() == 2) {
                getProfileService().downloadAvatar(profile, userNumber,
                        "avatar");
            }
        } else {
            accountIcon.setImageResource(R.drawable.default_contact_avatar_big);
        }
    }

    private void openStickers() {
        Intent stickerChoose = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(stickerChoose);
    }


    /**
     * Skips the whole refresh while SignalState is busy. Otherwise it reloads the profile, both
     * stored options, the header number and the server host.
     */
    @Override
    public void onResume() {
        super.onResume();

        // While SignalState reports busy, the whole refresh is skipped.
        if (SignalState.isBusy()) {
            return;
        }
        updateProfile();


        bypassVoipEnabled = getConfigurationService().getBoolean(AppConstants.voipBlockingResource, false);
        lowBandwidthEnabled = getConfigurationService().getBoolean(AppConstants.lowBandwidthModeResource, false);
        updateSwitchStates();
        String myNumber;

        // The header shows the alias when one is in use, otherwise the number with a leading "+".
        if (AvatarDefaults.CallAvailability.useAlias()) {
            myNumber = AvatarDefaults.CallAvailability.getAlias();
        } else {
            myNumber = "+" + AvatarDefaults.CallAvailability.getNumber();
        }

        accountText.setText(myNumber);

        serverTextView.setText(getSettingsStore().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ServerMethod.SERVER.ordinal())));
    }

    /**
     * Returns the cached flag; it does not read the configuration.
     */
    public boolean getBypassVoipEnabled() {
        return bypassVoipEnabled;
    }

    /**
     * Persists the value as its string form under the option key, then updates the cache. Readers
     * in this class use getBoolean on the same key.
     */
    public void setBypassVoipEnabled(boolean b) {
        getConfigurationService().putString(AppConstants.voipBlockingResource, String.valueOf(b));
        bypassVoipEnabled = b;
    }

    public boolean getLowBandwidthEnabled() {
        return lowBandwidthEnabled;
    }

    public void setLowBandwidthEnabled(boolean b) {
        getConfigurationService().putString(AppConstants.lowBandwidthModeResource, String.valueOf(b));
        lowBandwidthEnabled = b;
    }

    /**
     * Weak, so this static holder does not keep a destroyed fragment alive; access goes through
     * synchronized methods.
     */
    private static WeakReference<MoreSettingsFragment> instance = new WeakReference<>(null);

    public static synchronized void setInstance(MoreSettingsFragment instance) {
        MoreSettingsFragment.instance = new WeakReference<>(instance);
    }

    public static synchronized MoreSettingsFragment getCurrentInstance() {
        return instance.get();
    }

    /**
     * A registration event changes the identity the header shows, so the header is refreshed on
     * the main thread.
     */
    public void onRegistrationEvent(ZangiRegistrationEventArgs args) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after the view is destroyed, so it returns unless
                // the fragment is still added and has a view.
                if (isAdded() && getView() != null) {
                    updateProfile();
                    accountText.setText(AvatarDefaults.CallAvailability.useAlias() ? AvatarDefaults.CallAvailability.getAlias() : "+" + AvatarDefaults.CallAvailability.getNumber());
                }
            }
        });
    }

    /**
     * Detaches the listener around setChecked so updating the switch does not call back into this
     * method. It then persists the value and passes the current network state to ZangiWrapper.
     * Turning this on while bypass is on calls onBypassVoipChanged(false); that nested call passes
     * false, so it does not call back here and the chain stops after one step.
     */
    private void onLowBandwidthChanged(boolean isChecked) {
        lowBandwidthSwitch.setOnCheckedChangeListener(null);
        lowBandwidthSwitch.setChecked(isChecked);
        lowBandwidthSwitch.setOnCheckedChangeListener(lowBandwidthListener);

        setLowBandwidthEnabled(isChecked);

        ZangiWrapper.onNetChange(NetworkState.getInstance().getCurrentState());

        if (isChecked && getBypassVoipEnabled()) {
            onBypassVoipChanged(false);
        }
    }

    /**
     * Same detach, set and reattach pattern as the low bandwidth handler, without the network
     * notification. Enabling bypass while low bandwidth is on turns low bandwidth off through its
     * own handler.
     */
    private void onBypassVoipChanged(boolean isChecked) {
        bypassVoipSwitch.setOnCheckedChangeListener(null);
        bypassVoipSwitch.setChecked(isChecked);
        bypassVoipSwitch.setOnCheckedChangeListener(bypassVoipListener);

        setBypassVoipEnabled(isChecked);

        if (isChecked && getLowBandwidthEnabled()) {
            onLowBandwidthChanged(false);
        }
    }


    /**
     * Builds an ACTION_SEND email whose subject holds the current time and the device model
     * string, with the log file attached.
     */
    private void sendLogByEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        String[] emails = {"logs@mail.example"};

        emailIntent.setType("text/html");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        Calendar c = Calendar.getInstance();
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "APP LOG_" + c.getTime() + " " + ZangiApplication.getModelSDKString());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("app log"));
        Uri uri;
        if (Build.VERSION.SDK_INT <= 23) {
            uri = Uri.parse("file://" + Logger.getLogFilePath());
        } else {
            uri = FileProvider.getUriForFile(getActivity(), "com.x2one.flow.provider", new File(Logger.getLogFilePath()));
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(emailIntent);
    }

    /**
     * Runs on a new thread because it does file I/O and sends a message. It first copies the log
     * to the "tmp" path so the sent file is a fixed copy, not the file still being written. If the
     * copy fails, it logs and returns without sending.
     */
    private void uploadLogToServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File zipLog = new File(Logger.getLogFilePath());
                try {
                    FileUtils.copyFile(zipLog, new File(Logger.getLogFilePath("tmp")));
                } catch (IOException e) {
                    Logger.d(tag, "IOException!!!!");
                    return;
                }
                File log = new File(Logger.getLogFilePath("tmp"));
                // Wraps the copied file as a file message and hands it to ConnectionService to
                // send, with null as the second argument.
                ZangiMessage message = ConnectionService.createFileMessage(log.getAbsolutePath(), log.getName(), "",
                        false, "");
                ConnectionService.getInstance().sendMessage(message, null);
            }
        }).start();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the screen stops, so it does not stay over the next screen.
        hideKeyboard(getActivity());
    }

    /**
     * Clears the static instance before the view goes away, then unregisters both receivers that
     * onCreateView registered.
     */
    @Override
    public void onDestroyView() {
        setInstance(null);
        super.onDestroyView();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
            getActivity().unregisterReceiver(logUploadReceiver);
        }
    }
}
