package com.zalrebex.zangi.core.model.recent;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of the call log: the calls with one number, newest first. The row shows the last
 * call's status and time and the number of calls.
 */
public class RecentGroup implements Serializable {

    private Long id;
    private String number;
    private String email;
    private String name;
    private String displayName;
    private String displayNumber;
    private long date;
    private List<RecentEntry> entries = new ArrayList<RecentEntry>();

    public RecentGroup() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The number shown for the row; the number when none was set. */
    public String getDisplayNumber() {
        return displayNumber != null ? displayNumber : number;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** Time of the last call (ms). */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** Same as setDate. */
    public void setLastUpdated(long lastUpdated) {
        this.date = lastUpdated;
    }

    public List<RecentEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<RecentEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<RecentEntry>();
    }

    /** The key the contact lookup uses: the email when there is one, else the number. */
    public String getRecentKey() {
        return (email != null && !email.isEmpty()) ? email : number;
    }

    /** Status of the last call; null when the group has no calls. */
    public CallStatus getCallStatus() {
        return entries.isEmpty() ? null : entries.get(0).getStatus();
    }

    public int getCallCount() {
        return entries.size();
    }

    /** The group's number as a single-entry list (empty without a number). */
    public List<ZangiNumber> getNumbers() {
        if (number == null) {
            return Collections.emptyList();
        }
        ZangiNumber zangiNumber = new ZangiNumber();
        zangiNumber.setNumber(number);
        zangiNumber.setEmail(email);
        List<ZangiNumber> list = new ArrayList<ZangiNumber>();
        list.add(zangiNumber);
        return list;
    }
}
