/*
 * Looks up one t_group row by its id or its uid through a readable database from DatabaseProvider.
 * It builds a GroupChatInfo from the cursor and then attaches the group's members through
 * GroupDao. Both lookups share getGroup, where a missing database, no matching row or a query
 * error each give null.
 */
package com.zalrebex.zangi.core.conversation.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;

/**
 * Reads the groups of group conversations (table t_group) with their members.
 */
public class ConversationDbHelper {

    private static final String TAG = "ConversationDbHelper";

    private final Context context;
    private final GroupDao groupDao;

    public ConversationDbHelper(Context context) {
        this.context = context;
        this.groupDao = new GroupDao(context);
    }

    public GroupChatInfo getGroupById(Long groupId) {
        // Null, zero and negative ids return null without touching the database.
        if (groupId == null || groupId <= 0) {
            return null;
        }
        return getGroup("g_group_id = ?", String.valueOf(groupId));
    }

    /** The group whose room uid is the conversation jid. */
    public GroupChatInfo getGroupByJid(String jid) {
        if (jid == null) {
            return null;
        }
        return getGroup("g_uid = ?", jid);
    }

    private GroupChatInfo getGroup(String selection, String arg) {
        SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
        if (database == null) {
            return null;
        }
        GroupChatInfo group = null;
        // Only the first matching row is used. try-with-resources closes the cursor even if
        // building GroupChatInfo throws.
        try (Cursor cursor = database.query("t_group", null, selection, new String[]{arg}, null, null, null)) {
            if (cursor.moveToFirst()) {
                group = new GroupChatInfo(cursor);
            }
        } catch (RuntimeException e) {
            // A runtime error while querying or reading the row is logged and leads to a null
            // result rather than an exception.
            Logger.error(TAG, e.getMessage());
        }
        if (group != null) {
            // Members are loaded after the cursor is closed and outside the try. An exception from
            // GroupDao therefore reaches the caller.
            group.setMembers(groupDao.getMembersByGroupId(group.getId()));
        }
        return group;
    }
}
