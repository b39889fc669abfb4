/*
 * Feeds a RecyclerView with a flat list of ContactWrapper rows, where each wrapper's own item view
 * type decides how its row is drawn: contact, favorite, letter or title header, fixed action row,
 * the user's own row, or a "not found" row. setContacts stores the full list and makes it the
 * shown list. ContactFilter builds a narrower shown list on a worker thread and publishes it back
 * on the main thread, also recording the search query that the bind methods use to highlight
 * names. The full and shown lists are guarded by separate locks, and sectionTitles is rebuilt from
 * the shown list each time that list is replaced. Row clicks and long presses are routed by view
 * type back to the owning ContactsTabFragment.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.AvatarDefaults;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.enums.ContactFilterType;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.ProfileNames;
import com.zalrebex.zangi.items.ContactTabAdapterItem;
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment;
import com.zalrebex.zangi.utils.DimensionUtils;
import com.x2one.flow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class to handle list row
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable, SectionIndexer {

    private static final String TAG = ContactsAdapter.class.getCanonicalName();
    /**
     * One entry per shown row, holding that wrapper's name, and returned as-is by getSections;
     * null until setContacts or a non-empty filter result fills it.
     */
    private String[] sectionTitles;
    private final Context context;
    /**
     * Full, unfiltered list; the search branch of ContactFilter reads it under contactsLock.
     */
    private List<ContactWrapper> contacts = new ArrayList<>();
    private final Object contactsLock = new Object();
    /**
     * Rows currently displayed; every position-based method (count, bind, view type, clicks)
     * indexes into this list, so it has to match what the RecyclerView was last notified of.
     */
    private List<ContactWrapper> filteredContacts = new ArrayList<>();
    private final Object filteredLock = new Object();
    /**
     * A non-empty value switches contact and favorite rows from the plain text view to the
     * highlighted search text view; publishResults and setContacts keep it in step with the shown
     * list.
     */
    private String searchQuery;
    private ContactsTabFragment.ContactsScreenMode mode;
    private ContactsTabFragment screen;

    private ContactFilterType contactFilterType = ContactFilterType.ALL;

    /**
     * When set, an empty-query filter reloads the selectable contacts, and a non-empty query with
     * no matches yields one synthetic row carrying the query text.
     */
    private boolean showNotFound = false;

    private boolean selectionMode = false;


    public ContactsAdapter(ContactsTabFragment screen, Context context, ContactsTabFragment.ContactsScreenMode mode) {
        this.context = context;
        this.screen = screen;
        this.mode = mode;
    }

    /**
     * Replaces the contact list and resets the filtered list to it.
     *
     * @param contacts - array list of  contacts
     */
    public void setContacts(List<ContactWrapper> contacts) {
        // The query is cleared even when contacts is null, so a null list keeps the old rows but
        // drops highlighting.
        searchQuery = "";
        if (contacts == null) {
            return;
        }

        synchronized (contactsLock) {
            this.contacts = contacts;
        }
        // The shown list is set to the very same list object, so until a non-empty filter runs
        // both fields refer to one list.
        setFilteredContacts(this.contacts);
        // Example: rows for a header "A", "Anna" and "Alex" give sectionTitles ["A", "Anna",
        // "Alex"], one title per row rather than one per letter.
        sectionTitles = new String[getFilteredContacts().size()];

        for (int i = 0; i < getFilteredContacts().size(); i++) {
            sectionTitles[i] = getFilteredContacts().get(i).getName();
        }
    }

    public void setContactFilterType(ContactFilterType type) {
        this.contactFilterType = type;
    }

    /**
     * Out-of-range positions are logged and answered with null instead of throwing.
     */
    public Object getItem(int position) {
        if (getFilteredContacts() == null) {
            return null;
        }
        try
        {
            return getFilteredContacts().get(position);
        }
        catch (IndexOutOfBoundsException e)
        {
            Logger.error(TAG, e.getMessage() + e.getCause());
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever filtering reorders or removes
        // rows.
        return position;
    }

    /**
     * @param extId
     * @return item position by contact's extId
     */
    public int findPositionByExtId(Long extId) {
        for (int i = 0; i < getFilteredContacts().size(); i++) {
            if (getFilteredContacts().get(i).getExtId().equals(extId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param key
     * @return RecyclerView's positions that match a key
     */

    public List<Integer> findMatchingPositions(String key) {
        // A row matches when its contact's ppUriSuffix equals key. If the wrapped contact has no
        // suffix, the stored copy from ContactService is checked instead, by suffix or by any
        // number whose e-mail equals key. Favorite rows match on their stored contact's suffix. On
        // a contact match the wrapper's contact object is replaced by the service copy found by
        // suffix, so later binds show fresh data. An index can be added twice when both the
        // contact and the favorite of one row match.
        List<Integer> positions = new ArrayList<>();
        List<ContactWrapper> contactWrappers = getFilteredContacts();
        ZangiContact zangiContact;
        for (int i = 0; i < contactWrappers.size(); i++) {
            if (contactWrappers.get(i).getContactObj() != null) {
                // The row's own copy lacks a suffix, so the contact is re-read from ContactService
                // by extId to see whether it has gained one.
                if (TextUtils.isEmpty(contactWrappers.get(i).getContactObj().getPpUriSuffix())) {
                    zangiContact = ContactService.getInstance().getContactByExtId(contactWrappers.get(i).getContactObj().getExtId());
                    if (zangiContact != null) {
                        if (!TextUtils.isEmpty(zangiContact.getPpUriSuffix()) && zangiContact.getPpUriSuffix().equals(key)) {
                            zangiContact = ContactService.getInstance().getContactByPpUriSuffix(zangiContact.getPpUriSuffix());
                            // The index is recorded even if this lookup returns null; only the
                            // wrapper update is skipped.
                            if (zangiContact != null) {
                                contactWrappers.get(i).setContactObj(zangiContact);
                            }
                            positions.add(i);
                        } else {
                            // E-mail matching is tried only when the stored contact's suffix is
                            // empty or different; the first matching number ends the scan for this
                            // row.
                            if (zangiContact.getNumbers() != null && zangiContact.getNumbers().size() > 0) {
                                for (ZangiNumber num : zangiContact.getNumbers()) {
                                    if (num.getEmail() != null && num.getEmail().equals(key)) {
                                        zangiContact = ContactService.getInstance().getContactByPpUriSuffix(zangiContact.getPpUriSuffix());
                                        if (zangiContact != null) {
                                            contactWrappers.get(i).setContactObj(zangiContact);
                                        }
                                        positions.add(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (contactWrappers.get(i).getContactObj().getPpUriSuffix().equals(key)) {
                    zangiContact = ContactService.getInstance().getContactByPpUriSuffix(contactWrappers.get(i).getContactObj().getPpUriSuffix());
                    if (zangiContact != null) {
                        contactWrappers.get(i).setContactObj(zangiContact);
                    }
                    positions.add(i);
                }
            }
            // Favorites are checked independently of the contact branch above, against the stored
            // contact looked up by extId.
            if (contactWrappers.get(i).getFavoriteObj() != null) {
                zangiContact = ContactService.getInstance().getContactByExtId(contactWrappers.get(i).getFavoriteObj().getExtId());
                if (zangiContact != null && !TextUtils.isEmpty(zangiContact.getPpUriSuffix()) && zangiContact.getPpUriSuffix().equals(key)) {
                    positions.add(i);
                }
            }
        }
        return positions;
    }

    /**
     * With a registered profile, its key serves as the number and its display name is shown,
     * unless that name is just the key. Example: key "+123" with display name "+123" shows the
     * localized "you" text instead. Without a profile, "you" and the current user's number are
     * used. The number is stored on the item so a click on type 10 opens that conversation.
     */
    private void bindPersonal(ContactWrapper wrapper, ContactTabAdapterItem item) {
        String text;
        String number;
        Profile profile = wrapper.getRegProfile();
        if (profile != null) {
            number = profile.getKey();
            String displayName = ProfileNames.getDisplayName(profile, number);
            text = displayName.equals(profile.getKey()) ? context.getString(R.string.you) : displayName;
        } else {
            text = context.getString(R.string.you);
            number = PhoneNumberUtils.getCurrentUserNumber();
        }

        item.imageView.loadAvatar(number, false);

        item.textView.setText(text);

        item.getPersonalSimpleTextView().setVisibility(View.VISIBLE);
        item.getPersonalSimpleTextView().setText(context.getString(R.string.personal_messages));

        if (item.get_labelTextView() != null) {
            item.getLabelTextView().setVisibility(View.GONE);
        }
        item.setProfileNumber(number);
    }

    // Getters
    private List<ContactWrapper> getFilteredContacts() {
        // The lock covers only the read of the reference; callers then use the returned list
        // outside the lock.
        synchronized (filteredLock) {
            return filteredContacts;
        }
    }

    // Setters
    private void setFilteredContacts(List<ContactWrapper> filteredContacts) {
        synchronized (filteredLock) {
            this.filteredContacts = filteredContacts;
        }
    }

    @Override
    public int getItemCount() {
        return getFilteredContacts() == null ? 0 : getFilteredContacts().size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getViewType is read before any bind sets it, so this check sees whatever type a freshly
        // built item starts with.
        final ContactTabAdapterItem item = new ContactTabAdapterItem(context);
        ContactViewHolder holder = new ContactViewHolder(item);
        if (item.getViewType() == 0) {
            item.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover);
        }
        // Both listeners read the holder's current adapter position at click time, because a
        // holder is reused for different rows.
        item.setOnClickListener(view -> onRowClick(holder, item, view));

        item.setOnLongClickListener(view -> onRowLongClick(holder, view));
        return holder;
    }

    /**
     * Switches on the view type that onBindViewHolder stored on the item. Types 0 and 5 pass the
     * position to the screen, type 1 selects the favorite, and 10 opens the conversation for the
     * number saved by bindPersonal. Header types 2, 6 and 9 fall through and do nothing.
     */
    private void onRowClick(RecyclerView.ViewHolder holder, ContactTabAdapterItem item, View view) {
        switch (((ContactTabAdapterItem) view).getViewType()) {
            case 0:
                screen.onItemClick(view, holder.getAdapterPosition());
                break;
            case 1:
                ContactWrapper wrapper = getFilteredContacts().get(holder.getAdapterPosition());
                screen.getContactActionListener().onContactSelect(wrapper.getFavoriteObj());
                break;
            case 5:
                screen.onItemClick(view, holder.getAdapterPosition());
                break;
            case 7:
                screen.inviteFriends();
                break;
            case 8:
                screen.openAddFavoritesScreen();
                break;
            case 10:
                screen.openConversation(item.getProfileNumber());
                break;
            case 11:
                screen.openFavoritesScreen();
                break;
        }
    }

    /**
     * Only favorite rows react to a long press, but true is returned for every type, so the event
     * is always consumed.
     */
    private boolean onRowLongClick(final RecyclerView.ViewHolder holder, View view) {
        switch (((ContactTabAdapterItem) view).getViewType()) {
            case 1:
                ContactWrapper wrapper = getFilteredContacts().get(holder.getAdapterPosition());
                screen.getContactActionListener().onContactTap(wrapper.getFavoriteObj());
                break;
        }
        return true;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int i) {
        // Positions past the end of the shown list, such as after it shrank before a redraw, are
        // only logged with the current count.
        if (getItemCount() > 0 && i <= getItemCount() - 1) {
            ContactWrapper wrapper = getFilteredContacts().get(i);
            int viewType = holder.getItemViewType();
            ContactTabAdapterItem item = (ContactTabAdapterItem) holder.itemView;
            // Reset before the switch because holders are reused; an item last bound as a header
            // would otherwise keep its single-letter layout.
            item.setSingleLetter(false);
            // Stored so that onRowClick and onRowLongClick can switch on it later.
            item.setViewType(viewType);
            switch (viewType) {
                case 0:
                    bindContact(wrapper, item);
                    break;
                case 1:
                    bindFavorite(wrapper, (ContactViewHolder) holder);
                    break;
                // Header rows (6 favorites title, 2 letter section, 9 "you" title) show fixed text
                // or the wrapper's name, lose their ripple background and become non-clickable.
                case 6:
                    item.getLetterTextView().setText(context.getString(R.string.favorites));
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 2:
                    item.getLetterTextView().setText(wrapper.getName());
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 9:
                    item.getLetterTextView().setText(context.getString(R.string.you));
                    item.setSingleLetter(true);
                    item.setBackgroundDrawable(null);
                    item.setClickable(false);
                    break;
                case 11:
                    item.configureItem(context.getString(R.string.create_group), R.drawable.ic_create_group_cont_tab);
                    break;
                case 7:
                    item.configureItem(context.getString(R.string.title_invite_to_zangi), R.drawable.ic_invite_frand_heart_cont_tab);
                    break;
                case 8:
                    item.configureItem(context.getString(R.string.add_to_favorites), R.drawable.ic_favorite_user_cont_tab);
                    break;
                case 10:
                    bindPersonal(wrapper, item);
                    break;
                case 5:
                    bindNotFound(wrapper, item);
                    break;
            }
            return;
        }
        Logger.error(TAG, "size  ===== " + getItemCount());
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the wrapper itself, so the filter keeps or drops header rows
        // only by which wrappers it copies.
        return getFilteredContacts().get(position).getItemViewType();
    }

    /** Selection mode (picking contacts for a chat or group): picked contacts show their tick. */
    public void setSelectionMode(boolean selectionMode) {
        // Every row is redrawn so bindContact re-evaluates the selection image.
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    public void setShowNotFound(boolean showNotFound) {
        // No redraw here; the flag takes effect on the next filter run.
        this.showNotFound = showNotFound;
    }

    private void bindNotFound(ContactWrapper wrapper, ContactTabAdapterItem item) {
        // Shows the query text that ContactFilter saved on the synthetic wrapper, next to the
        // default avatar.
        item.configureItem(wrapper.getNotFindedObj(), R.drawable.default_contact_avatar);
        if (item.get_labelTextView() != null) {
            item.getLabelTextView().setVisibility(View.GONE);
        }
    }

    private void bindFavorite(ContactWrapper wrapper, ContactViewHolder holder) {
        final ContactTabAdapterItem item = (ContactTabAdapterItem) holder.itemView;
        item.setViewType(1);
        item.setSingleLetter(false);
        String name = null;
        ZangiContact contact = wrapper.getFavoriteObj();
        if (contact != null) {
            name = contact.getName();
            item.imageView.loadAvatar(contact.getExtId().longValue());
            // isChat is true in SINGLE_CHAT, GROUP_CHAT and GROUP_INFO modes; comparing ordinals
            // is the same as comparing the enum constants. The label appears only for Zangi
            // contacts outside these modes.
            final Boolean isChat = Boolean.valueOf(mode.ordinal() == ContactsTabFragment.ContactsScreenMode.SINGLE_CHAT.ordinal()
                    || mode.ordinal() == ContactsTabFragment.ContactsScreenMode.GROUP_CHAT.ordinal()
                    || mode.ordinal() == ContactsTabFragment.ContactsScreenMode.GROUP_INFO.ordinal());
            if (!isChat && contact.isZangi()) {
                item.getLabelTextView().setVisibility(View.VISIBLE);
            } else {
                if (item.get_labelTextView() != null) {
                    item.getLabelTextView().setVisibility(View.GONE);
                }
            }
        } else {
            item.getLabelTextView().setVisibility(View.GONE);
        }
        // As in bindContact, only a non-empty query switches favorites to the highlighted search view.
        if (searchQuery != null && !searchQuery.equals("")) {
            item.textView.setVisibility(View.GONE);
            item.getSearchTextView().setVisibility(View.VISIBLE);
            DimensionUtils.highlightText(item.getSearchTextView(), name, searchQuery, TextView.BufferType.SPANNABLE);
        } else {
            if (item.get_searchTextView() != null) {
                item.getSearchTextView().setVisibility(View.GONE);
            }
            item.textView.setVisibility(View.VISIBLE);
            item.textView.setText(name);
        }
    }

    private void bindContact(ContactWrapper wrapper, ContactTabAdapterItem item) {
        // The avatar is loaded only when the contact has an extId, because it is loaded by that
        // id.
        if (wrapper.getContactObj() != null && wrapper.getContactObj().getExtId() != null) {
            ZangiContact contact = wrapper.getContactObj();
            item.imageView.loadAvatar(contact.getExtId().longValue());
        }
        Boolean isChat = Boolean.valueOf(mode.ordinal() == ContactsTabFragment.ContactsScreenMode.SINGLE_CHAT.ordinal()
                || mode.ordinal() == ContactsTabFragment.ContactsScreenMode.GROUP_CHAT.ordinal()
                || mode.ordinal() == ContactsTabFragment.ContactsScreenMode.GROUP_INFO.ordinal());
        if (!isChat && wrapper.getContactObj() != null && wrapper.getContactObj().isZangi()) {
            item.getLabelTextView().setVisibility(View.VISIBLE);
        } else {
            if (item.get_labelTextView() != null) {
                item.getLabelTextView().setVisibility(View.GONE);
            }
        }
        // Contact rows hide the letter and separator views that header rows of the same reused
        // item may have shown.
        if (item.get_letterTextView() != null) {
            item.getLetterTextView().setVisibility(View.GONE);
        }
        if (item.get_seperatorLineView() != null) {
            item.getSeperatorLineView().setVisibility(View.GONE);
        }

        if (searchQuery != null && !searchQuery.equals("")) {
            item.textView.setVisibility(View.GONE);
            item.getSearchTextView().setVisibility(View.VISIBLE);
            DimensionUtils.highlightText(item.getSearchTextView(), wrapper.getContactObj().getDisplayName(), searchQuery, TextView.BufferType.SPANNABLE);
        } else {
            if (item.get_searchTextView() != null) {
                item.getSearchTextView().setVisibility(View.GONE);
            }
            item.textView.setVisibility(View.VISIBLE);
            if (wrapper.getContactObj() != null) {
                item.textView.setText(wrapper.getContactObj().getDisplayName());
            }
        }

        // In selection mode, contacts flagged isAddGroup show the selection image. All others hide
        // it.
        if (selectionMode && wrapper.getContactObj() != null && wrapper.getContactObj().isAddGroup()) {
            item.getSelectedImageView().setVisibility(View.VISIBLE);
        } else {
            if (item.get_selectedImageView() != null) {
                item.getSelectedImageView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Since sectionTitles holds one entry per row, section i corresponds to row i, which is why
     * getPositionForSection returns its index unchanged; getSectionForPosition always answers 0.
     */
    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    /**
     * Return the default index for a particular section.
     */
    @Override
    public int getPositionForSection(int i) {
        return i;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Filter getFilter() {
        // A new filter object is created on each call.
        return new ContactFilter();
    }

    /**
     * Filters contacts by name, number or e-mail.
     */
    class ContactFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            String searchText = constraint.toString();

            List<ContactWrapper> filteredList = new ArrayList<>();

            // This is true only when constraint is a String equal to ""; an empty CharSequence of
            // another class takes the search branch, where the searchText.isEmpty checks handle
            // it.
            if (constraint.equals("")) {
                List<ContactWrapper> loaded;
                if (showNotFound) {
                    loaded = ZangiEngine.getInstance().getServiceContainer().getContactsProvider().getSelectableContacts();
                } else if (contactFilterType == ContactFilterType.ALL) {
                    loaded = ZangiEngine.getInstance().getServiceContainer().getContactsProvider().getAllContacts();
                } else {
                    loaded = ZangiEngine.getInstance().getServiceContainer().getContactsProvider().getZangiContacts();
                }
                // The reloaded list is applied through setContacts on the main thread in publishResults.
                FilterResults results = new FilterResults();
                results.values = loaded;
                results.count = loaded == null ? 0 : loaded.size();
                return results;
            } else {
                synchronized (contactsLock) {
                    // Names match ignoring case. Numbers and e-mails are compared as given.
                    for (ContactWrapper wrapper : contacts) {
                        ZangiContact contact = wrapper.getContactObj();

                        // Letter headers are dropped during a search, since the surviving rows no
                        // longer follow the alphabet.
                        if (wrapper.getItemViewType() == 2) {
                            continue;
                        }

                        if (contact != null) {
                            // Example: the query "an" matches the name "Anna" in any case. When
                            // the filter is not ALL, the contact must also be a Zangi contact.
                            if (contact.getName().toLowerCase().contains(searchText.toLowerCase())
                                    && (contactFilterType == ContactFilterType.ALL || contact.isZangi())) {
                                filteredList.add(wrapper);
                            } else if (contact.getNumbers() != null && contact.getNumbers().size() > 0) {
                                for (ZangiNumber number : contact.getNumbers()) {
                                    if (((number.getNumber() != null && number.getNumber().contains(searchText)) ||
                                            (number.getEmail() != null && number.getEmail().contains(searchText))) &&
                                            (contactFilterType == ContactFilterType.ALL || (number.isZangi()))) {
                                        filteredList.add(wrapper);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Rows without a contact, such as action rows, are kept only when the
                            // search text is empty, which in this branch happens only for a
                            // non-String empty constraint.
                            if (searchText.isEmpty()) {
                                // the favorites title row is skipped
                                if (wrapper.getItemViewType() != 6) {
                                    filteredList.add(wrapper);
                                }
                            }
                        }
                    }
                }
                // The placeholder row is added only for a real, non-empty query that found
                // nothing.
                if (showNotFound && filteredList.isEmpty() && !searchText.isEmpty()) {
                    ContactWrapper wrapper = new ContactWrapper();
                    wrapper.setNotFindedObj(searchText);
                    filteredList.add(wrapper);
                }
                FilterResults results = new FilterResults();
                results.values = filteredList;
                results.count = filteredList.size();
                return results;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // The adapter state is changed here on the main thread, right before the redraw.
            List<ContactWrapper> list = (List<ContactWrapper>) results.values;
            if ("".equals(constraint)) {
                setContacts(list);
                searchQuery = "";
            } else {
                setFilteredContacts(list);
                if (list != null) {
                    searchQuery = constraint.toString();
                    sectionTitles = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        sectionTitles[i] = list.get(i).getName();
                    }
                }
            }
            // A full redraw is needed because rows may have been added, removed or reordered in
            // any way.
            notifyDataSetChanged();
        }
    }

    /**
     * View holder class
     */
    private class ContactViewHolder extends RecyclerView.ViewHolder {
        /**
         * The holder adds no fields; binding works directly on itemView cast to
         * ContactTabAdapterItem.
         */
        public ContactViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
