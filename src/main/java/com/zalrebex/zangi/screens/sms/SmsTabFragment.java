/*
 * Shows the user's conversations as a list, filters it by a search query and keeps it current from
 * event-bus events and broadcasts. The list is built by background tasks that read the static
 * currentSearch query and fill the ChatListAdapter, then switch the empty-state views and the
 * delete-history menu item. A single-row refresh goes through openConversation, which either
 * updates the row in place or, while a search is active, re-fetches it through loadConversation.
 * Long-clicks and adapter callbacks build up selectedJids, which drives selection mode, the
 * ExtendedBar buttons and the bulk mute, pin and delete actions. onCreateView creates the adapter,
 * receiver and listeners that onDestroyView cancels and unregisters, so each view registers them
 * once.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.ChatListAdapter;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.MainActivityListener;
import com.zalrebex.zangi.interfaces.SearchListener;
import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.common.GalleryItem;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.mute.Mute;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.BadgeManager;
import com.zalrebex.zangi.core.services.MuteService;
import com.zalrebex.zangi.core.signal.SignalState;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.cache.AvatarCache;
import com.zalrebex.zangi.screens.chatlist.SystemConversationItem;
import com.zalrebex.zangi.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangi.utils.AvatarImageLoader;
import com.zalrebex.zangi.utils.ChatMessageFormatter;
import com.zalrebex.zangi.utils.ConversationUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.x2one.flow.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SmsTabFragment extends BaseScreenFragment implements
        ChatListAdapter.AdapterListener, SearchListener, ExtendedBar.BarDelegate {

    /**
     * Also passed to setScreenName in the constructor, so log tag and screen name are the same
     * string.
     */
    private static final String TAG = SmsTabFragment.class.getCanonicalName();

    /**
     * The list-building tasks compare tabType with FORWARD_SCREEN and pass the result to
     * ChatMessageFormatter.searchChatsAndContacts as a flag.
     */
    public enum TabType {
        SMS_TAB, FORWARD_SCREEN, SCREEN_CHAT
    }

    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private LinearLayout emptyLayout;
    private MenuItem searchItem;
    private MenuItem deleteHistoryItem;
    private TextView noMessagesTitle;
    private TextView noMessageText;
    /**
     * Holds the latest ConversationListTask so that cancelLoadTask can cancel it before a new
     * search starts or when the view is destroyed.
     */
    private AsyncTask loadTask;
    /**
     * Last query typed into the SearchView; the delete actions reuse it to rebuild the list under
     * the same filter.
     */
    private String searchText = "";
    /**
     * Remembers the delete-history enabled state even while the menu item does not exist yet, so
     * onCreateOptionsMenu can apply it when the menu is inflated after the list has loaded.
     */
    private boolean actionsEnabled = false;
    /**
     * Running sum of vertical scroll deltas since the view was created; openConversation reads it
     * to decide whether to jump back to the top.
     */
    private float scrollOffset = 0;
    private ItemLongClickListener longClickListener;
    public interface ItemLongClickListener {
        void onItemLongClicked(ExtendedBar actionBar);
    }
    /**
     * The flag is stored before the null check, so a state computed before the menu exists is not
     * lost.
     */
    private void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
        actionsEnabled = enabled;

        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Jids in the order they were selected; a non-empty list means selection mode. getSelectedJids
     * hands out this same list object.
     */
    private List<String> selectedJids = new ArrayList<String>();
    /**
     * Created anew in toggleSelection and extended in onConversationLongClick, so toggleSelection
     * has to run first. LinkedHashMap keeps the order in which the button ids were put.
     */
    private LinkedHashMap menuButtons;
    /**
     * Set by onItemClicked and consumed by the next onPrepareOptionsMenu.
     */
    private Boolean skipPrepareMenu = false;

    public void setItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public SmsTabFragment() {
        setScreenName(TAG);
        setScreenTab(ScreenTab.TAB_SMS_T);
    }

    /**
     * The menu is cleared before inflating so that items already placed by the activity or another
     * fragment are not shown next to this tab's items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (menu == null || getActivity() == null) return;
        menu.clear();
        inflater.inflate(R.menu.tab_sms_menu, menu);
        // Applies the enabled state that the list tasks may already have recorded in
        // actionsEnabled.
        deleteHistoryItem = menu.findItem(R.id.delete_history_list).setEnabled(actionsEnabled);
        searchItem = menu.findItem(R.id.searchSms);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Skipped once after an item click opens a conversation
        if (skipPrepareMenu) {
            // Reset at once, so only the single pass after the click is skipped.
            skipPrepareMenu = false;
            super.onPrepareOptionsMenu(menu);
            return;
        }
        super.onPrepareOptionsMenu(menu);
        if (menu == null || getActivity() == null) return;
        deleteHistoryItem.setVisible(true);
        searchItem.setVisible(true);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Without an explicit maximum the SearchView keeps its default width; MAX_VALUE lets it
        // span the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout editFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // Zeroes the left and right margins on the edit frame's own layout params object and hands
        // that same object to the text field, removing the side insets around the typed text.
        if (editFrame != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
            lp.setMargins(0, lp.topMargin, 0, lp.bottomMargin);
            searchAutoComplete.setLayoutParams(lp);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoComplete.setHint(R.string.search);
        // While the query field has focus the home screen's floating button is hidden; it comes
        // back when focus leaves.
        searchView.setOnQueryTextFocusChangeListener((View v, boolean hasFocus) -> onSearchFocusChanged(v, hasFocus));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Every keystroke restarts the list search; returning false leaves the change to
                // SearchView's default handling.
                searchText = query;
                searchConversations(searchText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; the list was
                // already filtered as the text changed.
                return false;
            }
        });
        // Binds the SearchView to the searchable configuration of the hosting activity's component
        // when the search service is available.
        if(null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
    }

    /**
     * Static because it only talks to the HomeActivity singleton; it does nothing when that
     * instance is null.
     */
    private static void onSearchFocusChanged(View v, boolean hasFocus) {
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().hideShowFABButton(!hasFocus);
        }
    }

    /**
     * Reads every conversation on the executor thread, then refreshes each one's row on the main
     * thread through openConversation.
     */
    private static class ConversationsLoaderTask extends AsyncTask<Void, Void, List<SmsConversation>> {
        private SmsTabFragment fragment;
        private boolean refreshAll;

        private ConversationsLoaderTask(SmsTabFragment fragment, boolean refreshAll) {
            this.fragment = fragment;
            this.refreshAll = refreshAll;
        }

        @Override
        protected List<SmsConversation> doInBackground(Void... params) {
            return loadAllConversations(params);
        }

        /**
         * Runs on the executor thread passed to executeOnExecutor, so the conversation service is
         * queried off the main thread.
         */
        protected List<SmsConversation> loadAllConversations(Void... params) {
            return BaseScreenFragment.getConversationService().getAllConversations();
        }

        @Override
        protected void onPostExecute(List<SmsConversation> resultList) {
            updateAfterLoad(resultList);
        }

        /**
         * Runs on the main thread. A null adapter means the view is gone and an empty result
         * changes nothing; otherwise each conversation goes through openConversation, which
         * updates or re-fetches its row depending on the active search, and then through
         * ConversationUtils.prepareConversation.
         */
        protected void updateAfterLoad(List<SmsConversation> resultList) {
            super.onPostExecute(resultList);
            if (fragment.adapter != null) {
                if (resultList.size() > 0) {
                    for (SmsConversation conversation : resultList) {
                        fragment.openConversation(conversation.getConversationJid(), false);
                        ConversationUtils.prepareConversation(conversation);
                    }
                }
            }
        }
    }

    /**
     * Handled items still fall through to the superclass, so its handling also runs for settings
     * and delete-history.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_button:
                openSettings();
                break;
            case R.id.delete_history_list:
                showDeleteAllDialog();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private RelativeLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean flagBO = AppConstants.flagBO;
        // Without this call onCreateOptionsMenu and onPrepareOptionsMenu would not run for this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.screen_sms, container, false);

        emptyLayout = (LinearLayout)rootView.findViewById(R.id.no_messages_layout);
        noMessagesTitle = (TextView)rootView.findViewById(R.id.no_messages_title_text);
        noMessageText = (TextView) rootView.findViewById(R.id.no_message_text);

        rootLayout = (RelativeLayout) rootView.findViewById(R.id.screenTabSmsRootLayout);
        // Tapping the empty background dismisses the keyboard that belongs to the search field.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchItem != null) {
                    hideKeyboard(searchItem.getActionView());
                }
            }
        });

        conversations = new ArrayList<Object>();

        // The field outlives the view, so the listener is built only on the first onCreateView and
        // then reused by later adapters.
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Ignore clicks within one second of the previous one
                    if (SystemClock.elapsedRealtime() - AppConstants.lastClickTime < 1000) return;
                    // The timestamp moves only when a click is accepted. Clicks at 0, 600 and 1200
                    // ms: 600 is dropped (600 < 1000), 1200 passes (1200 − 0 = 1200). The value
                    // lives in AppConstants, so it is shared with other code that reads it.
                    AppConstants.lastClickTime = SystemClock.elapsedRealtime();
                    // Android's TimingLogger writes its splits in dumpToLog only when verbose
                    // logging is enabled for its tag.
                    TimingLogger timingLogger = new TimingLogger("asd",  "pf -> OnClickListener");
                    timingLogger.addSplit("A");

                    if (searchItem != null) {
                        hideKeyboard(searchItem.getActionView());
                    }
                    timingLogger.addSplit("B");

                    // The row's displayed name becomes the conversation's extraData in
                    // onItemClicked; an empty string is used if the row has no such view.
                    TextView displayNameView = view.findViewById(R.id.display_name);
                    CharSequence displayNameText = displayNameView != null ? displayNameView.getText() : "";
                    onItemClicked(position, displayNameText);
                    timingLogger.addSplit("C");
                    // The search is collapsed after opening an item, so returning to the tab shows
                    // the full list.
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }
                    timingLogger.dumpToLog();
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    // A long-click here opens the single-conversation delete dialog, which acts
                    // only on CHAT_CONTACTS items.
                    showDeleteConversationDialog(position);
                }
            };
        }


        adapter = new ChatListAdapter(this, itemClickListener);
        adapter.setAdapterListener(this);
        adapter.screen = this;

        // activityListener stays null when the activity does not implement MainActivityListener;
        // toggleSelection calls it without a check.
        if (getActivity() instanceof MainActivityListener) {
            activityListener = (MainActivityListener) getActivity();
        }
        // A new RecyclerView starts at the top, so the sum starts again at zero.
        scrollOffset = 0;
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tab_sms_recycler_view);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Downward scrolling adds and upward scrolling subtracts: 300 px down then 100 px
                // up leaves 200.
                scrollOffset+=dy;
            }
        });
        // Tells RecyclerView that adapter changes do not alter the view's own size, so it can skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(adapter);
        // ConversationManager refreshes this list when names or messages change.
        ConversationManager.INSTANCE.setChatListRef(new java.lang.ref.WeakReference<>(this));

        // Builds the first list with whatever query the fragment held before the view was
        // recreated.
        searchConversations(searchText);
        // The receiver must exist before registerEventListeners passes it to registerReceiver.
        createUpdateReceiver();
        registerEventListeners();

        // Registered so that onDestroyView can remove the same listener instance.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        return rootView;
    }

    private static void onBackStackChanged() {
        // Nothing to do on back stack changes.
    }

    /**
     * Undoes what onCreateView set up: the pending list task, the broadcast receiver, the
     * event-bus handlers and the back-stack listener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelLoadTask();
        unregisterListeners();
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    ItemClickListener itemClickListener;
    private MainActivityListener activityListener;
    /**
     * Kept in a final field so the instance added in onCreateView is exactly the one removed in
     * onDestroyView.
     */
    private final android.support.v4.app.FragmentManager.OnBackStackChangedListener backStackListener = () -> onBackStackChanged();

    /**
     * Switches the empty area into its no-results form: title replaced, subtitle hidden. The
     * colour is set only while a Context is attached.
     */
    private void showNoResults() {
        noMessageText.setVisibility(View.INVISIBLE);
        emptyLayout.setVisibility(View.VISIBLE);
        noMessagesTitle.setText(R.string.no_found_results);
        if(getContext() != null) {
            noMessagesTitle.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
        }
    }

    /**
     * Restores the default title and subtitle but leaves the layout INVISIBLE, so it still takes
     * up its space; the list tasks call it when there are results.
     */
    private void showNoMessages() {
        noMessagesTitle.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.INVISIBLE);
        noMessagesTitle.setTextColor(getResources().getColor(R.color.color_black));
    }

    /**
     * Builds the visible list in one of two modes chosen by ConversationListItem's async flag.
     * Synchronous: the constructor builds and applies the list on the calling thread,
     * doInBackground returns null and onPostExecute stops at once. Asynchronous: doInBackground
     * builds the list and onPostExecute applies it. Both read the static currentSearch, which
     * searchConversations sets just before construction.
     */
    private static class ConversationListTask extends AsyncTask<Void, Void, List<Object>> {
        private SmsTabFragment fragment;

        private ConversationListTask(SmsTabFragment fragment, String searchText) {
            this.fragment = fragment;
            // Without asynchronous loading the list is built right here on the calling thread
            if (!ConversationListItem.Companion.isAsyncLoading()) {
                List<Object> conversations =
                        ChatMessageFormatter.searchChatsAndContacts(currentSearch, fragment.isGroupChat, fragment.tabType == TabType.FORWARD_SCREEN);
                // An empty result shows the no-results state; a non-empty one restores the default
                // state, but only while the fragment is attached.
                if (conversations.size() == 0) {
                    fragment.showNoResults();
                } else if (fragment.isAdded()) {
                    fragment.showNoMessages();
                }
                fragment.adapter.setItems(conversations, currentSearch);
                // Only the unfiltered list decides the delete-history item and the empty layout;
                // during a search they stay as showNoResults and showNoMessages left them.
                if (currentSearch == null || currentSearch.isEmpty()) {
                    fragment.setMenuItemEnabled(fragment.deleteHistoryItem, conversations.size() != 0);
                    // A list holding just one SystemConversationItem counts as empty: the empty
                    // layout is shown with the group or normal title, chosen by isGroupChat.
                    if (conversations.size() == 0 || (conversations.size() == 1 && (conversations.get(0) instanceof SystemConversationItem))) {
                        if (fragment.isGroupChat) {
                            fragment.noMessagesTitle.setText(R.string.no_group_messages_title);
                        } else {
                            fragment.noMessagesTitle.setText(R.string.no_messages_title);
                        }
                        fragment.emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.emptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected List<Object> doInBackground(Void... params) {
            return loadConversationList(params);
        }


        /**
         * Returns null in synchronous mode, which updateConversationList takes as "the constructor
         * already applied the list".
         */
        protected List<Object> loadConversationList(Void... params) {
            if (ConversationListItem.Companion.isAsyncLoading()) {
                return ChatMessageFormatter.searchChatsAndContacts(currentSearch, fragment.isGroupChat, fragment.tabType == TabType.FORWARD_SCREEN);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            updateConversationList(result);
        }

        protected void updateConversationList(List<Object> result) {
            super.onPostExecute(result);
            if (result == null) return;
            if (fragment.adapter != null) {
                // With an empty query the list is built once more here on the main thread and
                // replaces the background result.
                if (currentSearch.length() == 0) {
                    result = ChatMessageFormatter.searchChatsAndContacts(currentSearch, fragment.isGroupChat, fragment.tabType == TabType.FORWARD_SCREEN);
                }
                if(result == null) {
                    return;
                }
                if (result.size() == 0) {
                    fragment.showNoResults();
                } else if (fragment.isAdded()) {
                    fragment.showNoMessages();
                }
                fragment.adapter.setItems(result, currentSearch);
                if (currentSearch == null || currentSearch.isEmpty()) {
                    fragment.setMenuItemEnabled(fragment.deleteHistoryItem, result.size() != 0);
                    if (result.size() == 0
                            || (result.size() == 1
                            && (result.get(0) instanceof SystemConversationItem))) {
                        if (fragment.isGroupChat) {
                            fragment.noMessagesTitle.setText(R.string.no_group_messages_title);
                        } else {
                            fragment.noMessagesTitle.setText(R.string.no_messages_title);
                        }
                        fragment.emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        fragment.emptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Adds delete and more buttons after the mute and pin entries that toggleSelection put, builds
     * a new ExtendedBar showing the selection count, and hands it to the registered long-click
     * listener.
     */
    @Override
    public void onConversationLongClick(ConversationListItem item) {
        menuButtons.put(ConversationButton.DELETE_MESSAGE_BUTTON.id, R.drawable.ic_drowbale_delete_button_tab_sms_screen);
        menuButtons.put(ConversationButton.MENU_MESSAGE_BUTTON.id, R.drawable.ic_more);
        actionBar = new ExtendedBar(getContext(), menuButtons);
        actionBar.getCountOfSelectionTextView().setText(String.valueOf(selectedJids.size()));
        actionBar.setDelegate(this);
        if (longClickListener != null) longClickListener.onItemLongClicked(actionBar);
    }

    /**
     * Returns true when the jid became selected. The first selection calls setVisibilityMenu on
     * the activity listener; when the last one is removed, setVisibilityToolbar is called instead,
     * otherwise the bar's count text is updated. menuButtons is rebuilt from scratch on every
     * call.
     */
    @Override
    public boolean toggleSelection(String jid) {
        boolean isSelected = false;
        menuButtons = new LinkedHashMap<>();
        if (selectedJids.contains(jid)) {
            menuButtons.put(ConversationButton.UNMUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_mute);
            selectedJids.remove(jid);
        }  else {
            isSelected = true;
            selectedJids.add(jid);
            if (selectedJids.size() == 1) {
                activityListener.setVisibilityMenu();
            }
        }

        if (isSelectionMode()) {
            if (actionBar != null && actionBar.getCountOfSelectionTextView() != null) {
                actionBar.getCountOfSelectionTextView().setText(String.valueOf(selectedJids.size()));
            }
        } else {
            activityListener.setVisibilityToolbar();
        }

        // Exactly one selected conversation that is the user's own chat hides both mute buttons;
        // any other selection shows them.
        boolean isFireChat = selectedJids.size() == 1 && getSelectedConversations().get(0).isSelfConversation();
        if (isFireChat) {
            if (actionBar != null) {
                actionBar.isShowInfoOrCopyOrReplyButton(false, ConversationButton.MUTE_MESSAGE_BUTTON.id);
                actionBar.isShowInfoOrCopyOrReplyButton(false, ConversationButton.UNMUTE_MESSAGE_BUTTON.id);
            }
        } else {
            // If any selected chat is muted, key 2 (MUTE_MESSAGE_BUTTON) is paired with the unmute
            // icon, otherwise key 1 with the mute icon; buttonsClick sends both keys to the mute
            // options. Putting a key already present from the deselect branch keeps its first
            // position in the map.
            if (isAnyMuted()) {
                menuButtons.put(ConversationButton.MUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_unmute);
            } else {
                menuButtons.put(ConversationButton.UNMUTE_MESSAGE_BUTTON.id, R.drawable.ic_action_mute);
            }
            if (actionBar != null) {
                actionBar.isShowInfoOrCopyOrReplyButton(true, ConversationButton.MUTE_MESSAGE_BUTTON.id);
                actionBar.isShowInfoOrCopyOrReplyButton(true, ConversationButton.UNMUTE_MESSAGE_BUTTON.id);
            }
        }

        // Any pinned selection puts key 4 with the unpin icon, and buttonsClick case 4 unpins;
        // with none pinned, key 3 with the pin icon, and case 3 pins.
        if (isAnyPinned()) {
            menuButtons.put(ConversationButton.PIN_MESSAGE_BUTTON.id, R.drawable.ic_action_unpin);
        } else {
            menuButtons.put(ConversationButton.UNPIN_MESSAGE_BUTTON.id, R.drawable.ic_action_pin);
        }
        return isSelected;
    }

    /**
     * A null mute state counts as not muted; one muted jid is enough for true.
     */
    private boolean isAnyMuted() {
        MuteService muteService = NotificationEngine.getInstance().getMuteService();
        for (int i = 0; i < selectedJids.size(); i++) {
            Mute.MuteType state = muteService.getMuteState(selectedJids.get(i));
            if (state != null && !state.equals(Mute.MuteType.NOT_MUTED)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAnyPinned() {
        List<SmsConversation> conversations = getSelectedConversations();
        for (int i = 0; i < conversations.size(); i++) {
            if (conversations.get(i).isPinned()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each selected jid, in selection order, takes the first SmsConversation in the adapter
     * with that jid. Jids no longer in the list are skipped, so the result can be shorter than
     * selectedJids.
     */
    private List<SmsConversation> getSelectedConversations() {
        List<SmsConversation> conversations = new ArrayList<>();
            for (int i = 0; i < selectedJids.size(); i++) {
                String selectedJid = selectedJids.get(i);
                for (Object o : getItems()) {
                if (o instanceof SmsConversation) {
                  SmsConversation smsConversation = (SmsConversation)o;
                    if (smsConversation.getConversationJid().equals(selectedJid)) {
                        conversations.add(smsConversation);
                        break;
                    }
                }
            }
        }
        return conversations;
    }


    /**
     * Does nothing while nothing is selected or the adapter is missing; otherwise redraws the
     * rows, restores the normal toolbar and empties the selection.
     */
    public void clearSelection() {
        if (selectedJids.size() > 0 && adapter != null) {
            adapter.notifyDataSetChanged();
            if (activityListener != null) activityListener.setVisibilityToolbar();
            selectedJids.clear();
        }
    }

    /**
     * The ids are the buttonType values that buttonsClick switches on; buttonsClick also takes 0
     * to clear the selection.
     */
    public enum ConversationButton {
        UNMUTE_MESSAGE_BUTTON(1), MUTE_MESSAGE_BUTTON(2), UNPIN_MESSAGE_BUTTON(3), PIN_MESSAGE_BUTTON(4),
        DELETE_MESSAGE_BUTTON(5), MENU_MESSAGE_BUTTON(6);

        public final int id;
        ConversationButton(int id) {
            this.id = id;
        }
    }

    private ExtendedBar actionBar;
    /**
     * On either broadcast, recomputes extraData for every SmsConversation in the list from
     * adapter.getItems on the executor thread, then posts adapter.refreshItems to the main
     * handler, since adapter changes belong on the main thread.
     */
    private void createUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "contct change recent update");
                if (adapter != null) {
                    final List conversation = adapter.getItems();
                    ZangiApplication.getMainExecutor().submit((Runnable) () -> updateConversations(conversation));
                }

            }

            private void updateConversations(List conversations) {
                for (Object o : conversations) {
                    if (!(o instanceof SmsConversation)) continue;
                    SmsConversation c = (SmsConversation) o;
                    c.extraData = ConversationUtils.getExtraData(getContext(), c);
                }
                ZangiApplication.getMainHandler().post(() -> refreshAdapter());
            }

            private void refreshAdapter() {
                adapter.refreshItems();
            }
        };
    }

    /**
     * Reached from openConversation with a null or empty jid; loadConversation returns at once for
     * null, so a null jid only gets logged, while an empty one is still looked up.
     */
    private void onConversationUpdate(String msgJID) {
        loadConversation(msgJID, false);
        Logger.d(TAG, "!!!!!Receive " + msgJID);
    }

    /**
     * Each bus event goes to its own handler; CONVERSATION_BADGES_CHANGED and CONVERSATION_CHANGED
     * share onBadgesChanged, which expects an Intent as data. Both broadcast actions go to
     * updateReceiver, and unregisterListeners removes all of these.
     */
    private void registerEventListeners() {
        EventCenter.EventBus.register(this, EventCenter.EventName.UPDATE_ALL_CONVERSATIONS, event -> onUpdateAll(event));
        EventCenter.EventBus.register(this, EventCenter.EventName.GROUP_CHANGED, event -> onGroupChanged(event));
        EventCenter.EventBus.register(this, EventCenter.EventName.CONVERSATION_DELETED, event -> onConversationDeleted(event));
        EventCenter.EventBus.registerAll(this, event -> onBadgesChanged(event),
                new EventCenter.EventName[]{EventCenter.EventName.CONVERSATION_BADGES_CHANGED,
                EventCenter.EventName.CONVERSATION_CHANGED}
        );
        EventCenter.EventBus.register(this, EventCenter.EventName.GROUP_AVATAR_CHANGED, event -> onGroupAvatarChanged(event));
        EventCenter.EventBus.register(this, EventCenter.EventName.MUTE_CHANGED, event -> onMuteChanged(event));
        EventCenter.EventBus.register(this, EventCenter.EventName.PROFILE_CHANGED, event -> onProfileChanged(event));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.x2one.flow.updateImageCache");
        intentFilter.addAction("com.x2one.flow.updateContactList");

        getActivity().registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * The handlers return kotlin.Unit because the bus takes Kotlin function types. This one
     * reloads every conversation and hides the empty layout right away.
     */
    private kotlin.Unit onUpdateAll(Object data) {
        loadConversations(true);
        emptyLayout.setVisibility(View.GONE);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Data is the changed SmsConversation; its cached avatar is dropped before the row is
     * refreshed, so the row does not redraw the old picture.
     */
    private kotlin.Unit onGroupChanged(Object data) {
        String jid = ((SmsConversation) data).getConversationJid();
        new Intent().putExtra("com.x2one.flow.c_jid", jid);
        AvatarImageLoader.instance.clearAvatar(jid);
        openConversation(jid, false);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Data is the deleted jid as a String; the row is removed and the empty view updated.
     */
    private kotlin.Unit onConversationDeleted(Object data) {
        String jid = (String) data;
        adapter.removeConversation(jid);
        updateEmptyView();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * The intent carries the jid and whether the row should change position; the flag defaults to
     * false.
     */
    private kotlin.Unit onBadgesChanged(Object data) {
        Intent intent = (Intent) data;
        openConversation(intent.getStringExtra("com.x2one.flow.c_jid"),
                intent.getBooleanExtra("com.x2one.flow.c_update_position", false));
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Clears avatar cache entries under both the room id and the jid; String.valueOf turns a
     * missing room id into the text "null".
     */
    private kotlin.Unit onGroupAvatarChanged(Object data) {
        Intent intent = (Intent) data;
        String jid = intent.getStringExtra("com.x2one.flow.c_jid");
        AvatarCache.getInstance().remove(String.valueOf(intent.getStringExtra("com.x2one.flow.GROUP_CHAT_ROOMID")));
        AvatarCache.getInstance().remove(intent.getStringExtra("com.x2one.flow.c_jid"));
        AvatarImageLoader.instance.clearAvatar(jid);
        openConversation(jid, false);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Looks the conversation up by id, with 0 when the extra is missing; if nothing is found and
     * the first adapter item is a conversation, that item is refreshed instead. The chosen jid is
     * also written into the event's intent.
     */
    private kotlin.Unit onMuteChanged(Object data) {
        Intent intent = (Intent) data;
        SmsConversation conversation = getConversationService().getConversationById(intent.getLongExtra("com.x2one.flow.MUTE_CHANGED_CONVID", 0));
        if (conversation == null && adapter.getItem(0) instanceof SmsConversation) {
            conversation = (SmsConversation) adapter.getItem(0);
        }
        if (conversation != null) {
            intent.putExtra("com.x2one.flow.c_jid", conversation.getConversationJid());
            openConversation(conversation.getConversationJid(), false);
        }
        return kotlin.Unit.INSTANCE;
    }

    /**
     * The avatar lookup runs on the executor, not on the thread that delivered the event.
     */
    private kotlin.Unit onProfileChanged(Object data) {
        String jid = ((Intent) data).getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER");
        Logger.d(TAG, "PROFILE_CHANGED -> " + jid);
        ZangiApplication.getMainExecutor().submit((Runnable) () -> refreshAvatar(jid));
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Clears extraData of the first conversation with this jid and posts a single-row refresh to
     * the main handler; the index is copied into a final local for the lambda.
     */
    private void refreshAvatar(String jid) {
        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (!(adapter.getItems().get(i) instanceof SmsConversation)) continue;
            SmsConversation conversation = (SmsConversation) adapter.getItems().get(i);
            if (conversation.getConversationJid().equals(jid)) {
                conversation.extraData = null;
                final int position = i;
                ZangiApplication.getMainHandler().post(() -> adapter.notifyItemChanged(position));
                break;
            }
        }
    }

    BroadcastReceiver updateReceiver;

    /**
     * A null or empty jid goes to onConversationUpdate. With no search the row is updated in place
     * and the list scrolls to the top if it was scrolled less than one searched-item height: with
     * a 72 px height, an offset of 40 jumps to row 0, 200 stays. During a search the conversation
     * is re-fetched so it is only shown if it belongs.
     */
    private void openConversation(final String jid, Boolean updatePosition) {
        if (jid == null || jid.isEmpty()) {
            onConversationUpdate(jid);
        } else {
            if (currentSearch == null || currentSearch.equals("")) {
                adapter.updateConversation(jid, updatePosition);
                updateEmptyView();
                if (scrollOffset<getActivity().getResources().getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                    recyclerView.scrollToPosition(0);
                }
            } else {
                loadConversation(jid, false);
            }
        }
    }

    /**
     * Counts every adapter item, not only conversations.
     */
    void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void unregisterListeners() {
        getActivity().unregisterReceiver(updateReceiver);
        EventCenter.EventBus.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * While SignalState reports active, the method returns before the screen-state notice and the
     * refresh timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (SignalState.isActive()){
            return;
        }

        getScreenStateService().onScreenResumed();
        startRefreshTimer();

    }

    /**
     * A failure in initConversationViews is printed and does not stop the timer from being
     * scheduled.
     */
    private void startRefreshTimer() {

        try {
            ConversationManager.INSTANCE.initConversationViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Runs on the timer thread; only the adapter call is posted to the main handler.
                LiveDuration.checkLiveDurationTimes();
                ZangiMainApplication.getMainHandler().post(() -> refreshAdapter());
            }

            private void refreshAdapter() {
                adapter.refreshLiveItems();
            }
        };
        // A one-shot run 1000 ms later, not a repeating schedule. Each resume creates a new Timer,
        // whose thread ends with that run.
        timer.schedule(timerTask, 1000);
    }

    /**
     * Collapses an open search so the tab resumes with the full list, then reports the pause to
     * the screen-state service.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isSearchExpanded()) {
            collapseSearch();
        }

        getScreenStateService().onScreenPaused();
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /** A message changed: its chat's row is read again. */
    public void onMessageUpdated(ZangiMessage message) {
        if (message != null) {
            loadConversation(message.getChat(), false);
        }
    }

    /**
     * Clears the adapter's own selection state; clearSelection handles this fragment's jid list.
     */
    public void refreshAdapterSelection() {
        if (adapter != null) {
            adapter.resetSelection();
        }
    }

    /**
     * Static, so every instance and the static nested tasks read the same query;
     * searchConversations is where it is set.
     */
    static String currentSearch = "";
    /**
     * Switches the list to group chats only and picks the group titles and the group delete-all.
     */
    private boolean isGroupChat = false;

    private SmsTabFragment.TabType tabType = SmsTabFragment.TabType.SMS_TAB;
    private Object pendingItem = null;
    private long groupRoomId = 0L;
    /**
     * Re-reads one conversation by jid on the executor thread. With no search a found conversation
     * is refreshed through openConversation; during a search it is updated only if already shown;
     * a missing one has its row removed. Then the delete-history item and the empty layout follow
     * the adapter's conversation count.
     */
    private static class ConversationsSearchTask extends AsyncTask<String, Void, List<SmsConversation>> {
        private SmsTabFragment fragment;
        private String jid;
        private boolean updatePosition;

        private ConversationsSearchTask(SmsTabFragment fragment, String jid, boolean updatePosition) {
            this.fragment = fragment;
            this.jid = jid;
            this.updatePosition = updatePosition;
        }

        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            return findConversation(params);
        }

        protected List<SmsConversation> findConversation(String... params) {
            List<SmsConversation> conversations = new ArrayList<SmsConversation>();
            // The list holds at most one conversation; it stays empty when the result of
            // prepareConversation is null.
            SmsConversation conversation = ConversationUtils.prepareConversation(BaseScreenFragment.getConversationService().getConversation(params[0]));
            if (conversation != null) {
                conversations.add(conversation);
            }
            return conversations;
        }

        @Override
        protected void onPostExecute(List<SmsConversation> resultList) {
            updateSearchResult(resultList);
        }

        protected void updateSearchResult(List<SmsConversation> resultList) {
            super.onPostExecute(resultList);
            if (fragment.adapter != null) {
                if (resultList.size() > 0) {
                    for (SmsConversation conversation : resultList) {
                        if (currentSearch == null || currentSearch.isEmpty()) {
                            fragment.openConversation(conversation.getConversationJid(), false);
                        } else if (fragment.adapter.indexOfConversation(conversation.getConversationJid()) >= 0) {
                            // During a search only a conversation that is shown is refreshed.
                            fragment.adapter.updateConversation(conversation.getConversationJid(), false);
                        }
                    }
                } else {
                    fragment.adapter.removeConversation(jid);
                }
                fragment.setMenuItemEnabled(fragment.deleteHistoryItem, fragment.adapter.getConversationCount() != 0);
                // The empty layout appears only when the jid was not found and no conversations
                // remain.
                if (resultList.size() == 0 && fragment.adapter.getConversationCount() == 0) {
                    if (fragment.isGroupChat) {
                        fragment.noMessagesTitle.setText(R.string.no_group_messages_title);
                    } else {
                        fragment.noMessagesTitle.setText(R.string.no_messages_title);
                    }
                    fragment.emptyLayout.setVisibility(View.VISIBLE);
                } else {

                    fragment.emptyLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The previous task is cancelled before the static query changes. In synchronous mode the list
     * is already rebuilt inside the constructor, before executeOnExecutor is called.
     */
    public void searchConversations(String searchText) {
        cancelLoadTask();
        currentSearch = searchText;
        loadTask = new ConversationListTask(this, searchText).executeOnExecutor(ZangiApplication.getMainExecutor());
    }

    public void loadConversation(String jid, boolean updatePosition) {

        if (jid == null)
            return;
        new ConversationsSearchTask(this, jid, updatePosition).executeOnExecutor(ZangiApplication.getMainExecutor(),
                jid);
    }

    public List<Object> getItems() {
        return adapter.getItems();
    }

    List<Object> conversations;

    /**
     * Rows are refreshed one by one in ConversationsLoaderTask instead of replacing the adapter's
     * list.
     */
    public void loadConversations(boolean refreshAll) {
        new ConversationsLoaderTask(this, refreshAll).executeOnExecutor(ZangiApplication.getMainExecutor());
    }

    /**
     * cancel(false) does not interrupt a running doInBackground, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so the stale list is not applied.
     */
    private void cancelLoadTask() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(false);
            }
        }
    }

    /**
     * On confirmation deletes group or all conversations depending on isGroupChat, updates badges
     * with a null jid, rebuilds the list under the current query and resets the home toolbar.
     */
    public void showDeleteAllDialog() {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.delete_all_conversations);
        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (isGroupChat) {
                            BaseScreenFragment.getConversationService().deleteAllGroupConversations();
                        } else {
                            BaseScreenFragment.getConversationService().deleteAllConversations();
                        }
                        BadgeManager.INSTANCE.updateCount(null);
                        searchConversations(searchText);

                        if (HomeActivity.getInstance() != null) {
                            HomeActivity.getInstance().setVisibilityToolbar();
                        }
                        logAction("ScreenTAbSms all");
                    }

                });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
        AlertDialog alert = builder.create();
        alert.show();
        alert.getWindow().setLayout(AppConstants.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public void openSettings() {
        getScreenManager().show(ChatSettingsFragment.class);
    }

    /**
     * False until the options menu has been created.
     */
    public boolean isSearchExpanded() {
        return searchItem != null && android.support.v4.view.MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * The result only says whether the menu item exists, not whether the search was expanded.
     */
    public boolean collapseSearch() {
        if (searchItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(searchItem);
            return true;
        }

        return false;
    }

    /**
     * Every adapter item is cast to GalleryItem, so items must implement it. Chats open with the
     * clicked row's name as extraData; contacts open their info; a found message opens its chat at
     * that message, with the unread count reset and the chat marked resolved. A message whose chat
     * is not found does nothing.
     */
    private void onItemClicked(int index, CharSequence extraData) {
        skipPrepareMenu = true;
        TimingLogger timingLogger = new TimingLogger("asd",  "pf -> onItemClickFunctional");

        GalleryItem item = (GalleryItem)adapter.getItem(index);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                SmsConversation conversation = (SmsConversation) item;
                conversation.extraData = extraData.toString();
                Logger.info(TAG, "CHAT_CONTACTS");
                if(ConversationManager.INSTANCE.getCurrentConversation() != null) {
                    ConversationManager.INSTANCE.setSelectedConversation(null);
                }
                ConversationManager.INSTANCE.openConversation(conversation, getActivity(), R.id.drawer_layout, null, false);
                break;
            case ZANGI_CONTACT:
                showContactInfo((ZangiContact) item);
                break;
            case ZANGI_MESSAGE:
                ZangiMessage msg = (ZangiMessage) item;
                conversation = getConversationService().getConversation(msg.getChat());
                if (conversation != null) {
                    if (conversation.getUnreadCount() > 0) {
                        conversation.setUnreadCount(0);
                    }
                    conversation.setResolved(true);
                    ConversationManager.INSTANCE.openConversation(conversation, getActivity(), R.id.drawer_layout, msg.getId(), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on CHAT_CONTACTS items. Title priority: group title (or "Group"), else the
     * contact's name, else the contact's display number, else the conversation's own display
     * number. The contact is looked up by the number formatted with the country code.
     */
    private void showDeleteConversationDialog(int index) {
        final GalleryItem item = (GalleryItem)adapter.getItem(index);

        switch(item.getType()) {
            case CHAT_CONTACTS: {
                final SmsConversation conversation = (SmsConversation) item;
                String title = null;
                if (conversation.hasGroupInfo()) {
                    GroupChatInfo groupChatInfo = conversation.getGroupInfo();
                    title = (groupChatInfo != null) ? groupChatInfo.getTitle() : "Group";
                } else {
                    String displayNumber = PhoneNumberUtils.formatNumber(conversation.getDisplayNumber(), PhoneNumberUtils.getCountryCode(), false);
                    final ZangiContact zangiContact = getContactService().getContactByNumber(displayNumber);
                    title = conversation.getDisplayNumber();
                    if (zangiContact != null && zangiContact.getName() != null) {
                        title = zangiContact.getName();
                    } else if (zangiContact != null) {
                        title = zangiContact.getDisplayNumber();
                    }
                }

                AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
                builder.setTitle(title);
                builder.setMessage(R.string.delete_conversation);
                builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                BaseScreenFragment.getConversationService().deleteConversation(conversation);
                                BadgeManager.INSTANCE.updateCount(conversation.getConversationJid());
                                if (isSearchExpanded()) {
                                    collapseSearch();
                                }
                            }

                        });
                builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
                AlertDialog alert = builder.create();
                alert.show();
                alert.getWindow().setLayout(AppConstants.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            break;
        }
    }

    /**
     * Cases 1 and 2 pass the selected conversations to the mute options and clear the selection
     * right after. Cases 3 and 4 show the toast before the pin change, because showPinToast reads
     * the current pinned state. Case 5 asks for confirmation; case 6 opens the overflow popup
     * anchored at the more button.
     */
    @Override
    public void buttonsClick(int buttonType) {
        switch (buttonType) {
            case 0:
                clearSelection();
                break;
            case 1:
                List<SmsConversation> conversations = getSelectedConversations();
                if (conversations.size() != 0) {
                    handleSelectedConversations(conversations);
                }
                clearSelection();
                break;
            case 2:
                conversations = getSelectedConversations();
                if (conversations.size() != 0) {
                    handleSelectedConversations(conversations);
                }
                clearSelection();
                break;
            case 3:
                showPinToast();
                SmsTabFragment.this.setConversationsPinned(getSelectedConversations(), true);
                clearSelection();
                break;
            case 4:
                showPinToast();
                SmsTabFragment.this.setConversationsPinned(getSelectedConversations(), false);
                clearSelection();
                break;
            case 5:
                AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getContext());
                builder.setMessage(R.string.delete_selected_conversation);
                builder.setPositiveButton(getContext().getString(R.string.delete).toUpperCase(), (d, i) -> onDeleteConfirmed(d,i));
                builder.setNegativeButton(getContext().getString(R.string.cancel).toUpperCase(), (d, i) -> onDeleteCancelled(d, i));
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(AppConstants.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                DialogUtils.styleDialog(dialog);
                break;
            case 6:
                if (getContext() == null) return;
                // The theme is set on the Context before the PopupMenu is created with it.
                getContext().setTheme(R.style.ConversationTheme);
                PopupMenu popup = new PopupMenu(getContext(), actionBar.getItemByTag(ConversationButton.MENU_MESSAGE_BUTTON.id));
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.extend_bar_menu, popup.getMenu());
                popup.setGravity(Gravity.END);
                popup.setOnMenuItemClickListener(item -> onPopupItemSelected(item));
                popup.show();
                break;
        }
    }

    private void onDeleteConfirmed(DialogInterface d, int i) {
        deleteSelectedConversations();
    }

    private void onDeleteCancelled(DialogInterface d, int i) {
        clearSelection();
    }

    /**
     * Returning false tells PopupMenu the click was not consumed.
     */
    private boolean onPopupItemSelected(MenuItem item) {
        onMenuItemSelected(item);
        return false;
    }

    @Override
    public boolean isSelectionMode() {
        return selectedJids.size() > 0;
    }

    @Override
    public boolean isSelected(String jid) {
        return selectedJids.contains(jid);
    }

    @Override
    public List<String> getSelectedJids() {
        return selectedJids;
    }

    public void handleSelectedConversations(List<SmsConversation> list) {
        showMuteOptions(list);
    }

    /**
     * For each selected jid in order, deletes the matching conversation, updates its badge and
     * rebuilds the list. If a jid is missing the loop returns: with [a, b, c] and b gone, only a
     * is deleted and the selection stays, as clearSelection is not reached.
     */
    private void deleteSelectedConversations() {
        SmsConversation conversation = null;
        for (int i = 0; i < selectedJids.size(); i++) {
            String selectedJid = selectedJids.get(i);
            conversation = null;
            for (Object o : getItems()) {
                if (o instanceof SmsConversation) {
                    SmsConversation smsConversation = (SmsConversation)o;
                    if (smsConversation.getConversationJid().equals(selectedJid)) {
                        conversation = smsConversation;
                        break;
                    }
                }
            }
            if ( conversation != null) {
                NotificationEngine.getInstance().getMessagingService().deleteConversation(conversation);
                BadgeManager.INSTANCE.updateCount(conversation.getConversationJid());
                searchConversations(searchText);
            } else {
                return;
            }
        }
        clearSelection();
    }

    /**
     * When the tab is hidden during selection mode, both the adapter's selection and the jid list
     * are cleared.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null && !isVisibleToUser && isSelectionMode()) {
            refreshAdapterSelection();
            clearSelection();
        }
    }

    /**
     * The toast depends on the state before the change: if any selected chat is pinned it reports
     * unpinning, otherwise pinning, with singular text for one chat and plural text otherwise.
     */
    private void showPinToast() {
        String message;
        if (selectedJids.size() == 1) {
            message = isAnyPinned() ?  getContext().getResources().getString(R.string.chat_unpinned) : getContext().getResources().getString(R.string.chat_pinned);
        } else {
            message = isAnyPinned() ?  getContext().getResources().getString(R.string.chats_unpinned) : getContext().getResources().getString(R.string.chats_pinned);
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the popup's settings and delete-history items; other ids are ignored.
     */
    public void onMenuItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.settings_button_more:
                openSettings();
                break;
            case R.id.delete_history_list_more:
                showDeleteAllDialog();
                break;
        }
    }

    /**
     * Each conversation is updated through the conversation service, then the adapter re-sorts and
     * redraws even when the list is empty.
     */
    public void setConversationsPinned(List<SmsConversation> conversations, boolean isPinned) {
        for (int i = 0; i < conversations.size(); i++) {
            getConversationService().setPinned(conversations.get(i), isPinned);
        }
        this.adapter.sortConversations();
        refreshList();
    }

}
