package com.zalrebex.zangi.core.model.sms;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.zangi.core.common.PhoneNumberUtils;

import java.io.Serializable;

/**
 * A member of a group chat (a t_chat_members row). Two members are equal when their jids are
 * equal, whatever their roles, so contains(new ConversationMember(x, GROUP_OWNER)) asks whether x
 * is among the members. The jid may carry the member's email after a '|'.
 */
public class ConversationMember implements Serializable {

    /** Stored as its ordinal (m_memberrole). */
    public enum MemberRole {
        GROUP_USER,
        GROUP_OWNER,
        KICKED_USER
    }

    private String memberJid;
    private String email;
    private long groupId;
    private String roomUid;
    private MemberRole role;

    public ConversationMember(String memberJid, MemberRole role) {
        this.memberJid = memberJid;
        this.role = role;
    }

    /** Reads the t_chat_members columns of the cursor's current row. */
    public ConversationMember(Cursor cursor) {
        memberJid = cursor.getString(cursor.getColumnIndex("m_memberjid"));
        email = cursor.getString(cursor.getColumnIndex("m_chatemail"));
        groupId = cursor.getLong(cursor.getColumnIndex("m_member_group_id"));
        roomUid = cursor.getString(cursor.getColumnIndex("m_member_chat_uid"));
        int roleValue = cursor.getInt(cursor.getColumnIndex("m_memberrole"));
        role = (roleValue >= 0 && roleValue < MemberRole.values().length) ? MemberRole.values()[roleValue] : MemberRole.GROUP_USER;
    }

    /** The t_chat_members columns except the row id and m_chatjid (the DAO adds the group's jid). */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("m_memberjid", memberJid);
        values.put("m_chatemail", email);
        values.put("m_member_group_id", groupId);
        values.put("m_member_chat_uid", roomUid);
        values.put("m_memberrole", getRole());
        return values;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public String getJid() {
        return memberJid;
    }

    /** The member's number: the jid without the email part and the domain. */
    public String getNumber() {
        String jid = memberJid;
        if (jid != null && jid.contains("|")) {
            jid = jid.substring(0, jid.indexOf('|'));
        }
        return PhoneNumberUtils.jidToNumber(jid);
    }

    public String getEmail() {
        return email;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    /** Same as setRoomUid: the group's room uid. */
    public void setGroupUid(String groupUid) {
        this.roomUid = groupUid;
    }

    /** The role's ordinal. */
    public int getRole() {
        return role.ordinal();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConversationMember)) {
            return false;
        }
        ConversationMember other = (ConversationMember) o;
        return memberJid == null ? other.memberJid == null : memberJid.equals(other.memberJid);
    }

    @Override
    public int hashCode() {
        return memberJid != null ? memberJid.hashCode() : 0;
    }
}
