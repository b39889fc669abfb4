package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.List;

/**
 * A contact row of the multi-select list: the contact, whether it is checked, and the number the
 * row stands for (the contact's first app-user number, else its first number).
 */
public class MultiSelectListItem {
    private ZangiContact contact;
    private boolean checked;
    private ZangiNumber zangiNumber;

    public ZangiContact getContact() {
        return contact;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
        this.zangiNumber = null;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ZangiNumber getZangiNumber() {
        if (zangiNumber == null) {
            refresh();
        }
        return zangiNumber;
    }

    public void setZangiNumber(ZangiNumber zangiNumber) {
        this.zangiNumber = zangiNumber;
    }

    /** Takes the row's number from the contact again. */
    public void refresh() {
        zangiNumber = null;
        if (contact == null) {
            return;
        }
        List<ZangiNumber> numbers = contact.getNumbers();
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        for (ZangiNumber number : numbers) {
            if (number != null && number.isZangi()) {
                zangiNumber = number;
                return;
            }
        }
        zangiNumber = numbers.get(0);
    }
}
