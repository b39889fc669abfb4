/*
 * Builds the privacy page as one padded text row. Tapping it puts ContactsMode.BLOCK_CONTACTS into
 * an intent under loadOnlyNotZangiContactsKey. It then asks the screen service to show
 * MultiSelectContactsFragment with that intent, so the picker's mode travels through that extra.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.common.AppConstants;
import com.zalrebex.zangi.enums.ContactsMode;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment;
import com.x2one.flow.R;

/**
 * Privacy: the blocked contacts. The row opens the contact picker in its block mode, which saves
 * the picked numbers as the block list.
 */
public class PrivacySettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same left-margin dimension pads all four sides of the row.
        int padding = getResources().getDimensionPixelOffset(R.dimen.settings_page_left_margin);
        TextView blockedContacts = new TextView(inflater.getContext());
        blockedContacts.setId(R.id.blocked_contacts_row);
        blockedContacts.setText(R.string.blocked_contacts);
        blockedContacts.setPadding(padding, padding, padding, padding);
        blockedContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The picker reads its mode from this key; the enum goes in through the
                // Serializable overload of putExtra.
                intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactsMode.BLOCK_CONTACTS);
                getScreenService().showScreen(MultiSelectContactsFragment.class, intent, getActivity(), false);
            }
        });
        return blockedContacts;
    }
}
