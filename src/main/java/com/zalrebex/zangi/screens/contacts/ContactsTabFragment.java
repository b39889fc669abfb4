/*
 * Shows the device's contacts and, in picker modes, lets the user choose numbers for a single
 * chat, a new group chat or new members of an existing group. onCreateView reads the screen mode
 * and any preselected number from the activity's intent extras and seeds the selection from the
 * static pendingRecipients. It then builds the adapter and loads contacts, either directly from
 * ContactsCache or on the main executor with the result posted back to the main handler. Selected
 * numbers live in selectedNumbers, keyed by the view ids of their avatars in the member strip;
 * toggleNumberSelection keeps that map, the strip and the toolbar subtitle in step, and the
 * confirm menu item passes the selection to onConfirmClicked. Broadcast receivers and EventBus
 * observers are attached in onViewCreated and onResume and detached in onPause and onDestroy; they
 * refresh rows, avatars and the empty-state layouts when contacts change.
 */
package com.zalrebex.zangi.screens.contacts;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.ZangiServices;
import com.zalrebex.zangi.adapter.AledtDialogAdapter;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.ContactUtils;
import com.zalrebex.zangi.core.common.EventBus;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PermissionHelper;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.common.contacts.ContactsCache;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.HttpService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.listeners.ContactSelectionListener;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ContactsScreenHelper;
import com.zalrebex.zangi.screens.ConversationToolBar;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.images.AvatarLoader;
import com.zalrebex.zangi.enums.ContactsMode;
import com.zalrebex.zangi.interfaces.SearchListener;
import com.zalrebex.zangi.utils.AvatarImageLoader;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.zalrebex.zangi.utils.HtmlSpanUtils;
import com.zalrebex.zangi.utils.ZangiNumberUtils;
import com.x2one.flow.R;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rows in ContactsAdapter report clicks back through ItemClickListener; the adapter also reaches
 * contactActionListener through getContactActionListener.
 */
public class ContactsTabFragment extends BaseScreenFragment implements ItemClickListener, SearchListener {
    private TextView zangiPlaceView;
    private TextView inviteTitleView;
    private TextView inviteTextView;

    /**
     * Hand-off slot that is filled before the fragment is created. onCreateView consumes it
     * exactly once and sets it back to null, so a later instance does not preselect the same
     * members again.
     */
    public static List<ConversationMember> pendingRecipients;

    /**
     * The contacts screen opened on its own (not the home tab), so that it can be closed together
     * with the other screens.
     */
    public static WeakReference<ContactsTabFragment> instance = new WeakReference<>(null);

    private RecyclerView contactsRecycler;
    private TextView noResultsView;
    private TextView noContactsView;
    private BroadcastReceiver loadFailedReceiver;
    private BroadcastReceiver loaderReceiver;
    private BroadcastReceiver contactListUpdateReceiver;
    private BroadcastReceiver avatarUpdateReceiver;
    /**
     * True only between onResume's registration and onPause's unregistration of loadFailedReceiver
     * and loaderReceiver. onResume returns before registering while a call is active, and
     * unregistering a receiver that was never registered throws IllegalArgumentException on
     * Android, so onPause checks this flag first.
     */
    private boolean receiversRegistered;
    private TextView letterOverlay;
    private LinearLayout loaderBar;
    private LinearLayoutManager layoutManager;
    private HorizontalScrollView groupMembersScrollView;
    private LinearLayout groupMembersLayout;
    /**
     * E.164 numbers of the members passed in through pendingRecipients; it stays null when none
     * were passed. In GROUP_INFO mode toggleNumberSelection consults it to refuse deselecting a
     * number that is already in the group.
     */
    private List<ZangiNumber> groupNumbers;
    ContactActionListener contactActionListener;

    /**
     * Members of the group being edited. Numbers matching these are ignored by onContactPicked and
     * by taps on member avatars, and onConfirmClicked strips them from the selection before adding
     * the rest.
     */
    private List<ConversationMember> existingGroupUsers;
    private AvatarLoader avatarLoader;

    /**
     * Cleared once the confirm item is pressed in a chat mode, so the next onPrepareOptionsMenu
     * makes the search field unfocusable and the keyboard does not come back while the screen
     * closes.
     */
    private boolean searchFocusable;
    private MenuItem searchMenuItem;
    private LinearLayout progressLayout;

    private ConversationToolbarListener toolbarListener;


	/**
	 * Only all and zangi are ever assigned here. updateEmptyState shows the invite layout only for
	 * zangi, and reloadContacts derives the value from contactsFilter.
	 */
	private ContactListType contactListType;
	private ContactFilterType contactsFilter;
	private ContactsScreenMode screenMode;
    private enum ContactListType {all, zangi, favorite, search}

    /**
     * Maps the view id of each avatar in groupMembersLayout to the selected number. The key lets a
     * deselection find and remove exactly that avatar view; values are kept unique because
     * toggleNumberSelection removes a number that is already present instead of adding it a second
     * time.
     */
    private Map<Integer, ZangiNumber> selectedNumbers;
    /**
     * Filled only through addGroupZangiNumbers, and only with numbers flagged isZangi.
     * markSelectedContacts uses it in GROUP_INFO mode, and onContactPicked uses it to hide numbers
     * that are already in the group from the number-choice dialog.
     */
    private List<ZangiNumber> zangiNumbers;

    private boolean isSelectionMode;
    ContactSelectionListener selectionListener;
    private String selectedNumber = null;
    /**
     * -1 means the intent carried no contact ext id; onCreateView then treats selectedNumber as a
     * typed-in number rather than a number of a known contact.
     */
    private Long selectedContactExtId = -1L;
    private boolean hasContacts;
    private LinearLayout inviteLayout;
	private LinearLayout contactsPermissionLayout;

	
	/**
	 * Starts at 0 and is incremented before each use, so the first avatar gets id 1. Because 0 is
	 * never used as a key, indexOfNumber can return 0 to mean the number is not selected.
	 */
	private AtomicInteger nextViewId = new AtomicInteger();
	
	private ContactsAdapter contactsAdapter;

    /**
     * Set to 50 in onCreateView. toggleNumberSelection refuses a new number once the map holds
     * this many entries, and updateGroupToolbar shows it as the denominator of the subtitle.
     */
    int maxGroupMembers;
    private Object groupObject;
    private AvatarLoader contactAvatarLoader = null;
    private AsyncTask pendingTask;
    private static String logTag = ContactsTabFragment.class.getCanonicalName();

    /**
     * Decides what a tap does. SINGLE_CHAT, GROUP_CHAT and GROUP_INFO pick numbers into
     * selectedNumbers; CONTACTS_TAB and FORWARD_SCREEN report the contact to selectionListener or
     * open contact info. Every mode except CONTACTS_TAB sets isSelectionMode, which switches the
     * cache list and the adapter into selection mode.
     */
    public enum ContactsScreenMode {
        CONTACTS_TAB,
        FORWARD_SCREEN,
        SINGLE_CHAT,
        GROUP_CHAT,
        GROUP_INFO
    }

    /**
     * Lets the host screen show the picker's title and the "selected / maximum" count whenever the
     * selection changes; without one, updateGroupToolbar does nothing.
     */
    public interface ConversationToolbarListener {

        void setToolbarSubtitle(ConversationToolBar.ToolbarMode mode, Object subtitle);

        void setToolbarTitle(String title);
    }

    /**
     * Callbacks the adapter fires for a contact row: a tap asks whether to remove the contact from
     * favorites, a select goes through the screen-mode rules below.
     */
    public interface ContactActionListener {
        void onContactTap(ZangiContact contact);

        void onContactSelect(ZangiContact contact);
    }

