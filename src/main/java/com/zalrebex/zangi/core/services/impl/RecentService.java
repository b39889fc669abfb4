package com.zalrebex.zangi.core.services.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.common.EventCenter;
import com.zalrebex.zangi.core.db.DatabaseHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.CallStatus;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The call log: the rows of the recents table, grouped by the other side's number (or e-mail),
 * newest first. A call is written to it when it ends.
 */
public class RecentService {

    private static final String TABLE = "recents";

    private static SQLiteDatabase database() {
        DatabaseHelper helper = DatabaseHelper.getInstance(ZangiApplication.getContext());
        return helper == null ? null : helper.getWritableDatabase();
    }

    /**
     * The call log grouped by number, newest call first; each group holds its calls newest first.
     * With onlyMissed, only the missed calls (and the groups that have any).
     */
    public List<RecentGroup> getRecentGroups(boolean onlyMissed) {
        Map<String, RecentGroup> groups = new LinkedHashMap<>();
        SQLiteDatabase db = database();
        if (db == null) {
            return new ArrayList<>();
        }
        try (Cursor cursor = db.query(TABLE, null, null, null, null, null, "startTime DESC, id DESC")) {
            while (cursor.moveToNext()) {
                RecentEntry entry = new RecentEntry(cursor);
                if (onlyMissed && entry.getStatus() != CallStatus.MISSED) {
                    continue;
                }
                String key = groupKey(entry);
                RecentGroup group = groups.get(key);
                if (group == null) {
                    group = newGroup(entry);
                    groups.put(key, group);
                }
                group.getEntries().add(entry);
            }
        }
        return new ArrayList<>(groups.values());
    }

    public List<RecentGroup> getRecents(boolean onlyMissed) {
        return getRecentGroups(onlyMissed);
    }

    /** The saved contact with this number, or null. */
    public ZangiContact getContact(String number) {
        return ContactService.getInstance().getContact(number);
    }

    /** Writes one ended call (once per call id) and tells the screens showing recent calls. */
    public void addCall(CallStatus status, String number, String email, long startTime, long endTime, String callId) {
        SQLiteDatabase db = database();
        if (db == null || number == null) {
            return;
        }
        // One number however written ("+1 212-555-0111" is 12125550111); a call to an e-mail keeps it.
        String e164Number = number.contains("@") ? number : number.replaceAll("[^0-9]", "");
        RecentEntry entry = new RecentEntry(status, e164Number, e164Number, email, startTime, endTime, callId);
        long id = db.insertWithOnConflict(TABLE, null, entry.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
        if (id != -1) {
            EventCenter.post(EventCenter.EventName.UPDATE_RECENT_ITEM, number);
        }
    }

    private static String groupKey(RecentEntry entry) {
        if (entry.getEmail() != null && !entry.getEmail().isEmpty()) {
            return entry.getEmail();
        }
        return entry.getE164Number() != null ? entry.getE164Number() : String.valueOf(entry.getNumber());
    }

    private RecentGroup newGroup(RecentEntry entry) {
        RecentGroup group = new RecentGroup();
        group.setId(entry.getId());
        group.setNumber(entry.getNumber());
        group.setEmail(entry.getEmail());
        group.setDate(entry.getStartTime());
        ZangiContact contact = entry.getNumber() != null ? getContact(entry.getNumber()) : null;
        String name = contact != null ? contact.getName() : null;
        group.setName(name);
        group.setDisplayName(name != null && !name.isEmpty() ? name : entry.getNumber());
        return group;
    }
}
