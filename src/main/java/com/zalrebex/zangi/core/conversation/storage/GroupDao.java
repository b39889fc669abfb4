/*
 * Reads the members of one group chat from the signed-in user's database through DatabaseProvider
 * and turns each row into a ConversationMember.
 */
package com.zalrebex.zangi.core.conversation.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.model.sms.ConversationMember;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of group chats (table t_chat_members).
 */
public class GroupDao {

    private static final String TAG = "GroupDao";

    private final Context context;

    public GroupDao(Context context) {
        this.context = context;
    }

    /** The group's members in the order they were added; empty for no group. */
    public List<ConversationMember> getMembersByGroupId(Long groupId) {
        List<ConversationMember> members = new ArrayList<>();
        SQLiteDatabase database = DatabaseProvider.getReadableDatabase(context);
        // The database is opened before groupId is checked. If either one is missing, the method
        // returns an empty list, never null.
        if (groupId == null || database == null) {
            return members;
        }
        // The id is bound as a string argument. Try-with-resources closes the cursor even when
        // reading a row fails.
        try (Cursor cursor = database.query("t_chat_members", null, "m_member_group_id = ?", new String[]{String.valueOf(groupId)}, null, null, "m_id ASC")) {
            while (cursor.moveToNext()) {
                members.add(new ConversationMember(cursor));
            }
        } catch (RuntimeException e) {
            // Members read before a failing row stay in the returned list, so a failure gives a
            // partial list instead of an error.
            Logger.error(TAG, e.getMessage());
        }
        return members;
    }
}