    /**
     * Defaults apply until onCreateView reads the intent extras or setScreenMode is called:
     * CONTACTS_TAB mode, ALL filter, an empty selection and a focusable search field.
     */
    public ContactsTabFragment() {
        this.contactListType = ContactListType.zangi;
        this.contactsFilter = ContactFilterType.ALL;
        this.screenMode = ContactsScreenMode.CONTACTS_TAB;
        this.selectedNumbers = new HashMap<Integer, ZangiNumber>();
        this.zangiNumbers = new ArrayList<ZangiNumber>();
        this.groupObject = null;
        this.searchFocusable = true;
        this.contactActionListener = new ContactActionListener() {
            @Override
            public void onContactTap(ZangiContact contact) {
                ContactsTabFragment.this.showRemoveFavoriteDialog(contact);
            }

            @Override
            public void onContactSelect(ZangiContact contact) {
                // Picker modes hand the contact to onContactPicked, which acts on
                // ZangiFavoriteNumber and ContactWrapper arguments; the other modes pass only the
                // contact's ext id onward.
                switch (screenMode) {
                	case GROUP_CHAT:
                	case GROUP_INFO:
                    case SINGLE_CHAT:
                        onContactPicked(contact);
                    	break;
                	default:
                        Long contactId = contact.getExtId();
                        // A host-supplied selectionListener takes over from the default behaviour
                        // of opening the contact info screen.
                        if (selectionListener != null) {
                            selectionListener.onContactSelected(contactId);
                        }
                        else {
                            openContactInfo(contactId);
                        }
                        break;
                }
            }
        };
        // The tag and tab identify this fragment to the screen framework behind
        // BaseScreenFragment.
        setTag(logTag);
        setScreenTab(ScreenTab.TAB_CONTACTS);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Logger.d(logTag, "OnCreateView");
        // Needed so that the host calls onPrepareOptionsMenu, where the search and confirm items
        // are built.
        setHasOptionsMenu(true);
        // The weak reference is published only when the fragment is hosted by a
        // BaseFragmentActivity, which keeps it from holding the fragment alive once the screen is
        // gone.
        if (getActivity() instanceof BaseFragmentActivity) {
            instance = new WeakReference<>(this);
        }
        View root = inflater.inflate(R.layout.screen_tab_contacts, container, false);

        loaderBar = (LinearLayout) root.findViewById(R.id.loader_bar);
        
        contactsRecycler = (RecyclerView) root.findViewById(R.id.rv_contacts);
        letterOverlay = (TextView) root.findViewById(R.id.abc_letter);
        inviteLayout = (LinearLayout) root.findViewById(R.id.invite_layout);
        
        contactsPermissionLayout = (LinearLayout) root.findViewById(R.id.contacts_permission_layout);
        Button openSettingsButton = (Button) root.findViewById(R.id.permission_settings_button);
        
        groupMembersLayout = (LinearLayout) root.findViewById(R.id.group_chat_members_layout);
        
        groupMembersScrollView = (HorizontalScrollView) root.findViewById(R.id.members_horizontal_scroll_view);
        // Separate from avatarLoader below; it uses the contact placeholder drawable instead of
        // the chat placeholder.
        contactAvatarLoader = new AvatarLoader(getActivity(), R.drawable.default_contact_avatar);
        progressLayout = (LinearLayout) root.findViewById(R.id.progress_layout);

        zangiPlaceView = (TextView) root.findViewById(R.id.zangi_contact_place);
        inviteTitleView = (TextView) root.findViewById(R.id.zangi_contact_invite_title);
        inviteTextView = (TextView) root.findViewById(R.id.zangi_contact_invite_text);
        noResultsView = (TextView) root.findViewById(R.id.tv_no_found);
        noContactsView = (TextView) root.findViewById(R.id.tv_no_contact);

        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is empty, so the result is not handled here; the permission layout
                // only changes the next time refreshContactsView runs, for example from onResume.
                PermissionHelper.checkPermissions(v.getContext(), 1006, true, (requestedPermissions, allGranted) -> {
                });
            }
        });

        // This loader is paused while the list flings and resumed when the fling stops, in
        // onActivityCreated and onPause.
        avatarLoader = AvatarLoader.create(getActivity(), HtmlSpanUtils.getCacheParams(getActivity()), R.drawable.chat_default_avatar);
        maxGroupMembers = 50;
        
        // Extras from the launching intent override defaults and any mode set through
        // setScreenMode; each key is read only when present, so missing keys keep the current
        // values.
        Intent intent = getActivity().getIntent();
        
        if (null != intent) {
	        Bundle data = intent.getExtras();  
	        if(null != data){	  
	        	if (data.containsKey("FOR_WHICH_SCREEN")) {
	        		screenMode  = (ContactsScreenMode) data.get("FOR_WHICH_SCREEN");                
		        }
	            
	        	if (data.containsKey("KEY_SELECTED_NUMBER")) {
	        		selectedNumber  = data.getString("KEY_SELECTED_NUMBER", null);                
		        }
		            
	        	if (data.containsKey("com.x2one.flow.selectedcontactextid")) {
	        		selectedContactExtId  = data.getLong("com.x2one.flow.selectedcontactextid", -1L);                
		        }
	        }
    	}
        
        // Each existing member is normalised to E.164, recorded in groupNumbers and toggled into
        // the selection, so the member strip starts with one avatar per member. The wrapper
        // carries only the number; the contact looked up by number may be null, in which case the
        // avatar shows the number as its name. The adapter does not exist yet, which is fine
        // because toggleNumberSelection never touches it.
        if (pendingRecipients != null) {
            existingGroupUsers = pendingRecipients;
            pendingRecipients = null;
            groupNumbers = new ArrayList<ZangiNumber>();
            for (int i = 0; i < existingGroupUsers.size(); ++i) {
                String number = existingGroupUsers.get(i).getNumber();
                String e164 = PhoneNumberUtils.toE164(number);
                ZangiNumber zNumber = ZangiNumberUtils.createZangiNumber(e164);
                groupNumbers.add(zNumber);
                ContactWrapper wrap = new ContactWrapper();
                wrap.setNotFindedObj(e164);
                toggleNumberSelection(wrap, getContactService().getContactByNumber(number), zNumber);
            }
        }
        
        // The adapter is created only after screenMode is final, because its constructor receives
        // the mode.
        contactsAdapter = new ContactsAdapter(this, getActivity(), screenMode);
        layoutManager = new LinearLayoutManager(getContext());
        contactsRecycler.setLayoutManager(layoutManager);
        contactsRecycler.setAdapter(contactsAdapter);
        contactsRecycler.setItemAnimator(new DefaultItemAnimator());
        
        // True for every mode except CONTACTS_TAB; ordinals are compared, which for enum constants
        // is equivalent to comparing the constants themselves.
        isSelectionMode = screenMode.ordinal() == ContactsScreenMode.SINGLE_CHAT.ordinal()
				|| screenMode.ordinal() == ContactsScreenMode.GROUP_CHAT.ordinal()
				|| screenMode.ordinal() == ContactsScreenMode.GROUP_INFO.ordinal()
        		|| screenMode.ordinal() == ContactsScreenMode.FORWARD_SCREEN.ordinal();
        // A picker's empty query reloads one row per contact (no tab headers); a search that
        // matches nothing offers the text typed.
        contactsAdapter.setShowNotFound(isSelectionMode);
        // The last filter chosen from the menu is restored from configuration. Picker modes force
        // ZANGI and write it back, so the setting also reads ZANGI the next time the menu is
        // prepared or the tab opens.
        contactsFilter = ContactFilterType.fromValue(ConfigurationService.getInstance().getInt("lastSelectedMenuOption",
                ContactFilterType.ALL.getValue()));
        if (isSelectionMode) {
            contactsFilter = ContactFilterType.ZANGI;
            ConfigurationService.getInstance().putInt("lastSelectedMenuOption", contactsFilter.getValue());
        }
        // applyFilter is true so the adapter gets the filter type, the selection mode and an empty
        // query on first load.
        reloadContacts(true);

        // GROUP_INFO forces the member strip visible, the two chat modes leave it as the layout
        // declares it, and every other mode hides it.
        switch (screenMode) {

            case GROUP_INFO:
                groupMembersLayout.setVisibility(View.VISIBLE);
                break;
            case SINGLE_CHAT:
			case GROUP_CHAT:
				break;
	            default:
	            groupMembersLayout.setVisibility(View.GONE);
	            break;
        }
        
        // A number passed in the intent is preselected. It is normalised to E.164 with the user's
        // region; when that fails (null), nothing is preselected.
        if (null != selectedNumber) {
        	String userRegionCode = PhoneNumberUtils.getUserRegionCode();
        	final String e164Number = PhoneNumberUtils.getValidE164(selectedNumber, userRegionCode, false);
        	// With a contact ext id the number is treated as one of a known contact: the contact
        	// is found by its number, and the matching entry is the one whose own E.164 form
        	// equals the requested one.
        	if (selectedContactExtId != -1) {
        		
        		ZangiNumber numberObj = null;
        		ZangiContact contact = AvatarManager.INSTANCE.findContactByNumber(selectedNumber);
        		if (null != e164Number && contact != null) {
	        		for (ZangiNumber num : contact.getNumbers()) {
	            	
	            	    String number = PhoneNumberUtils.getValidE164(num.getNumber(), userRegionCode, false);
	            	    if (e164Number.equals(number)) {
	            	    	numberObj = num;
	            	    	break;
	            	    }
	        		}

	        		if (numberObj != null) {
	        			
	        			final ZangiNumber matchedNumber = numberObj;
	        			// Posted on the root view so that it runs on the UI thread after
	        			// onCreateView has returned and the adapter is attached; toggling marks
	        			// the number and setContactSelected refreshes the contact's row.
	        			root.postDelayed(new Runnable() {
	        				@Override
	        				public void run() {
	        					ContactWrapper wrap = new ContactWrapper();
	        					wrap.setContactObj(contact);
	        					Boolean selected = toggleNumberSelection(wrap, contact, matchedNumber);
	        					setContactSelected(wrap, selected);
	        				}
	        			}, 500);
	        		}
        		}
        	}
        	else {
        		if (null != e164Number) {
        			// Without an ext id the number goes through the typed-number path of
        			// onContactPicked, which may check it with the server before selecting it.
        			root.postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					ContactWrapper wrap = new ContactWrapper();
        					wrap.setNotFindedObj(selectedNumber);
        					onContactPicked(wrap);
        				}
        			}, 1000);
        		}
        	}
        }

        return root;
    }

    /**
     * Loads the contact list into the adapter. When AvatarManager reports contacts as loaded, the
     * work runs synchronously on the calling thread; otherwise the cache is read on the main
     * executor and onContactsLoaded finishes on the main thread. applyFilter true re-applies the
     * filter type with an empty query and sets selection mode; false only rebinds the existing
     * rows.
     */
    private void reloadContacts(Boolean applyFilter) {
        if (AvatarManager.INSTANCE.isContactsLoaded()) {
            ContactsCache contactsCache = Engine.getInstance().getContactService().getContactsCache();
            ContactsScreenHelper.INSTANCE.prepare();
            List contacts;
            // Picker modes take the selection list from the cache, the tab takes the full contact
            // list.
            if (isSelectionMode) {
                contacts = contactsCache.getContactsForSelection();
            }
            else {
                contacts = contactsCache.getContacts();
            }
            // hasContacts decides, in showInviteLayout, whether the "no contacts" text is shown
            // under the invite layout.
            hasContacts = !contacts.isEmpty();
            refreshContactsView();
            // Marking runs before setContacts so that rows are bound with their selected state
            // already set.
            markSelectedContacts(contacts);
            contactsAdapter.setContacts(contacts);
            // NON_ZANGI maps to all and any other filter maps to zangi; for example an ALL filter
            // gives zangi, so an empty cache count shows the invite layout.
            contactListType = contactsFilter == ContactFilterType.NON_ZANGI ? ContactListType.all : ContactListType.zangi;
            if (applyFilter) {
                contactsAdapter.setContactFilterType(contactsFilter);
                // Filtering with an empty query rebuilds the visible list from the contacts just
                // set, using the new filter type.
                contactsAdapter.getFilter().filter("");
                contactsAdapter.setSelectionMode(isSelectionMode);
            }
            else {
                contactsAdapter.notifyDataSetChanged();
            }
            contactsRecycler.setVisibility(View.VISIBLE);
        }
        else {
            // The flag is false, so reading the cache is moved off the calling thread.
            ZangiMainApplication.getMainExecutor().execute(() -> loadContactsInBackground(applyFilter));
        }
    }

    /**
     * Runs on an executor thread and only reads the cache; every view change is posted to the main
     * handler, because views may be touched only on the UI thread.
     */
    private void loadContactsInBackground(Boolean applyFilter) {
        ContactsCache contactsCache = Engine.getInstance().getContactService().getContactsCache();
        ContactsScreenHelper.INSTANCE.prepare();
        List contacts;
        if (isSelectionMode) {
            contacts = contactsCache.getContactsForSelection();
        }
        else {
            contacts = contactsCache.getContacts();
        }
        hasContacts = !contacts.isEmpty();
        final List loadedContacts = contacts;
        ZangiMainApplication.getMainHandler().post(() -> onContactsLoaded(loadedContacts, applyFilter));
    }

    /**
     * Mirrors the synchronous branch of reloadContacts on the main thread. Setting the loaded flag
     * first makes later reloads take the synchronous path.
     */
    private void onContactsLoaded(List contacts, Boolean applyFilter) {
        AvatarManager.INSTANCE.setContactsLoaded(true);
        refreshContactsView();
        markSelectedContacts(contacts);
        contactsAdapter.setContacts(contacts);
        contactListType = contactsFilter == ContactFilterType.NON_ZANGI ? ContactListType.all : ContactListType.zangi;
        if (applyFilter) {
            contactsAdapter.setContactFilterType(contactsFilter);
            contactsAdapter.getFilter().filter("");
            contactsAdapter.setSelectionMode(isSelectionMode);
        }
        else {
            contactsAdapter.notifyDataSetChanged();
        }
        contactsRecycler.setVisibility(View.VISIBLE);
    }

	@Override
	public void onItemClick(View v, final int position) {
		onItemClicked(position);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any touch on the list hides the soft keyboard; returning false leaves the event to the
        // RecyclerView, so scrolling and clicks still work.
        contactsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        contactsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Avatar decoding is paused only while the list is settling after a fling and
                // resumed for both dragging and idle, which keeps the fling smooth without
                // blanking avatars during a slow drag.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    avatarLoader.setPauseWork(true);
                } else {
                    avatarLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The overlay shows the name of the first visible contact row; rows without a
                // contact object, empty names and a single space leave it unchanged, and so does a
                // visible member strip.
                ContactWrapper w = (ContactWrapper) contactsAdapter.getItem(layoutManager.findFirstVisibleItemPosition());
                if (null != w) {
                    ZangiContact contactObj = w.getContactObj();

                    if (null != contactObj) {
                        String name = w.getName();
                        if (!name.isEmpty() && !name.equals(" ")) {

                            if (groupMembersScrollView.getVisibility() != View.VISIBLE) {
                                letterOverlay.setText(name);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(logTag, "!!!!!onViewCreated");
        contactsRecycler.setVisibility(View.VISIBLE);

        // Nested scrolling on RecyclerView needs API 21 (Lollipop) or later, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contactsRecycler.setNestedScrollingEnabled(true);
        }

        // Registered in onResume; when contact loading fails it recomputes which of the
        // permission, invite or list layouts is shown.
        loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(logTag, "!!!!!INFO_CONTACT_LOAD_FAILED");
                refreshContactsView();
            }
        };

        // A favorite added elsewhere rebinds every row; observers added here are removed together
        // in onDestroy.
        EventBus.INSTANCE.addObserver(this, EventBus.EventName.ADD_FAVORITE, this::onContactListChanged);

        // Shows the loading bar; onContactUpdateBroadcast hides it again once the list has been
        // updated.
        loaderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaderBar.setVisibility(View.VISIBLE);
            }
        };

        // A non-empty list of ext ids runs UpdateItemListTask on the main executor, which
        // broadcasts per-contact updates and re-filters the adapter; a single updated ext id above
        // -1 only refreshes that row.
        contactListUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Long updatedContactId = intent.getLongExtra("com.x2one.flow.updatedcontactextid", -1L);

                ArrayList<Integer> deletedContactIdList = intent.getIntegerArrayListExtra("com.x2one.flow.updateContactListUI_EXTID");
                if (deletedContactIdList != null && deletedContactIdList.size() > 0) {
                    new UpdateItemListTask().executeOnExecutor(ZangiApplication.getMainExecutor(), contactsAdapter, deletedContactIdList, contactsFilter);
                }

                Logger.d(logTag, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactId);
                if (updatedContactId > -1L) {
                    refreshContactItem(updatedContactId);
                }
                refreshContactsView();
                loaderBar.setVisibility(View.GONE);
            }
        };

        // The CONTACT_LIST_CHANGED payload is an Intent carrying the same extras that the
        // receivers read.
        EventBus.INSTANCE.addObserver(this, EventBus.EventName.CONTACT_LIST_CHANGED, this::onContactUpdateBroadcast);

        // Unregisters the receiver left from an earlier onViewCreated, so at most one avatar
        // receiver is registered with the activity at a time.
        if (avatarUpdateReceiver != null) {
            getActivity().unregisterReceiver(avatarUpdateReceiver);
        }
        avatarUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String profileNumber = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER");
                Logger.i(logTag, "singleContactAvatarUpdateReceiver");
                // An empty number is ignored; otherwise AvatarUpdateTask finds the matching rows
                // off the main thread and refreshes them.
                if (!TextUtils.isEmpty(profileNumber)) {
                    new AvatarUpdateTask().execute(contactsAdapter, profileNumber);
                }
            }
        };

        // Stored in a field so that onPrepareOptionsMenu can attach it to the confirm item each
        // time the menu is rebuilt.
        confirmItemClickListener = (item) -> onConfirmClicked(item);

        // Registered with the activity and unregistered in onDestroy, outliving onPause and
        // onResume.
        getActivity().registerReceiver(avatarUpdateReceiver, new IntentFilter("com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR"));
    }


    MenuItem.OnMenuItemClickListener confirmItemClickListener;

    /**
     * EventBus observers return kotlin.Unit because the observer type is a Kotlin function.
     */
    private kotlin.Unit onContactListChanged(Object c) {
        contactsAdapter.notifyDataSetChanged();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Handles CONTACT_LIST_CHANGED: refreshes the updated row, drops the numbers of a deleted
     * contact from the selection, re-reads the cache without re-filtering and hides the loading
     * bar. For example deleteUser 42 calls onContactDeleted("42"), which removes every selected
     * number whose contact ext id is 42.
     */
    private kotlin.Unit onContactUpdateBroadcast(Object o) {
        Intent intent = (Intent) o;
        Long updatedContactId = intent.getLongExtra("com.x2one.flow.updatedcontactextid", -1L);
        Long deleteUser = intent.getLongExtra("deleteUser", -1L);
        Logger.d(logTag, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactId);
        Logger.d(logTag, "!!!!!////////////// " + deleteUser);
        if (updatedContactId > -1L) {
            refreshContactItem(updatedContactId);
        }
        refreshContactsView();
        if (deleteUser != -1) {
            onContactDeleted(String.valueOf(deleteUser));
        }
        reloadContacts(false);
        loaderBar.setVisibility(View.GONE);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Runs when the confirm menu item is pressed and always returns false. Chat modes open a
     * conversation for one number or a group setup for several; GROUP_INFO adds the newly chosen
     * numbers to the existing group and closes the screen.
     */
    private boolean onConfirmClicked(MenuItem item) {
        switch (screenMode) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
                // The search field is made unfocusable and the keyboard hidden before leaving, so
                // the keyboard does not reappear while the screen closes.
                searchFocusable = false;
                hideKeyboard(searchMenuItem.getActionView());

                if (selectedNumbers.size() == 1) {
                    ZangiNumber zNumber = selectedNumbers.values().iterator().next();
                    // Unless self chat is allowed, a full number containing the user's own number
                    // is refused with a toast and the screen stays open.
                    if (!AppConstants.ALLOW_SELF_CHAT && zNumber.getFullNumber().contains(PhoneNumberUtils.getUserNumber())) {
                        showToast(R.string.same_number_as_registered_chat);
                        return false;
                    }
                    String number = zNumber.getNumber();

                    // A host listener receives the plain number; otherwise a conversation is
                    // started and a standalone host activity is finished.
                    if (selectionListener != null && number != null) {
                        selectionListener.onContactSelected(number);
                    }
                    else {
                        startConversation(number, null, null, false, false);
                        if (getActivity() instanceof BaseFragmentActivity) {
                            getActivity().finish();
                        }
                    }
                }
                else if (selectedNumbers.size() > 1) {
                    // The numbers are copied into an ArrayList so that they can go into the intent
                    // as a Serializable; their order follows HashMap iteration, not the order of
                    // selection.
                    List<ZangiNumber> choosedNumbers = new ArrayList<ZangiNumber>();
                    for (ZangiNumber zangiNumber : selectedNumbers.values()) {
                        choosedNumbers.add(zangiNumber);
                    }
                    Intent groupChatIntent = new Intent(ZangiMainApplication.getContext(), GroupMembersActivity.class);
                    groupChatIntent.putExtra("com.x2one.flow.GET_GROUP_CHAT_NUMBERS", (Serializable) choosedNumbers);
                    groupChatIntent.putExtra("ABC", "FROM_HOME_ACTIVITY");
                    startActivity(groupChatIntent);
                    // The ContactInfoScreen's activity is finished only when its weak reference,
                    // the screen and its activity are all still present.
                    if (null != ContactInfoScreen.Companion.getInstanceRef()
                            && null != ContactInfoScreen.Companion.getInstanceRef().get()
                            && null != ((ContactInfoScreen) ContactInfoScreen.Companion.getInstanceRef().get()).getActivity()) {
                        ((ContactInfoScreen) ContactInfoScreen.Companion.getInstanceRef().get()).getActivity().finish();
                    }
                }
                else {
                    showToast(R.string.enter_contact_number);
                }
                break;
            // GROUP_INFO needs groupObject from setScreenMode; without it nothing happens. The
            // screen just closes when the user is no longer a member or the conversation is not a
            // group.
            case GROUP_INFO:
                if (groupObject != null) {
                    if (isGroupChangeNeeded()) {
                        closeScreen();
                        return false;
                    }
                    SmsConversation conversation = (SmsConversation) groupObject;
                    if (!conversation.isGroup()) {
                        closeScreen();
                        return false;
                    }
                    GroupChatInfo info = conversation.getGroup();
                    // Existing members are taken out of the selection by E.164 comparison, so only
                    // newly chosen numbers are sent to addGroupMember.
                    for (ConversationMember user : existingGroupUsers) {
                        String number = user.getNumber();
                        String e164 = PhoneNumberUtils.toE164(number);
                        for (ZangiNumber zNumber : selectedNumbers.values()) {
                            if (e164.equals(zNumber.getE164Number())) {
                                // The loop breaks right after removing from the map, so the values
                                // iterator is never advanced after the change and no
                                // ConcurrentModificationException can occur.
                                int index = indexOfNumber(selectedNumbers, zNumber);
                                selectedNumbers.remove(Integer.valueOf(index));
                                break;
                            }
                        }
                    }
                    existingGroupUsers = null;
                    // Each remaining number is re-validated as E.164; an invalid one shows a toast
                    // and is skipped while the others are still added.
                    Iterator<ZangiNumber> it = selectedNumbers.values().iterator();
                    while (it.hasNext()) {
                        ZangiNumber number = it.next();
                        String userRegionCode = PhoneNumberUtils.getUserRegionCode();
                        String e164 = PhoneNumberUtils.getValidE164(number.getNumber(), userRegionCode, false);
                        if (e164 != null) {
                            ConversationMember user = new ConversationMember(e164, ConversationMember.MemberRole.GROUP_USER);
                            user.setGroupUid(info.getUid());
                            user.setGroupId(info.getId().longValue());
                            Engine.getInstance().getMessagingService().addGroupMember(conversation, user);
                        }
                        else {
                            showToast(R.string.invalid_number);
                        }
                    }
                    closeScreen();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Public shortcut for the host: starts a conversation with the number and finishes a
     * standalone host activity.
     */
    public  void openConversation(String number){
        startConversation(number, null, null, false, false);
        if (getActivity() instanceof BaseFragmentActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void onItemLongClick(View v, int position) {
    	
    }

    /**
     * Clears and re-inflates the menu on every call, so searchMenuItem, every listener and every
     * visibility are rebuilt each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	if (null != menu && null != getActivity()) {
	        menu.clear();
	        
	        final MenuInflater menuInflater = getActivity().getMenuInflater();
	        menuInflater.inflate(R.menu.tab_contact_menu, menu);
	
	        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	        searchMenuItem = menu.findItem(R.id.search);
	        SearchView searchView = (SearchView) searchMenuItem.getActionView();
	        // Removes the default width cap so that the expanded search field spans the whole
	        // toolbar.
	        searchView.setMaxWidth(Integer.MAX_VALUE);
	        SearchView.SearchAutoComplete mSearchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

	        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (!hasFocus) {
	                    isSearchExpanded();
	                }
	            }
	        });
	
	        // Zeroes the side margins of the edit frame and gives the same params to the text
	        // field, removing the default inset.
	        LinearLayout searchEditFrameLayout = (LinearLayout)searchView.findViewById(R.id.search_edit_frame);
	
	        if (null != searchEditFrameLayout) {
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)searchEditFrameLayout.getLayoutParams();
	            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
	            mSearchEditText.setLayoutParams(params);
	        }
	        mSearchEditText.setPadding(0, mSearchEditText.getPaddingTop(), 0, mSearchEditText.getPaddingBottom());
	        mSearchEditText.setTextColor(getResources().getColor(R.color.color_white));
	        mSearchEditText.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
	
	        if (!searchFocusable) {
	            mSearchEditText.setFocusable(false);
	        }
	        mSearchEditText.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
	        mSearchEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

	        // Submit filters without a listener; every text change filters and then shows the list
	        // when there are matches, or the "no results" view when there are none.
	        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	            @Override
	            public boolean onQueryTextSubmit(String query) {
	            	Filter filter = contactsAdapter.getFilter();
		    		filter.filter(query);
	                return false;
	            }

	            @Override
	            public boolean onQueryTextChange(String query) {
	            	Filter filter = contactsAdapter.getFilter();
		    		filter.filter(query,new Filter.FilterListener() {
		    		    @Override
		    		    public void onFilterComplete(int count) {
		    		    	if (count > 0) {
		    		    		showContactList();
		    		    	}
		    		    	else {
		    		    		showNoSearchResults();
		    		    	}
		    		    }
		    		});
	                return false;
	            }
	        });

	        // Both callbacks return true, so the search item is always allowed to expand and
	        // collapse.
	        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	
	            @Override
	            public boolean onMenuItemActionCollapse(MenuItem item) {	
	                return true;
	            }
	
	            @Override
	            public boolean onMenuItemActionExpand(MenuItem item) {
	                return true;
	            }
	        });

			MenuItem confirmMenuItem = menu.findItem(R.id.confirm_button);
	        confirmMenuItem.setOnMenuItemClickListener(confirmItemClickListener);
	
	        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
	
	        // The filter field is reset from the saved setting. The item's title names the other
	        // filter, the one a tap would switch to: with ALL active it reads as the
	        // zangi-contacts option.
	        MenuItem fMenuItem = menu.findItem(R.id.zangi_all);
	        contactsFilter = ContactFilterType.fromValue(ConfigurationService.getInstance()
	                .getInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue()));
		    if (contactsFilter == ContactFilterType.ALL) {
		        fMenuItem.setTitle(R.string.zangi_contacts);
		    }
			else {
		        fMenuItem.setTitle(R.string.all_contacts);
		    }
		    
		    MenuItem inviteItem = menu.findItem(R.id.invite_friends);
	        // Picker modes expand the search at once for typing a name or number and hide the
	        // filter and invite items; FORWARD_SCREEN hides the filter and confirm items; the tab
	        // hides only confirm.
	        switch (screenMode ) {
	        case SINGLE_CHAT:
	        case GROUP_CHAT:
	        case GROUP_INFO:
	
	            mSearchEditText.setHint(R.string.enter_name_or_number);
	            updateGroupToolbar();
	            expandSearch();
	            fMenuItem.setVisible(false);
	            inviteItem.setVisible(false);
	            break;
	        case FORWARD_SCREEN:
	        	fMenuItem.setVisible(false);
	        	confirmMenuItem.setVisible(false);
	        	mSearchEditText.setHint(R.string.search);
	        	break;
	        case CONTACTS_TAB:
	        default:
        		confirmMenuItem.setVisible(false);
        		mSearchEditText.setHint(R.string.search);
	        	break;
	        }
	
	        super.onPrepareOptionsMenu(menu);
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
		contactsAdapter.notifyDataSetChanged();
        
        if (SignalState.isCallActive()) {
            return;
        }

        Logger.d(logTag, "!!!!!onResume");
        getActivity().registerReceiver(loadFailedReceiver, new IntentFilter("com.x2one.flow.info_contact_load_failed"));
        getActivity().registerReceiver(loaderReceiver, new IntentFilter("com.x2one.flow.contact_show_loader"));
        receiversRegistered = true;
        // Asks the contact service to refresh its contacts; results come back through the
        // broadcasts and events registered above.
        ContactService.getInstance().refreshContacts();
        refreshContactsView();
    }

    @Override
    public void onPause() {
        super.onPause();

		avatarLoader.setPauseWork(false);
        Logger.d(logTag, "!!! onPause");
        if (isSearchExpanded()) {
            collapseSearch();
        }
        if (receiversRegistered) {
            getActivity().unregisterReceiver(loadFailedReceiver);
            getActivity().unregisterReceiver(loaderReceiver);
            receiversRegistered = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int fId = item.getItemId();
        if (fId == R.id.invite_friends) {
            inviteFriends();
        }
        else if (fId == R.id.zangi_all) {
            if (contactsFilter == ContactFilterType.ALL) {
		        ConfigurationService.getInstance().putInt("lastSelectedMenuOption", ContactFilterType.ZANGI.getValue());
		        item.setTitle(R.string.all_contacts);
		        contactsFilter = ContactFilterType.ZANGI;
		        setContactsFilter(contactsFilter);
		    }
			else if (contactsFilter == ContactFilterType.ZANGI) {
		        ConfigurationService.getInstance().putInt("lastSelectedMenuOption", ContactFilterType.ALL.getValue());
		        item.setTitle(R.string.zangi_contacts);
		        contactsFilter = ContactFilterType.ALL;
		        setContactsFilter(contactsFilter);
		    }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False until onPrepareOptionsMenu has created the search item.
     */
    public boolean isSearchExpanded() {
        if (null == searchMenuItem) {
            return false;
        }
        return MenuItemCompat.isActionViewExpanded(searchMenuItem);
    }

    /**
     * Returns "" when the search item or its SearchView is not available; showNoSearchResults
     * relies on this to skip an empty query.
     */
    public String getSearchQuery() {
        if (null == searchMenuItem || null == searchMenuItem.getActionView()
                || !(searchMenuItem.getActionView() instanceof SearchView)) {
            return "";
        }

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        String query = searchView.getQuery().toString();

        return query;
    }

    /**
     * Reports true whenever the search item exists, whether or not it was expanded before.
     */
    public boolean collapseSearch() {
        boolean result = false;
        if (null != searchMenuItem) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            result = true;
        }
        return result;
    }

    /**
     * False when the menu has not been prepared yet; otherwise the result of expanding the action
     * view.
     */
    public boolean expandSearch() {
        if (null == searchMenuItem) {
            return false;
        }
        return MenuItemCompat.expandActionView(searchMenuItem);
    }

    /**
     * Must be called before onCreateView to affect the adapter and menus, and a FOR_WHICH_SCREEN
     * extra still overrides the mode there. groupObject is set only here and is what GROUP_INFO
     * confirm works on.
     */
    public void setScreenMode(ContactsScreenMode screenMode, Object obj) {
        this.screenMode = screenMode;
        this.groupObject = obj;
    }

    /**
     * cancel(false) marks the task cancelled without interrupting a doInBackground that is already
     * running.
     */
    private void cancelPendingTask() {
        if (pendingTask != null && !pendingTask.isCancelled()) {
            pendingTask.cancel(false);
        }
    }

    /**
     * Posted through runOnUiThread, which runs immediately when already on the UI thread; a
     * detached fragment has no activity and skips the change.
     */
    private void showPermissionLayout() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    contactsPermissionLayout.setVisibility(View.VISIBLE);
                    contactsRecycler.setVisibility(View.GONE);
                    inviteLayout.setVisibility(View.GONE);
                    noResultsView.setVisibility(View.GONE);
                    noContactsView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shown only when the permission check passes; the place, title and text views inside the
     * invite layout stay hidden, and the "no contacts" text appears only when the cache returned
     * no contacts.
     */
    private void showInviteLayout() {
        if (getActivity() != null && PermissionHelper.checkPermissions(getActivity(), 1006, false, null)) {
            inviteLayout.setVisibility(View.VISIBLE);
            zangiPlaceView.setVisibility(View.GONE);
            inviteTitleView.setVisibility(View.GONE);
            inviteTextView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
            contactsPermissionLayout.setVisibility(View.GONE);
            if (hasContacts) {
                noContactsView.setVisibility(View.GONE);
            }
            else {
                noContactsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showContactList() {
        contactsRecycler.setVisibility(View.VISIBLE);
        contactsPermissionLayout.setVisibility(View.GONE);
        inviteLayout.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);
        noContactsView.setVisibility(View.GONE);
    }

    /**
     * Without permission the permission layout wins; otherwise the cache's count of zangi contacts
     * decides between the invite layout and the list.
     */
    private void refreshContactsView() {
        if (!PermissionHelper.checkPermissions(getActivity(), 1006, false, null)) {
            showPermissionLayout();
            return;
        }
        updateEmptyState(Engine.getInstance().getContactService().getContactsCache().getZangiContactsCount());
    }

    private void updateEmptyState(int contactCount) {
        // Invite only when the count is 0 and the list type is zangi; a count of 0 with a
        // NON_ZANGI filter (list type all) still shows the list.
        boolean shouldShowInvite = contactCount == 0 & contactListType == ContactListType.zangi;
        if (shouldShowInvite) {
            showInviteLayout();
        }
        else {
            showContactList();
        }
    }

    /**
     * Saves the filter, recomputes the empty state and re-filters the adapter with an empty query.
     */
    public void setContactsFilter(ContactFilterType contactsFilter) {
        this.contactsFilter = contactsFilter;
        refreshContactsView();
        ConfigurationService.getInstance().putInt("lastSelectedMenuOption", contactsFilter.getValue());
        contactsAdapter.setContactFilterType(contactsFilter);
        contactsAdapter.getFilter().filter("");
    }

    private void showNoSearchResults() {
        // With an empty query nothing changes, so clearing the search does not show "no results"
        // over a list that is being refilled.
        if (getSearchQuery().length() != 0) {
            noResultsView.setVisibility(View.VISIBLE);
            noContactsView.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.GONE);
            zangiPlaceView.setVisibility(View.GONE);
            inviteTitleView.setVisibility(View.GONE);
            inviteTextView.setVisibility(View.GONE);
            contactsRecycler.setVisibility(View.GONE);
            contactsPermissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before removing a contact from favorites. On confirm the contact is
     * removed locally first and then on the server in a separate thread, whose success sends the
     * favorite-deleted broadcast; the view, the cached favorites and the contact's row are updated
     * without waiting for the server.
     */
    public void showRemoveFavoriteDialog(final ZangiContact contact) {
        AlertDialog.Builder alertDialog = DialogUtils.getAlertDialogBuilder(getActivity());
        alertDialog.setTitle(R.string.favorites);
        alertDialog.setMessage(R.string.favorite_long_click_text);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(getActivity().getString(R.string.remove).toUpperCase(),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (contact == null) {
                    return;
                }
                getContactService().removeFavorite(contact);
                // Network I/O must not run on the UI thread; an IOException is only logged, and
                // the local removal is kept either way.
                new Thread("ContactFavorite") {
                    @Override
                    public void run() {
                        try {
                            ServiceResult<String> result = HttpService.getInstance().setFavorite(contact, false);
                            if (result != null && result.isOk()) {
                                ZangiApplication.getContext().sendBroadcast(new Intent("com.x2one.flow.info_contact_delete_favorite_success"));
                            }
                        } catch (IOException e) {
                            Logger.e(logTag, e.getMessage(), e);
                        }
                    }
                }.start();
                refreshContactsView();
                Engine.getInstance().getContactService().getContactsCache().reloadFavorites();
                new UpdateItemListTask().executeOnExecutor(ZangiApplication.getMainExecutor(), contactsAdapter,
                        new ArrayList<>(Collections.singletonList(contact.getExtId())), contactsFilter);
            }
        });
        alertDialog.setNegativeButton(getActivity().getString(R.string.close).toUpperCase(),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
        // The window size can be set only after show(), when the dialog window exists; the width
        // is 310 dp converted to pixels.
        alert.getWindow().setLayout(DimensionUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
        DialogUtils.styleDialog(alert);
    }

    public void refreshContactItem(Long extId) {
        // The row is located by ext id, so a refresh keeps working after filtering has changed row
        // positions.
        contactsAdapter.notifyItemChanged(contactsAdapter.findPositionByExtId(extId));
    }

    public ContactActionListener getContactActionListener() {
        return contactActionListener;
    }

    public void inviteFriends() {
        showInviteScreen(getActivity());
    }

    /**
     * The mode extra follows the current filter: ZANGI opens the add-to-favorites picker for zangi
     * contacts, any other filter the one for all contacts.
     */
    public void openAddFavoritesScreen() {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey,
                contactsFilter == ContactFilterType.ZANGI ? ContactsMode.ADD_TO_FAVORITES_ZANGI
                        : ContactsMode.ADD_TO_FAVORITES_All);
        ((ZangiServices) ZangiServices.getInstance()).getScreenService()
                .showScreen(MultiSelectContactsFragment.class, intent, null, Boolean.valueOf(false));
    }

    public void setSelectionListener(final ContactSelectionListener l) {
        this.selectionListener = l;
    }

    /**
     * Picker modes pass the wrapper straight to onContactPicked. Other modes send
     * selectionListener the contact's ext id, else the favorite's ext id, else the typed-in
     * string; without a listener only a Long ext id opens contact info, so a typed string does
     * nothing.
     */
    private void onItemClicked(int position) {
        ContactWrapper wrapper = (ContactWrapper) contactsAdapter.getItem(position);
        switch (screenMode) {
            case SINGLE_CHAT:
            case GROUP_CHAT:
            case GROUP_INFO:
                onContactPicked(wrapper);
                return;
            default:
                if (wrapper != null) {
                    Object selected = null;
                    if (wrapper.getContactObj() != null) {
                        selected = wrapper.getContactObj().getExtId();
                    }
                    else if (wrapper.getFavoriteObj() != null) {
                        selected = wrapper.getFavoriteObj().getExtId();
                    }
                    else if (wrapper.getNotFindedObj() != null) {
                        selected = wrapper.getNotFindedObj();
                    }
                    if (selectionListener != null) {
                        selectionListener.onContactSelected(selected);
                    }
                    else if (selected instanceof Long) {
                        openContactInfo((Long) selected);
                    }
                }
                return;
        }
    }

    // Returns the view id under which the number is stored, or 0 when it is not selected.
    private static int indexOfNumber(Map<Integer, ZangiNumber> numbers, ZangiNumber number) {
        // A linear scan using ZangiNumber.equals; with entries {1=A, 2=B}, B gives 2 and a number
        // that is not selected gives 0.
        for (Map.Entry<Integer, ZangiNumber> entry : numbers.entrySet()) {
            if (number.equals(entry.getValue())) {
                return entry.getKey().intValue();
            }
        }
        return 0;
    }

    /**
     * Adds the number to the selection or removes it, and returns whether the contact should look
     * selected. Blocked numbers (outside GROUP_INFO) and numbers without a valid E.164 form are
     * refused with an alert and false. The strip is shown on the change from 0 to 1 selected
     * numbers and hidden on the change from 1 to 0, and the toolbar count is updated after every
     * change.
     */
    private Boolean toggleNumberSelection(ContactWrapper wrapper, ZangiContact contact, ZangiNumber number) {
        String fullNumber = number.getFullNumber();
        boolean selected = false;
        // The blocked and validity checks run only when both the full and the plain number are
        // present; otherwise the number is toggled without them.
        if (fullNumber != null) {
            String plainNumber = number.getNumber();
            if (plainNumber != null) {
                if (ZangiServices.getInstance().getBlockListService().getBlockedNumber(plainNumber) != null
                        && screenMode.ordinal() != ContactsScreenMode.GROUP_INFO.ordinal()) {
                    showAlert(getActivity(), R.string.could_not_add_blocked_num);
                    return false;
                }
                if (PhoneNumberUtils.getValidE164(plainNumber, PhoneNumberUtils.getUserRegionCode(), false) == null) {
                    showAlert(getActivity(), R.string.invalid_number_for_message);
                    return false;
                }
            }
        }
        int previousSize = selectedNumbers.size();
        if (selectedNumbers.values().contains(number)) {
            // In GROUP_INFO a number that came in as an existing member cannot be deselected: a
            // dialog explains this and the selection stays unchanged.
            if (screenMode.ordinal() == ContactsScreenMode.GROUP_INFO.ordinal() && groupNumbers.contains(number)) {
                AlertDialog.Builder alertDialog = DialogUtils.getAlertDialogBuilder(getActivity());
                alertDialog.setMessage(R.string.number_is_member_of_group);
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getActivity().getString(R.string.ok).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
                alert.getWindow().setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                DialogUtils.styleDialog(alert);
            }
            else {
                // The avatar is found by the view id used as its map key, then both the view and
                // the entry are removed.
                int viewId = indexOfNumber(selectedNumbers, number);
                groupMembersLayout.removeView(groupMembersLayout.findViewById(viewId));
                selectedNumbers.remove(Integer.valueOf(viewId));
            }
        }
        else {
            // The limit is checked before adding, so the map never grows past maxGroupMembers.
            if (selectedNumbers.size() == maxGroupMembers) {
                showAlert(getContext(), R.string.group_members_limit);
                return false;
            }
            // addAndGet reserves the next id and get reads the same value back for the view; with
            // an empty selection, the first number gets key 1 and view id 1.
            selectedNumbers.put(nextViewId.addAndGet(1), number);
            if (getActivity() != null) {
                RelativeLayout memberView = createMemberView(wrapper, contact, number, nextViewId.get());
                groupMembersLayout.addView(memberView);
                // The scroll is delayed by 100 ms so that it runs after the new avatar has been
                // laid out, leaving the newest member visible at the right end.
                groupMembersScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        groupMembersScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 100);
            }
            selected = true;
        }
        if (selectedNumbers.size() == 0 && previousSize == 1) {
            hideGroupMembersScroll();
        }
        else if (selectedNumbers.size() == 1 && previousSize == 0) {
            showGroupMembersScroll();
        }
        updateGroupToolbar();
        // The contact stays marked while any of its numbers is still selected.
        if (contact != null && contact.numbers != null) {
            for (ZangiNumber contactNumber : contact.numbers) {
                if (selectedNumbers.containsValue(contactNumber)) {
                    selected = true;
                    break;
                }
            }
        }
        // For example, with numbers A and B of one contact both selected, toggling A off still
        // returns true because B remains selected.
        return selected;
    }

    private void showGroupMembersScroll() {
        groupMembersScrollView.setVisibility(View.VISIBLE);
    }

    private void hideGroupMembersScroll() {
        groupMembersScrollView.setVisibility(View.GONE);
    }

    /**
     * Builds one round avatar for the member strip. Its id is the selectedNumbers key, which is
     * how deselection finds it again. In GROUP_INFO the name comes from the contact, then the
     * profile's display name or key, then the raw number; in other modes from the contact, else
     * the raw number. An avatar image is loaded only when a contact or profile is known.
     */
    private RelativeLayout createMemberView(final ContactWrapper wrapper, final ZangiContact contact, final ZangiNumber number, int viewId) {
        RelativeLayout memberView = (RelativeLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.group_chat_round_avatar, null);
        memberView.setId(viewId);
        memberView.setClickable(true);
        ImageView avatarImage = (ImageView) memberView.findViewById(R.id.avatar_image);
        final ImageView deleteImage = (ImageView) memberView.findViewById(R.id.delete_image);
        TextView nameView = (TextView) memberView.findViewById(R.id.contact_name);
        nameView.setTextColor(-16777216);
        if (screenMode.ordinal() == ContactsScreenMode.GROUP_INFO.ordinal()) {
            Profile profile = getProfileService().getProfile(number.getNumber());
            if (contact != null) {
                nameView.setText(contact.getName());
                AvatarImageLoader.INSTANCE.loadAvatar(getContext(), avatarImage, number.getFullNumber(), contact.getDisplayNumber(), false,
                        R.drawable.default_contact_avatar, null);
            }
            else if (profile != null) {
                if (profile.getDisplayName() != null && !profile.getDisplayName().isEmpty()) {
                    nameView.setText(profile.getDisplayName());
                }
                else {
                    nameView.setText(profile.getKey());
                }
                AvatarImageLoader.INSTANCE.loadAvatar(getContext(), avatarImage, profile.getKey(), null, false,
                        R.drawable.default_contact_avatar, null);
            }
            else {
                nameView.setText(number.getNumber());
            }
        }
        else if (contact == null) {
            nameView.setText(number.getNumber());
        }
        else {
            nameView.setText(contact.getName());
            AvatarImageLoader.INSTANCE.loadAvatar(getContext(), avatarImage, number.getFullNumber(), contact.getDisplayNumber(), false,
                    R.drawable.default_contact_avatar, null);
        }
        // When the delete icon is not shown, a tap deselects the number through
        // toggleNumberSelection and updates the contact's row.
        memberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteImage.isShown()) {
                    deleteImage.setVisibility(View.VISIBLE);
                }
                else {
                    // Members already in the group cannot be removed here.
                    if (number != null && number.getNumber() != null && existingGroupUsers != null) {
                        for (ConversationMember member : existingGroupUsers) {
                            String memberNumber = PhoneNumberUtils.toE164(member.getNumber());
                            // The member's number is converted to E.164 before comparison, so a
                            // member stored in another format still matches.
                            if (number.getNumber().equals(memberNumber)) {
                                return;
                            }
                        }
                    }
                    setContactSelected(wrapper, toggleNumberSelection(wrapper, contact, number));
                }
            }
        });
        return memberView;
    }

    private void setContactSelected(ContactWrapper wrapper, Boolean selected) {
        // Clears and submits the search query after each pick, so the whole list comes back; this
        // happens even when selected is null.
        if (isSearchExpanded()) {
            ((SearchView) searchMenuItem.getActionView()).setQuery("", true);
        }
        if (selected == null) {
            return;
        }
        // Only wrappers holding a contact object get their flag set and their row refreshed;
        // favorite and typed-number picks change only the member strip.
        if (wrapper != null && wrapper.getContactObj() != null) {
            wrapper.getContactObj().setAddGroup(selected);
            int position = contactsAdapter.findPositionByExtId(wrapper.getExtId());
            contactsAdapter.notifyItemChanged(position);
        }
    }

    // Marks the contacts whose numbers are already selected or already in the group.
    private void markSelectedContacts(List<ContactWrapper> contacts) {
        // Flags are only ever set to true here, never cleared. GROUP_INFO compares each contact's
        // zangi numbers, formatted for the user's region, with zangiNumbers; other modes match by
        // the contact ext id stored on each selected number.
        if (screenMode.ordinal() == ContactsScreenMode.GROUP_INFO.ordinal()) {
            ListIterator<ContactWrapper> iterator = contacts.listIterator();
            while (iterator.hasNext()) {
                ContactWrapper wrapper = iterator.next();
                if (wrapper.getContactObj() != null) {
                    // The contact is looked up again by ext id so that its current zangi numbers
                    // are compared, not those on the possibly stale wrapper.
                    ZangiContact contact = ZangiServices.getInstance().getContactService().getContactByExtId(wrapper.getContactObj().getExtId());
                    if (contact != null && contact.getOnlyZangiNumbersList() != null && contact.getOnlyZangiNumbersList().size() > 0) {
                        for (int i = 0; i < contact.getOnlyZangiNumbersList().size(); i++) {
                            String number = PhoneNumberUtils.formatNumber(((ZangiNumber) contact.getOnlyZangiNumbersList().get(i)).getNumber(),
                                    PhoneNumberUtils.getUserRegionCode(), false);
                            if (number != null) {
                                for (ZangiNumber groupNumber : zangiNumbers) {
                                    if (number.equals(PhoneNumberUtils.formatNumber(groupNumber.getNumber(), PhoneNumberUtils.getUserRegionCode(), false))) {
                                        wrapper.getContactObj().setAddGroup(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            for (ZangiNumber number : selectedNumbers.values()) {
                for (ContactWrapper wrapper : contacts) {
                    ZangiContact contactObj = wrapper.getContactObj();
                    if (number != null && contactObj != null && contactObj.getExtId().equals(number.getContactExtId())) {
                        contactObj.setAddGroup(true);
                    }
                }
            }
        }
    }

    public void addGroupZangiNumbers(List<ZangiNumber> numbers) {
        // A null or empty list is ignored; numbers are appended without checking for duplicates,
        // and any number not flagged isZangi is dropped.
        if (numbers != null && numbers.size() != 0) {
            for (ZangiNumber number : numbers) {
                if (number.isZangi()) {
                    zangiNumbers.add(number);
                }
            }
        }
    }

    public void openContactInfo(Long extId) {
        // A null ext id is ignored. A contact missing from the service falls back to the native
        // contact; AvatarManager is filled before the activity starts, because the info screen
        // reads its selection from there.
        if (extId == null) {
        	return;
        }
        
        ZangiContact contactSelected = ZangiServices.getInstance().getContactService().getContactByExtId(extId);
		Context context = getContext();
		if (contactSelected == null && context != null) {
			contactSelected = ContactUtils.getNativeContact(context, extId);
		}
		AvatarManager.INSTANCE.setSelectedContact(contactSelected);
		AvatarManager.INSTANCE.setSelectedExtId(extId);
		AvatarManager.INSTANCE.setRemovedFromMap(false);
		AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
    }

    /**
     * Dispatches a pick by the kind of object: a favorite number, or a wrapper holding a contact,
     * a favorite contact or a typed-in number; any other object, and null, is ignored. Every path
     * ends in toggleNumberSelection followed by setContactSelected.
     */
    private void onContactPicked(Object o) {
        if (o == null) {
            return;
        }

        // A favorite number is used only when it is flagged isZangi and its contact still exists;
        // the row is not refreshed because no wrapper is passed.
        if (o instanceof ZangiFavoriteNumber) {
            ZangiFavoriteNumber favoriteNumber = (ZangiFavoriteNumber) o;
            if (favoriteNumber.isZangi()) {
                ZangiContact contact = getContactService().getContactByExtId(Long.valueOf(favoriteNumber.getContactExtId()));
                if (contact != null) {
                    Boolean result = toggleNumberSelection(null, contact, favoriteNumber);

                    setContactSelected((ContactWrapper) null, result);
                }
            }
        }
        else if (o instanceof ContactWrapper) {
            ContactWrapper wrapper = (ContactWrapper) o;
            if (wrapper.getContactObj() != null) {
                final ZangiContact contactObj = wrapper.getContactObj();

                // The contact is fetched again so that its current zangi numbers are used; a
                // contact that already has a number in the group is ignored entirely.
                ZangiContact contact = getContactService().getContactByExtId(contactObj.getExtId());
                List<ZangiNumber> zangiNumbers = contact != null ? contact.getOnlyZangiNumbersList() : null;
                if (zangiNumbers != null && existingGroupUsers != null) {
                    for (ConversationMember member : existingGroupUsers) {
                        String number = PhoneNumberUtils.toE164(member.getNumber());
                        for (ZangiNumber zNum : zangiNumbers) {
                            if (zNum.getFullNumber().equals(number)) {
                                return;
                            }
                        }
                    }
                }

                // One zangi number is toggled directly; a contact without zangi numbers does
                // nothing.
                if (zangiNumbers != null && zangiNumbers.size() == 1) {
                    ZangiNumber zangiNumber = zangiNumbers.get(0);
                    Boolean result = toggleNumberSelection(wrapper, contact, zangiNumber);
                    setContactSelected(wrapper, result);
                    return;
                }
                else if (zangiNumbers != null && zangiNumbers.size() > 1) {
                    final AledtDialogAdapter numberAdapter;
                    final List<ZangiNumber> dialogNumbers;

                    // Without known group numbers the dialog lists all of the contact's zangi
                    // numbers. Otherwise numbers already in the group or already selected are left
                    // out. For example, with A in the group, B selected and C free, only C remains
                    // and it is toggled without a dialog.
                    if (this.zangiNumbers == null || this.zangiNumbers.isEmpty()) {
                        numberAdapter = new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.ListMode.ZANGI_CONTACTS);
                        dialogNumbers = zangiNumbers;
                    }
                    else {
                        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
                        for (ZangiNumber num : zangiNumbers) {
                            if (!this.zangiNumbers.contains(num) && !selectedNumbers.values().contains(num)) {
                                numbers.add(num);
                            }
                        }
                        if (numbers.size() == 1) {
                            ZangiNumber zangiNumber = numbers.get(0);
                            Boolean result = toggleNumberSelection(wrapper, contact, zangiNumber);
                            setContactSelected(wrapper, result);
                            return;
                        }
                        else if (numbers.size() == 0) {
                            // When every number is filtered out, each of the contact's zangi
                            // numbers is passed through toggleNumberSelection in turn, so already
                            // selected ones are removed.
                            for (ZangiNumber num : contact.getOnlyZangiNumbersList()) {
                                Boolean result = toggleNumberSelection(wrapper, contact, num);
                                setContactSelected(wrapper, result);
                            }
                            return;
                        }
                        else {
                            numberAdapter = new AledtDialogAdapter(getActivity(), numbers);
                            dialogNumbers = numbers;
                        }
                    }

                    AlertDialog.Builder alertDialog = DialogUtils.getAlertDialogBuilder(getActivity());
                    alertDialog.setTitle(R.string.choose_number);
                    alertDialog.setAdapter(numberAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dialogNumbers is the list backing the adapter, so the clicked
                            // position indexes the same number that was shown.
                            ZangiNumber zangiNumber = dialogNumbers.get(which);
                            Boolean result = toggleNumberSelection(wrapper, contact, zangiNumber);
                            setContactSelected(wrapper, result);
                        }
                    });

                    AlertDialog alert = alertDialog.create();
                    // Touching outside the dialog dismisses it without changing the selection.
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                    alert.getWindow().setLayout(DimensionUtils.dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT);
                    DialogUtils.styleDialog(alert);
                }
            }
            else if (wrapper.getFavoriteObj() != null) {
                // Every number of a zangi favorite is toggled, stopping at the first false; the
                // last result decides the row's state.
                ZangiContact favoriteContact = wrapper.getFavoriteObj();
                if (favoriteContact != null && favoriteContact.isZangi() && favoriteContact.getNumbers() != null && favoriteContact.getNumbers().size() > 0) {
                    boolean result = false;
                    for (ZangiNumber num : favoriteContact.getNumbers()) {
                        result = toggleNumberSelection(wrapper, favoriteContact, num);
                        if (!result) {
                            break;
                        }
                    }
                    setContactSelected(wrapper, Boolean.valueOf(result));
                }
            }
            else if (wrapper.getNotFindedObj() != null) {
                final String notFinded = wrapper.getNotFindedObj();
                // A typed number already known to storage is toggled only when it is flagged
                // isZangi; a stored non-zangi number is ignored.
                ZangiNumber zNumber = getStorageService().getZangiNumber(notFinded);
                if (zNumber == null) {
                    String userRegionCode = PhoneNumberUtils.getUserRegionCode();
                    String e164 = PhoneNumberUtils.getValidE164(notFinded, userRegionCode, false);
                    if (e164 != null) {
                        // An unknown but valid number is checked with the server on a separate
                        // thread while the progress layout is visible; all view changes go back
                        // through runOnUiThread.
                        progressLayout.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<String> numbers = new ArrayList<String>();
                                numbers.add(e164);
                                ServiceResult<List<String>> serviceResult = HttpService.getInstance().checkNumbers(numbers, false);
                                if (getActivity() != null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                                boolean hasZangiNumbers;
                                if (serviceResult != null && serviceResult.isOk()) {
                                    if (serviceResult.getBody().equals("INVALID") && getActivity() != null && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(R.string.invalid_number);
                                            }
                                        });
                                    }
                                    else {
                                        // A non-empty response body means the number is
                                        // registered; an empty one shows the "not a zangi number"
                                        // toast.
                                        hasZangiNumbers = serviceResult.getBody().size() > 0;
                                        if (hasZangiNumbers) {
                                            boolean isNumberBlocked = ZangiServices.getInstance().getBlockListService().getBlockedNumber(e164) != null;
                                            if (isNumberBlocked && getActivity() != null && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showAlert(getActivity(), R.string.could_not_add_blocked_num);
                                                    }
                                                });
                                            }
                                            else {
                                                // The new number keeps the text as typed and the
                                                // E.164 form as its full number. The selection
                                                // happens on the UI thread, while the contact
                                                // service is told about the registered number from
                                                // this thread.
                                                ZangiNumber number = new ZangiNumber();

                                                number.setNumber(notFinded);
                                                number.setZangi(true);
                                                number.setFullNumber(e164);
                                                if (getActivity() != null && getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Boolean result = toggleNumberSelection(wrapper, null, number);
                                                            setContactSelected(wrapper, result);
                                                        }
                                                    });
                                                }
                                                List<String> tmpE164Numbers = new ArrayList<String>();
                                                tmpE164Numbers.add(e164);
                                                getContactService().updateZangiNumbers(tmpE164Numbers);
                                            }
                                        }
                                        else {
                                            if (getActivity() != null && getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast(R.string.titel_not_zangi_number);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                                else {
                                    // A null or failed result is reported as a connection error.
                                    if (getActivity() != null && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(R.string.not_connected_system_error);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                    else {
                        showToast(R.string.invalid_number);
                    }
                }
                else if (zNumber.isZangi()) {
                    Boolean result = toggleNumberSelection(wrapper, null, zNumber);
                    setContactSelected(wrapper, result);
                }
            }
        }
    }

    /**
     * A contact deleted from the phone's contacts can no longer be picked: its numbers leave the
     * selection.
     */
    private void onContactDeleted(String extId) {
        // An explicit iterator is used because entries are removed during iteration; ext ids are
        // compared as strings because the event delivers the id as text.
        Iterator<Map.Entry<Integer, ZangiNumber>> entries = selectedNumbers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, ZangiNumber> entry = entries.next();
            if (extId.equals(String.valueOf(entry.getValue().getContactExtId()))) {
                groupMembersLayout.removeView(groupMembersLayout.findViewById(entry.getKey()));
                entries.remove();
            }
        }
        // The strip is hidden whenever nothing remains selected, however many numbers were
        // removed.
        if (selectedNumbers.isEmpty()) {
            hideGroupMembersScroll();
        }
        updateGroupToolbar();
    }

    /**
     * Shows ConversationFragment through the screen service with an empty bundle.
     */
    public void openFavoritesScreen() {
        getScreenService().showScreen(com.zalrebex.zangi.screens.sms.ConversationFragment.class, new Bundle());
    }

    public void setToolbarListener(ConversationToolbarListener listener) {
        this.toolbarListener = listener;
    }

    /**
     * Without a toolbar listener nothing is shown. For example 3 selected numbers give the
     * subtitle "3 / 50 " followed by the members text, under the new-chat title.
     */
    private void updateGroupToolbar() {
        if (toolbarListener != null) {
            String subtitle = String.format("%s / %s", selectedNumbers.size(), maxGroupMembers + " " + getResources().getString(R.string.members_lowercase_text));
            String title = getString(R.string.new_chat);

            toolbarListener.setToolbarTitle(title);
            toolbarListener.setToolbarSubtitle(ConversationToolBar.ToolbarMode.GROUP, subtitle);
        }
    }

    /**
     * True when the current user is no longer a member of the stored group. Any failure along the
     * way (wrong type, missing conversation or group) yields false, so confirm carries on adding
     * members.
     */
    private boolean isGroupChangeNeeded() {
        boolean isMember;
        try {
            isMember = getStorageService().getConversation(Long.valueOf(((SmsConversation) groupObject).getId()))
                    .getGroup().hasMember(getUsername());
        } catch (Exception ignored) {
            return false;
        }

        return !isMember;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        cancelPendingTask();
        
        EventBus.INSTANCE.removeObserver(this);
        getActivity().unregisterReceiver(avatarUpdateReceiver);
    }

    /**
     * Static, so it keeps no reference to the fragment. Parameters arrive in the order adapter,
     * list of contact ext ids, filter type. The background step broadcasts per-contact updates and
     * always returns true; the main-thread step re-applies the filter with an empty query.
     */
    private static class UpdateItemListTask extends AsyncTask {
        ContactsAdapter contactsAdapter;
        ContactFilterType contactFilterType;
        ArrayList<Long> updatedContactIds = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return updateItemsInBackground(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onItemsUpdated((Boolean) o);
        }

        protected Boolean updateItemsInBackground(Object... params) {
            contactsAdapter = (ContactsAdapter)params[0];
            // A cast failure is only logged, and the fields that were not assigned stay null.
            try {
                updatedContactIds = (ArrayList<Long>) params[1];
                contactFilterType = (ContactFilterType) params[2];
            }
    		catch (Exception ex) {
    			Logger.i(logTag, "UpdateItemListAsync cast exception = " + ex.getMessage());
    		}
            broadcastContactUpdates(updatedContactIds);
            return true;
        }

        protected void onItemsUpdated(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                contactsAdapter.setContactFilterType(contactFilterType);
                contactsAdapter.getFilter().filter("");
            }
        }
    }

    /**
     * Static, so it keeps no reference to the fragment. Parameters arrive in the order adapter,
     * profile number. The matching row positions are computed in the background and each one is
     * refreshed on the main thread.
     */
    private static class AvatarUpdateTask extends AsyncTask {
        ContactsAdapter contactsAdapter;
        String profileNumber;

        @Override
        protected Object doInBackground(Object[] params) {
            return findAvatarPositions(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            refreshAvatarItems((List<Integer>) o);
        }

        protected List<Integer> findAvatarPositions(Object... params) {
            this.contactsAdapter = (ContactsAdapter) params[0];
            this.profileNumber = (String) params[1];
            return contactsAdapter.findMatchingPositions(profileNumber);
        }

        protected void refreshAvatarItems(List<Integer> itemPositions) {
            super.onPostExecute(itemPositions);
            for (int pos : itemPositions) {
                contactsAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Runs on the executor thread of UpdateItemListTask while holding the contacts cache lock, so
     * the cache cannot change during the lookups. With an empty contacts map nothing is sent at
     * all; otherwise one update broadcast goes out per contact still found, carrying its picture
     * URI suffix, and then a single list-update broadcast.
     */
    private static void broadcastContactUpdates(ArrayList<Long> contactIds) {

		synchronized (ZangiServices.getInstance().getContactService().getContactsCache().getLock()) {
			if (Engine.getInstance().getContactService().getContactsCache().getContactsMap().isEmpty()) {
				return;
			}

			for (Long contactId : contactIds) {
				long id = contactId;
				// Ext ids no longer in the cache are skipped without a broadcast.
				ZangiContact contact = getContactService().getContactByExtId(Long.valueOf(id));
				if (contact != null) {
					String ppUri = contact.getPpUriSuffix();
					Intent intent = new Intent("com.x2one.flow.updateContactAfterNativeChange");
					intent.putExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER", ppUri);
					ZangiApplication.getContext().sendBroadcast(intent);
				}
			}
			Intent intent = new Intent("com.x2one.flow.updateContactList");
			ZangiApplication.getContext().sendBroadcast(intent);
		}
	}
}
