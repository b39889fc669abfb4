/*
 * Runs the app's home screen, where four pager tabs (messages, recent calls, contacts, settings)
 * share one toolbar, a floating action button and two count badges. onCreate builds the layout,
 * tabs and badges, then acts on the launching intent's call, missed-call and navigation extras;
 * onNewIntent repeats that handling for later intents. The selected tab index is kept in
 * MainZangiActivity.getArguments() under CURRENT_TAB_POSITION, which the tab listener, onPause,
 * checkCalling and the badge code all read or write. Receivers and the connection observer are
 * registered in onResume and removed in onPause, while billing is set up in onStart, disposed in
 * onStop and queried after registration succeeds.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NonSwipbleViewPager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.HomeTabsAdapter;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.common.PreferenceKeys;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.ProfileService;
import com.zalrebex.zangi.core.services.impl.UserSettingsService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.core.signal.SignalTypes;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.listeners.MainActivityListener;
import com.zalrebex.zangi.navigation.AppController;
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.RecentTabFragment;
import com.zalrebex.zangi.screens.settings.more.settings.LanguageSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangi.screens.settings.more.settings.VirtualNetworkFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.SmsTabFragment;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.zalrebex.zangi.utils.tracking.ActivityTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.x2one.flow.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class HomeActivity extends AppModeNotifierActivity implements MainActivityListener, SmsTabFragment.ItemLongClickListener {
    private static final String TAG = HomeActivity.class.getCanonicalName();

    /**
     * Holds the live instance for static callers without keeping a finished activity in memory;
     * set in onCreate and cleared in onDestroy, so getInstance can return null.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<>(null);
    private NonSwipbleViewPager viewPager;
    private Toolbar toolbar;
    private HomeTabsAdapter mTabsAdapter;
    /**
     * Static and public, and replaced by setupTabsWithBadge each time an instance is created.
     */
    public static TabLayout tabLayout;
    private RelativeLayout extendBarContainer;
    /**
     * Starts as a detached instance and is replaced by the adapter's page-0 fragment once
     * onPageScrolled finds one; selection-mode checks go to whichever instance is held at the
     * time.
     */
    private SmsTabFragment mSmsTabFragment;
    private FloatingActionButton mFABButton;
    /**
     * Created with the activity, on the main thread; setEnableViewPagerSwipe posts its delayed
     * hide here.
     */
    private Handler handler = new Handler();
    private ActionBar actionBar;
    /**
     * Last tab title picked by setBarTitleByTab; connectionStatusChanged puts it back on the
     * action bar once the connection returns.
     */
    private String title;

    private BadgeView smsBadge;
    private BadgeView recentBadge;

    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    /**
     * Lets unRegisterBroadcastRecvs tell whether onResume reached registration, because onResume
     * returns early during a call.
     */
    private boolean receiversRegistered = false;

    private View returnToCall;
    /**
     * Last connection state passed to connectionStatusChanged; its delayed task reads it 7 seconds
     * later to see whether the link is still down.
     */
    private Boolean isNetwork;
    private CoordinatorLayout rootLayout;
    private AppBarLayout appbarLayout;
    /**
     * Call session observed while the activity is resumed during a call; its observers are dropped
     * in onPause.
     */
    private SignalState avSession;
    private AppBarLayout.Behavior behavior;

    /**
     * Starts as connected, so the delayed offline check stays inactive until a disconnect is
     * reported.
     */
    public HomeActivity() {
        isNetwork = true;
    }


    /**
     * Notified by the active call session with a SignalState; on TERMINATED the return-to-call
     * banner is hidden through runOnUiThread, so the view is only touched on the main thread
     * whichever thread sends the notice.
     */
    private Observer avSessionObserver = ((observable, o) -> {
        if (((SignalState)o).getState() == SignalTypes.ContactLabelType.TERMINATED) {
            this.runOnUiThread(()->{
                hideReturnToCall();
            });
        }
    });


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Synchronized together with setInstance, so a reader sees the reference most recently stored.
     */
    public synchronized static HomeActivity getInstance() {
        return thisWeak.get();
    }

    public synchronized static void setInstance(HomeActivity activity) {
        thisWeak = new WeakReference<>(activity);
    }

    /**
     * For the back key the order is: an active call brings up the call screen, then a visible
     * conversation closes its child fragment, then the current tab may consume the key. Only when
     * nothing consumed it does the event go to the superclass.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SignalState.hasActiveCall()) {
                getScreenService().showCallScreen();
                return true;
            }
            if (backConversationView()) {
                return true;
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    SmsTabFragment smsTabFragment = (SmsTabFragment) mTabsAdapter.getFragment(0);
                    // The selection test uses the field mSmsTabFragment, while the back action
                    // below uses the adapter's page-0 fragment, which can be null.
                    if (mSmsTabFragment.isSelectionMode()) {
                        mSmsTabFragment.clearSelection();
                        // Selection mode shows the extended bar instead of the toolbar, so leaving
                        // it must restore the normal toolbar and status bar color.
                        setVisibilityToolbar();
                        return true;
                    }
                    if (smsTabFragment != null && smsTabFragment.hasBackAction()) {
                        if (smsTabFragment.handleBackAction()) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    RecentTabFragment recentFragment = (RecentTabFragment) mTabsAdapter.getFragment(1);
                    if (recentFragment != null && recentFragment.hasBackAction() && recentFragment.handleBackAction()) {
                        return true;
                    }
                    break;
                case 2:
                    ContactsTabFragment contactsTabFragment = (ContactsTabFragment) mTabsAdapter.getFragment(2);
                    if (contactsTabFragment != null && contactsTabFragment.hasBackAction() && contactsTabFragment.handleBackAction()) {
                        return true;
                    }
                    break;
                case 3:
                    MoreSettingsFragment moreSettingsFragment = (MoreSettingsFragment) mTabsAdapter.getFragment(3);
                    break;
            }
        }

        return super.processKeyDown(keyCode, event);
    }


    /**
     * Returns true only when the fragment held by ConversationManager still exists and is visible,
     * after asking it to close its child fragment; a missing reference or a collected fragment
     * gives false. checkCalling also calls this to close an open conversation.
     */
    public boolean backConversationView() {
        if (ConversationManager.INSTANCE.getConversationFragmentRef() != null) {
            ConversationFragment conversationFragment = (ConversationFragment) ConversationManager.INSTANCE.getConversationFragmentRef().get();
            if (conversationFragment != null && conversationFragment.isVisible()) {
                conversationFragment.closeChildFragment();
                return true;
            }
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1006 the contact-list observers are told the list changed and an
        // image-cache update broadcast is sent; other codes only reach the superclass.
        if (requestCode == 1006) {
            EventCenter.EventBus.postEvent(EventCenter.EventName.CONTACT_LIST_CHANGED, new Intent());
            sendBroadcast(new Intent("com.x2one.flow.updateImageCache"));
        }
    }


    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language-change flag is handled once: it is reset to false and the language settings
        // fragment is shown, all before super.onCreate.
        boolean isLanguageChangeBoolean = NotificationEngine.getInstance().getConfigurationService().getBoolean(AppConstants.isLanguageChangeKey, false);
        if (isLanguageChangeBoolean) {
            NotificationEngine.getInstance().getConfigurationService().putBoolean(AppConstants.isLanguageChangeKey, false, true);
            getScreenService().showFragment(LanguageSettingsFragment.class);
        }

        super.onCreate(savedInstanceState);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });

        // The sticker row width is a quarter of the stored screen width, for example 1080 gives
        // 270; with no stored width the default 0 stores 0.
        int screenWidht = getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", 0);
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", screenWidht / 4);

        // A true or absent value is rewritten as false, so after this line the stored value is
        // false.
        if (getConfigurationService().getBoolean(AppConstants.showStatusIconKey, true)) {
            getConfigurationService().putBoolean(AppConstants.showStatusIconKey, false, true);
        }
        // Starts false, which matches tab 0; the tab listener later stores false for tab 0 and
        // true for the others.
        getConfigurationService().putBoolean(AppConstants.numpadAction, false, true);
        // The display size type is computed only while the stored value is 0, meaning not yet
        // saved.
        int displaySizeType = getConfigurationService().getInt(PreferenceKeys.displaySizeKey, 0);
        if (displaySizeType == 0) {
            getConfigurationService().putInt(PreferenceKeys.displaySizeKey, DimensionUtils.getDisplaySizeType(this), true);
        }
        // Only this branch assigns appbarLayout and rootLayout, so on older versions they stay
        // null and the toolbar collapse, expand and color code skips them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

            // Context.getColor(int) exists from M onward; earlier versions go through
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);
        mSmsTabFragment = new SmsTabFragment();
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);

        mFABButton.setOnClickListener(fabClickLisnener);

        returnToCall = findViewById(R.id.return_to_call_tv);
        // Tapping the banner opens the call screen and hides the banner until onResume shows it
        // again.
        returnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getScreenService().showCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });

        // Must run before the getSupportActionBar calls below and before setBarTitleByTab, which
        // returns early while there is no action bar.
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setBarTitleByTab(0);
        // Must come before setupTabsWithBadge: checkCalling can store tab 1 (missed-call action)
        // or tab 2 (action 3) under CURRENT_TAB_POSITION, and setupTabsWithBadge reads that value
        // to choose the first page.
        checkCalling(getIntent());

        setupTabsWithBadge();

        // Runs after setupTabsWithBadge, so the badge views already exist.
        notifyUnreadMessages();

        // showFreeMinutes clears IS_FROM_FIRST_LOGIN under this same condition, so by the next
        // line that flag is false and the block runs only while "continue" is false. Example:
        // continue=true and first-login=true gives first-login=false, and the block is skipped.
        showFreeMinutes();

        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            if (MainZangiActivity.getArguments().getBoolean("com.x2one.flow.fromLogin", false)) {
                // Coming from login opens the contacts tab. Below M a Play Services result other
                // than 0 (success) shows the library's error dialog.
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (resultCode != 0) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 69).show();
                    }
                }
            }

            // "continue" is set only when signalling is already connected; otherwise this block
            // runs again on the next creation, while isRegistred is stored as true either way.
            if (getSignallingService().isConnected()) {
                getConfigurationService().putBoolean("continue", true, true);
            }
            getConfigurationService().putBoolean("isRegistred", true, true);
        }

        // Both calls need viewPager and mTabsAdapter, which setupTabsWithBadge has just built.
        if (getIntent() != null) {
            SwitchScreenIfNeeded(getIntent());
        }
        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }
        // From here on HomeActivity.getInstance returns this activity, which the FAB handler
        // passes when it opens a new conversation.
        setInstance(this);
        ActivityTracker.getInstance().register(this);

        // Refreshes the messages badge whenever conversation badge counts change; the observer is
        // removed in onDestroy and returns Unit to satisfy the Kotlin callback type.
        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CONVERSATION_BADGES_CHANGED, (o) -> {
            setMessagesBadge();

            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * A navigation type in the intent extras takes priority. Otherwise the virtual-network flag in
     * the shared arguments is used once and then removed together with its id, so a later intent
     * does not show that screen again.
     */
    private void SwitchScreenIfNeeded(Intent intent) {
        Bundle data = intent.getExtras();
        AppController currentNavigationType = null;
        String id = null;
        if (data != null && data.containsKey("com.x2one.flow.NAVIGATION_TYPE")) {
            currentNavigationType = (AppController) data.get("com.x2one.flow.NAVIGATION_TYPE");
        } else if (MainZangiActivity.getArguments().getBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", false)) {
            id = MainZangiActivity.getArguments().getString("id", null);
            currentNavigationType = AppController.VIRTUAL_NETWORK_SIGN_IN;
            MainZangiActivity.getArguments().remove("IS_SHOW_VIRTUAL_NETWORK_VIEW");
            MainZangiActivity.getArguments().remove("id");
        }
        if (currentNavigationType == null) {
            return;
        }
        switch (currentNavigationType) {
            case SHOW_CHAT:
                // This case can only come from the extras branch, so data is non-null here.
                ConversationManager.INSTANCE.openConversationFromBundle(data, this, R.id.drawer_layout);
                break;
            case SHOW_CONTACT:
                // Resets the avatar manager's removed flag before opening the contact info
                // activity.
                AvatarManager.instance.setRemovedFromMap(false);
                AbstractZangiActivity.startContactInfoACtivity(this, false);
                break;
            case VIRTUAL_NETWORK_SIGN_IN:
                BaseScreenFragment.getScreenService().showFragment(VirtualNetworkFragment.class, id);
                break;
            default:
                break;
        }
    }

    /**
     * Tabs are added in a fixed order, and indices 0 to 3 mean messages, recent, contacts and
     * settings everywhere in this class (back handling, FAB, titles, badges). An indicator height
     * of 0 hides the selection underline.
     */
    private void setupTabsWithBadge() {

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorHeight(0);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (NonSwipbleViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Both offsets are zero only when a page has settled, so any message selection is
                // cleared and the toolbar restored whenever the pager stops on a page.
                if (positionOffset == 0 && positionOffsetPixels == 0) {
                    mSmsTabFragment.clearSelection();
                    setVisibilityToolbar();
                }
                // Picks up the adapter's real page-0 fragment once it exists and routes its long
                // clicks to onItemLongClicked.
                SmsTabFragment smsTabFragment = (SmsTabFragment) mTabsAdapter.getFragment(0);
                if (smsTabFragment != null) {
                    smsTabFragment.setItemLongClickListener(HomeActivity.this);
                    mSmsTabFragment = smsTabFragment;
                }
            }

            @Override
            public void onPageSelected(int pos) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mTabsAdapter = new HomeTabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        // With four pages, a limit of 4 keeps every page alive while it is off screen.
        viewPager.setOffscreenPageLimit(4);
        // Keeps the tab strip in step with the pager: each page change selects its tab, which runs
        // onTabSelected below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        int position = MainZangiActivity.getArguments().getInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Resets the toolbar and FAB, updates title and icon, moves the pager and stores
                // the position. The position is stored before setMissedBadge runs for tab 1, so
                // its re-selection of the stored tab stays on tab 1.
                expandToolbar();
                ScrollingFABBehavior.animateFab(mFABButton, -1);
                int position = tab.getPosition();
                setBarTitleByTab(position);
                setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());
                MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", position);
                if (position == 1) {
                    getConfigurationService().putInt(AppConstants.missedCallsCountKey, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }

                if (position == 2) {
                    getContactService().reloadContacts();
                }
                // The next check also stores true for every non-zero tab, so the net effect is
                // false only for tab 0.
                if (position == 3) {
                    getConfigurationService().putBoolean(AppConstants.numpadAction, true, true);
                }
                if (position != 0) {
                    getConfigurationService().putBoolean(AppConstants.numpadAction, true, true);
                } else {
                    getConfigurationService().putBoolean(AppConstants.numpadAction, false, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the messages tab in selection mode restores the toolbar here, while
                // onPageScrolled clears the selection. Leaving recents with a positive missed
                // count resets the count and the app icon badge.
                int position = tab.getPosition();
                if (position == 0) {
                    if (mSmsTabFragment.isSelectionMode()) {
                        setVisibilityToolbar();
                    }
                }
                if (position == 1) {
                    int missedCalls = getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);
                    if (missedCalls > 0) {
                        getConfigurationService().putInt(AppConstants.missedCallsCountKey, 0);
                        ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                        setMissedBadge();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.setCurrentItem(position); // once the tab listener is attached: the page's tab is selected with its title

        // A badge that fails to build stays null, and setMessagesBadge and setMissedBadge then
        // return without touching it.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        // A new billing helper is built on each start, before super.onStart.
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // If dispose throws, the exception is only printed, the helper and the started flag stay
        // as they were, and super.onStop still runs.
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the badge observer added in onCreate and clears the static instance.
        EventCenter.EventBus.removeObserver(this, EventCenter.EventName.CONVERSATION_BADGES_CHANGED);
        setInstance(null);
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSupportActionBar(toolbar);
        }
        setSupportActionBar(toolbar);
        super.onBackPressed();
    }

    ////////////////////////iab////////////////////////////////////////////////////////

    // The helper object
    private IabHelper iabHelper;

    /**
     * Becomes true only when the asynchronous setup reports success; queryIab and destroyIab both
     * check it.
     */
    private Boolean iabStarted = false;

    /**
     * Does nothing while billing is disabled; otherwise disposes the helper only if its setup
     * succeeded, and then drops the helper.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (AppConstants.iabEnabled == false) {
            return;
        }
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Applies the same intent handling as onCreate to an intent delivered to the running
        // activity: missed-call extras, the calling action, then navigation.
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        missedCallChecker(intent);

        Logger.d(TAG, "!!!!!onNewIntent=" + intent);

        checkCalling(intent);

        SwitchScreenIfNeeded(intent);
    }

    /**
     * Only REGISTRATION_OK is handled: the title is refreshed on the UI thread, contacts are
     * synced, the user's own profile is created if absent or its avatar is synced, and billing
     * inventory is queried.
     */
    public void actionRegisterEvent(ZangiRegistrationEventArgs event) {
        switch (event.getEventType()) {
            case REGISTRATION_OK:
                this.runOnUiThread(() -> {
                    connectionStatusChanged(true);
                });
                getContactService().syncContacts();
                String number = PhoneNumberUtils.getUserNumber("");
                ProfileService profileService = NotificationEngine.getInstance().getProfileService();
                Profile item = profileService.getProfile(number);
                if (item == null) {
                    profileService.createProfile(number);
                } else {
                    // Profile state 1 always syncs the avatar; states 5 and 2 sync it only when
                    // the image is not yet marked as synced, and any other state does nothing.
                    if (item.getState() == 1) {
                        profileService.syncProfile(item, number, "avatar");
                    } else {
                        boolean editImageSync = profileService.isImageSynced(number, true);
                        if (!editImageSync) {
                            if (item.getState() == 5 || item.getState() == 2) {
                                profileService.syncProfile(item, number, "avatar");
                            }
                        }
                    }
                }
                try {
                    // Does nothing until billing setup has succeeded; any exception is only
                    // logged, so registration handling still completes.
                    queryIab();
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }

                break;
            default:
                break;
        }
    }


    /**
     * New receiver objects are made on each resume just before registration. The missed-call
     * receiver refreshes the recent badge, and the login receiver sets "continue" and clears the
     * first-login flag only when the launch came from login.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.x2one.flow.fromLogin", false)) {
                        getConfigurationService().putBoolean("continue", true, true);
                        getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };
    }

    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
        }
    }

    /**
     * The connection observer updates the title, and the two broadcast receivers refresh the
     * missed badge and record login success; all three stay active until onPause.
     */
    private void registerBroadcastRecvs() {
        EventCenter.EventBus.addObserver(this, EventCenter.EventName.CONNECTION_STATUS_CHANGED, (o) -> {
            connectionStatusChanged((Boolean) o);
            return kotlin.Unit.INSTANCE;
        });

        registerReceiver(mMissedCallReceiver, new IntentFilter("com.x2one.flow.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.x2one.flow.LOGIN_SUCCESS"));
        receiversRegistered = true;
    }

    private void unRegisterBroadcastRecvs() {
        // The event-bus observer is removed every time, whether or not it was added.
        EventCenter.EventBus.removeObserver(this, EventCenter.EventName.CONNECTION_STATUS_CHANGED);

        // onResume skips registration while a call is active
        if (receiversRegistered) {
            unregisterReceiver(mMissedCallReceiver);
            unregisterReceiver(loginSuccess);
            receiversRegistered = false;
        }
    }

    public void showFreeMinutes() {
        // Clears the first-login flag while "continue" is false or the flag is set; onCreate
        // depends on this happening before its own check of the same condition.
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    private void notifyUnreadMessages() {
        BadgeManager.INSTANCE.updateCount(null);
    }

    /**
     * Reads the action extra, with -1 meaning absent. If a calling activity exists and the action
     * is anything but -1 or 4, home finishes and the call screen is shown. Otherwise action 7
     * picks the recent tab, closes any open conversation and broadcasts a badge refresh, and
     * action 3 picks the contacts tab.
     */
    private void checkCalling(Intent data) {
        if (data == null) {
            return;
        }
        if (data.getExtras() == null) {
            return;
        }

        int itemId = data.getIntExtra(AppConstants.zangiAction, -1);
        if (CallingFragmentActivity.getInstance() != null && itemId != -1 && itemId != 4) {
            finish();
            getScreenService().showCallScreen();
        } else if (7 == itemId) {
            Logger.d(TAG, "!!!!!Missed notification");
            MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 1);
            backConversationView();
            ZangiApplication.getContext().sendBroadcast(new Intent("com.x2one.flow.ScreenRecent.badge"));
        } else if (3 == itemId) {
            MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current page as the shared tab position, so a new instance and setMissedBadge
        // return to it.
        MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
        // Drops observers on the session that onResume observed, which stops the call-end observer
        // while paused.
        if (avSession != null) {
            avSession.deleteObservers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // During a call with the banner present, only the banner and the session observer are set
        // up and the method returns, so badges, receivers and the connection title are skipped
        // until a later resume.
        if (SignalState.hasActiveCall() && returnToCall != null) {
            returnToCall.setVisibility(View.VISIBLE);
            avSession = SignalState.getActiveSession();
            if (avSession != null) {
                avSession.addObserver(this.avSessionObserver);
            }
            return;
        }
        // On API 18 and below with the is_rtl resource true, the FAB gets new wrap-content params
        // with the RTL rule applied and bottom alignment.
        if (android.os.Build.VERSION.SDK_INT <= 18) {
            boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
            if (isRtl) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                LayoutUtils.applyRtlRule(params);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mFABButton.setLayoutParams(params);
            }
        }

        setMessagesBadge();
        setMissedBadge();
        ZangiMainApplication.setAppIconBadge(this);

        // Receivers are created and registered again on every full resume and unregistered in
        // onPause.
        initBroadcastRecvs();
        registerBroadcastRecvs();

        Logger.d("TAG", "Screen Home Resume!!!!!");
        Boolean isFromCallActivity = getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false);
        // When the FROM_CALL_ACTIVITY flag is set, the dialer opens on top of home.
        if (isFromCallActivity) {
            startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
        }
        // Sets the title from the current signalling state, which also arms the delayed offline
        // check when not connected.
        connectionStatusChanged(this.getSignallingService().isConnected());
    }

    /**
     * Acts only when the intent extra CURRENT_TAB_POSITION equals 2 and no NAVIGATION_TYPE comes
     * with it (a contact request sends 2 as well); it then selects pager page 1
     * and clears that extra from the activity's intent. Posting happens even with a 0 ms delay, so
     * the event is sent after the current UI work; coming from the splash screen it waits 2000 ms.
     * The splash flag is cleared only once the event is posted.
     */
    private void missedCallChecker(Intent data) {
        if (data.getIntExtra("com.x2one.flow.CURRENT_TAB_POSITION", 0) == 2 && !data.hasExtra("com.x2one.flow.NAVIGATION_TYPE")) {
            // Moving the pager selects the recent tab through the page listener, so onTabSelected
            // clears the missed count.
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.x2one.flow.CURRENT_TAB_POSITION");
            long handlerDelay = 0;
            boolean isOpenedFromSplashScreen = getConfigurationService().getBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false);
            if (isOpenedFromSplashScreen) {
                handlerDelay = 2000;
            }
            // The Handler is bound to the calling thread's looper, and the posted task sends the
            // original intent as the event data.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventCenter.EventBus.postEvent(EventCenter.EventName.MISSED_NOTIFICATION, data);
                    getConfigurationService().putBoolean("MISSED_NOTIF_OPENED_FROM_SPLASH_SCREEN", false, true);
                }
            }, handlerDelay);
        }
    }

    /**
     * Hidden when the count is zero or negative; otherwise it shows the count with a centred 300
     * ms grow from 0 to 1.2 and a 150 ms settle from 1.2 to 1.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) {
            return;
        }

        int unseenCounts = BadgeManager.INSTANCE.getBadgeCount();
        if (unseenCounts <= 0) {
            smsBadge.hide();
            return;
        }

        smsBadge.setText(Integer.toString(unseenCounts));

        ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        ScaleAnimation anim1 = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setFillAfter(false);
        anim.setDuration(300);

        anim1.setDuration(150);
        smsBadge.show(anim, anim1);
    }

    /**
     * Before the tabs exist it returns early. A positive count shows it with the pop animation. A
     * count of 0 hides the badge, re-selects the stored tab and updates the missed-call
     * notification. A negative count changes nothing.
     */
    private void setMissedBadge() {
        if (recentBadge == null) {
            return;
        }

        int count = getConfigurationService().getInt(AppConstants.missedCallsCountKey, 0);

        if (viewPager == null) {
            return;
        }
        if (count > 0) {
            recentBadge.setText(Integer.toString(count));
            ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            ScaleAnimation anim1 = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            anim.setFillAfter(false);
            anim.setDuration(300);

            anim1.setDuration(150);
            recentBadge.show(anim, anim1);
        }

        if (count == 0) {
            recentBadge.hide();
            viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.x2one.flow.CURRENT_TAB_POSITION", 0));
            getEngine().updateMissedCallNotification();
            return;
        }
    }

    /**
     * A click within 1000 ms of the last recorded one in AppConstants.lastClickTime is ignored;
     * for example, last 5000 and now 5600 is ignored, while 6200 proceeds. Tab 0 opens a new
     * non-group conversation, tab 1 the dialer, tab 2 add-contact, and tab 3 does nothing.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            if ((SystemClock.elapsedRealtime() - AppConstants.lastClickTime) < 1000) {
                return;
            }
            AppConstants.lastClickTime = SystemClock.elapsedRealtime();

            switch (viewPager.getCurrentItem()) {
                case 0: {
                    SmsConversation conversation = new SmsConversation();
                    conversation.setNew(true);
                    conversation.setGroup(false);
                    ConversationManager.INSTANCE.openConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null, false);
                    break;
                }
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "", 2);
                    break;
            }

        }
    };

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    /**
     * true makes the FAB visible and false hides it.
     */
    public void hideShowFABButton(boolean isCalendarShowing) {
        if (isCalendarShowing) {
            mFABButton.setVisibility(View.VISIBLE);
        } else {
            mFABButton.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the stored tab position rather than the pager, and keeps the FAB hidden on the settings
     * tab.
     */
    public void showFABButton() {
        int position = MainZangiActivity.getArguments().getInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
        if (position == 3) {
            mFABButton.setVisibility(View.GONE);
        } else {
            mFABButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tab gets its own icon, settings hides the FAB, and any other position falls back to the
     * new-message icon.
     */
    public void setFABButtonByTab(int tabPosition) {
        switch (tabPosition) {
            case 0:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.ic_keypad);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.ic_add_contact);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.ic_new_message);
                mFABButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void createNewContact() {
        // Opens the system insert-contact screen; the extra asks it to finish once the contact is
        // saved.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivity(intent);
    }


    /**
     * The title field is always updated. The toolbar shows it only when no contact info fragment
     * is visible and the action bar is not showing waiting_network, so a tab switch while offline
     * keeps that text until connectionStatusChanged restores the title.
     */
    public void setBarTitleByTab(int tabPosition) {
        actionBar = getSupportActionBar();
        // Make sure the action bar exists in the activity and is not null
        if (actionBar == null) {
            return;
        }
        switch (tabPosition) {
            case 0:
                title = this.getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                title = this.getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                title = this.getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                title = this.getResources().getString(R.string.indicator_settings);
                break;
            default:
                title = this.getResources().getString(R.string.titel_zangi);
                break;
        }
        ContactInfoScreen fragment = (ContactInfoScreen) getSupportFragmentManager().findFragmentByTag(ContactInfoScreen.class.getCanonicalName());
        if (fragment == null || !fragment.isVisible()) {
            if (!this.getResources().getString(R.string.waiting_network).equals(String.valueOf(actionBar.getTitle()))) {
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * Collapses the app bar with a consumed downward fling of velocity 10000; this needs the
     * Lollipop layout and an existing behavior.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
                }
            }
        }
    }

    /**
     * Expands the app bar with an unconsumed fling of velocity -10000; older layouts have no app
     * bar and are left as they are.
     */
    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appbarLayout != null) {
                behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
                if (behavior != null) {
                    behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
                }
            }
        }
    }


    /**
     * Does nothing while billing is disabled. Otherwise both lists are reset, four consumable
     * product ids are listed, a helper is built with the key from AppConstants, and iabStarted is
     * set from the asynchronous setup result.
     */
    private void initIab() {
        if (AppConstants.iabEnabled == false) {
            return;
        }
        skus.clear();
        skudLst.clear();

        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        String base64EncodedPublicKey = AppConstants.keyMaterial;
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(com.zalrebex.zangi.billing.utils.IabResult result) {
                if (!result.isSuccess()) {
                    Logger.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });
    }

    /**
     * Product ids queried by queryIab; skudLst gathers details from each successful query and is
     * cleared only in initIab, so repeated queries append entries.
     */
    List skus = new ArrayList();
    List<com.zalrebex.zangi.billing.utils.SkuDetails> skudLst = new ArrayList<>();

    /**
     * Returns until setup has succeeded. For each listed product, the query stores its details
     * when present and validates any owned purchase. A failed query is logged and changes nothing.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper == null || !iabStarted) {
            return;
        }
        Logger.d(TAG, "Iab setup successful");
        iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryListener() {
            @Override
            public void onQueryFinished(com.zalrebex.zangi.billing.utils.IabResult result, com.zalrebex.zangi.billing.utils.Inventory inv) {
                if (!result.isFailure()) {
                    for (int i = 0; i < skus.size(); i++) {
                        com.zalrebex.zangi.billing.utils.SkuDetails skuDetails = inv.getSkuDetails((String) skus.get(i));
                        if (skuDetails != null) {
                            skudLst.add(skuDetails);
                        }
                        if (inv.hasPurchase((String) skus.get(i))) {
                            com.zalrebex.zangi.billing.utils.Purchase p = inv.getPurchase((String) skus.get(i));

                            try {
                                validatePurchase(p, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Logger.d(TAG, "has not consumed prods");

                        }
                    }
                } else {
                    Logger.e(TAG, "Query inventory error: " + result);
                    return;
                }
            }
        });
    }

    /**
     * The price and currency come from the first matching detail entry; with no match both are
     * sent as null. A thrown exception leaves the result null and only logs. Only a result that is
     * OK shows the message, asks for a balance refresh and consumes the purchase; otherwise the
     * purchase is not consumed, so later inventory queries can report it again.
     */
    private void validatePurchase(com.zalrebex.zangi.billing.utils.Purchase p, boolean showMessage) throws IabHelper.IabAsyncInProgressException {
        if (p == null) {
            return;
        }

        com.zalrebex.zangi.billing.utils.SkuDetails sku = null;
        for (int i = 0; i < skudLst.size(); i++) {
            if (p.getSku().equals(skudLst.get(i).getSku())) {
                sku = skudLst.get(i);
                break;
            }
        }

        String price = null;
        String currencyCode = null;

        if (sku != null) {
            price = String.valueOf(sku.getPriceAmount());
            currencyCode = sku.getCurrencyCode();
        }

        String packageName = getPackageName();
        String productId = p.getSku();
        String purchaseToken = p.getToken();

        ServiceResult<Boolean> res = null;
        try {
            res = UserSettingsService.getInstance().validatePurchase(packageName, productId,
                    purchaseToken, price, currencyCode);
        } catch (Exception e) {
            Logger.e(TAG, "Error" + e.getMessage());
        }

        if (res != null) {
            if (res.isOk()) {
                BaseScreenFragment.showMessage(this, R.string.iab_purchase_earlier_purchase);
                sendBroadcast(new Intent("com.x2one.flow.GET_BALANCE_REQUEST"));
                iabHelper.consumeAsync(p, new IabHelper.ConsumeListener() {
                    @Override
                    public void onConsumeFinished(com.zalrebex.zangi.billing.utils.Purchase purchase,
                                  com.zalrebex.zangi.billing.utils.IabResult result) {

                    }
                });
                Logger.d(TAG, "purchase validated successfully");
            } else {
                Logger.d(TAG, "!!!! purchase NOT validated successfully");
            }
        } else {
            Logger.d(TAG, "no connection");
        }
    }

    /**
     * Switches to the selection look: the extended bar fades in and the status bar turns gray.
     */
    @Override
    public void setVisibilityMenu() {
        Animation animation;
        animation = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
        extendBarContainer.setVisibility(View.VISIBLE);
        extendBarContainer.startAnimation(animation);
        setStatusBarColor(R.color.status_bar_gray_color);
    }

    /**
     * Returns from the selection look; the app bar color is only set when the Lollipop layout
     * provides one.
     */
    @Override
    public void setVisibilityToolbar() {
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        if (appbarLayout != null) {
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        }
        setStatusBarColor(R.color.status_bar_color);
    }

    private void setStatusBarColor(int colorId) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // The window must draw system bar backgrounds for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, colorId));
        }
    }

    /**
     * A null bar is ignored; otherwise it replaces the container's bar and is shown.
     */
    @Override
    public void onItemLongClicked(ExtendedBar bar) {
        if (bar != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.removeAllViews();
            extendBarContainer.addView(bar);
        }
    }

    /**
     * Shows the banner while any call session exists, and hides it at zero.
     */
    public void returnToCallSetVisibility() {
        if (SignalState.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        } else {
            returnToCall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When connected, the saved title is restored at once. When disconnected, a task runs after
     * 7000 ms and, if no connection was reported meanwhile, checks signalling again and shows
     * either the title or waiting_network. Example: down at 0 s and up at 3 s sets isNetwork true,
     * so the task at 7 s does nothing.
     */
    void connectionStatusChanged(Boolean isConnected) {
        Logger.d(TAG, "connectionStatusChanged -> START");
        if (isConnected) {
            Logger.d(TAG, "connectionStatusChanged -> isConnected == true, title = " + title);
            this.isNetwork = true;
            if (actionBar != null) {
                Logger.d(TAG, "connectionStatusChanged -> setTitlel isConnected == true");
                actionBar.setTitle(title);
            }

        } else {
            Logger.d(TAG, "connectionStatusChanged -> isConnected == false");
            this.isNetwork = false;
            ZangiMainApplication.getMainHandler().postDelayed(() -> {
                Logger.d(TAG, "connectionStatusChanged -> async task start");
                if (!this.isNetwork) {
                    Logger.d(TAG, "connectionStatusChanged -> !this.isNetwork isConnected == false");
                    if (actionBar != null) {
                        if (ZangiEngine.getInstance().getSignallingService().isConnected()) {
                            this.isNetwork = true;
                            actionBar.setTitle(title);
                        } else {
                            actionBar.setTitle(R.string.waiting_network);
                        }
                    }
                }
            }, 7000);
        }
        Logger.d(TAG, "connectionStatusChanged -> FINISH");
    }

    public void setEnableViewPagerSwipe(Boolean isEnable) {
        // The runnable is made once and reused, so removeCallbacks can cancel a hide posted
        // earlier.
        if (runnable == null) {
            runnable = () -> findViewById(R.id.coordinator).setVisibility(View.GONE);
        }
        viewPager.enableScrollLeftRight(isEnable);
        // Enabling cancels a pending hide and shows the coordinator; disabling hides it after 100
        // ms.
        if (isEnable) {
            handler.removeCallbacks(runnable);
            findViewById(R.id.coordinator).setVisibility(View.VISIBLE);
        } else {
            handler.postDelayed(runnable, 100);
        }

    }

    private Runnable runnable = null;

    /**
     * Does what onTabSelected does for tab 0, but without the tab listener, and also ends any
     * message selection.
     */
    public void scrollToChatScreen() {
        viewPager.scrollTo(0, 0);
        expandToolbar();
        ScrollingFABBehavior.animateFab(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        MainZangiActivity.getArguments().putInt("com.x2one.flow.CURRENT_TAB_POSITION", 0);
        getConfigurationService().putBoolean(AppConstants.numpadAction, false, true);
        mFABButton.setImageResource(R.drawable.ic_new_message);
        mFABButton.setVisibility(View.VISIBLE);
        if (mSmsTabFragment.isSelectionMode()) {
            mSmsTabFragment.clearSelection();
            setVisibilityToolbar();
        }
    }


}
