/*
 * Holds a group chat's metadata and members, and converts them between three forms: a t_group
 * database row (the cursor constructor and toContentValues), the server JSON form (the
 * ZangiGroupChatJson constructor and toGroupChatJson), and a group newly built from contacts
 * (createFromContacts). Pending group events live in an EnumSet of GroupEventType. That set is
 * stored in one integer column as a bit mask, with each constant's ordinal giving its bit. Member
 * lookup, addition and removal rely on ConversationMember.equals, and members are not written to
 * the row.
 */
package com.zalrebex.zangi.core.model.sms;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class GroupChatInfo implements Serializable {

    private final static String TAG = GroupChatInfo.class.getCanonicalName();

    /**
     * Stored masks depend on declaration order, because encodeFlags and decodeFlags use ordinal()
     * rather than the code field. Reordering or inserting a constant changes the meaning of
     * g_state values already written.
     */
    public enum GroupEventType {
        SYNCED(0),
        INFO_NEEDED(1),
        GROUP_CREATED(2),
        MEMBER_ADDED(3),
        MEMBER_REMOVED(4),
        NAME_CHANGED(5),
        AVATAR_CHANGED(6);

        private static GroupEventType[] CACHED_VALUES = values();

        private final int code;

        GroupEventType(int code) {
            this.code = code;
        }
    }

    private long groupId;
    /**
     * These start as empty strings, but the cursor and JSON constructors overwrite them with
     * whatever their source returns, which for a cursor may be null.
     */
    private String title = "";
    private String roomUid;
    private String description = "";
    private String status;
    private String avatarPath;
    private long avatarSize;
    private int type;

    private ConversationMember owner;

    /**
     * Excluded from Jackson serialization of this object; members reach the server only through
     * toGroupChatJson.
     */
    @JsonIgnore
    private List<ConversationMember> members = new ArrayList<>();
    private EnumSet<GroupEventType> flags = EnumSet.noneOf(GroupEventType.class);

    /**
     * Sets bit ordinal() for each constant, e.g. {INFO_NEEDED, MEMBER_ADDED} gives 1<<1 | 1<<3 =
     * 10, and an empty set gives 0. Only ordinals below 32 fit in an int, and the seven
     * GroupEventType constants do.
     */
    public static <E extends Enum<E>> int encodeFlags(EnumSet<E> flags) {
        int result = 0;
        for (E flag : flags) {
            result |= 1 << flag.ordinal();
        }
        return result;
    }

    // Each set bit selects the enum constant whose ordinal is that bit's position
    private static <E extends Enum<E>> EnumSet<E> decodeFlags(int bits, Class<E> enum_type) {
        try {
            // values() is looked up by reflection to get every constant in ordinal order, so a bit
            // position indexes its constant directly.
            E[] all = (E[]) enum_type.getMethod("values").invoke(null);

            EnumSet<E> result = EnumSet.noneOf(enum_type);

            // Takes the lowest set bit and clears it each turn. For 10, the first pass finds index
            // 1 (INFO_NEEDED) leaving 8, and the second finds index 3 (MEMBER_ADDED) leaving 0. A
            // bit at or past the constant count throws ArrayIndexOutOfBoundsException.
            while (bits != 0) {
                int flagIndex = Integer.numberOfTrailingZeros(bits);
                bits ^= Integer.lowestOneBit(bits);
                result.add(all[flagIndex]);
            }
            return result;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public GroupChatInfo() {
    }

    /**
     * Reads the g_ columns of the same row the conversation was read from. g_status holds the
     * description and g_members the status (toContentValues writes them the same way). Members and
     * owner are not loaded here, so the list stays empty.
     */
    public GroupChatInfo(Cursor cursor) {
        // getColumnIndex gives -1 for an absent column, so the row must carry every g_ column read
        // here, as a join with t_group does.
        int groupIdIdx = cursor.getColumnIndex("g_group_id");
        int titleIdx = cursor.getColumnIndex("g_name");
        int roomUidIdx = cursor.getColumnIndex("g_uid");
        int flagBitsIdx = cursor.getColumnIndex("g_state");
        int statusIdx = cursor.getColumnIndex("g_status");
        int membersIdx = cursor.getColumnIndex("g_members");
        int avatarPathIdx = cursor.getColumnIndex("g_avatar");
        int typeIdx = cursor.getColumnIndex("g_type");

        setGroupId(cursor.getLong(groupIdIdx));
        setTitle(cursor.getString(titleIdx));
        setRoomUid(cursor.getString(roomUidIdx));
        setFlagBits(cursor.getInt(flagBitsIdx));
        setDescription(cursor.getString(statusIdx));
        setStatus(cursor.getString(membersIdx));
        setAvatarPath(cursor.getString(avatarPathIdx));
        setType(cursor.getInt(typeIdx));
    }

    /**
     * Group id stays 0, flags stay empty, and avatar path and status stay null. A null argument
     * yields a default empty group.
     */
    public GroupChatInfo(ZangiGroupChatJson groupChatJson) {
        if(groupChatJson != null) {
            roomUid = groupChatJson.getRoomUid();
            title = groupChatJson.getTitle();
            description = groupChatJson.getDescription();
            avatarSize = groupChatJson.getAvatarSize();
            
            // Entries are added without addMember's duplicate check, so a number listed as both
            // member and owner gets one entry per role. Empty strings are skipped, and a null list
            // from either getter throws NullPointerException.
            for(String member : groupChatJson.getMembers()) {
                if(member.length() > 0) {
                    members.add(new ConversationMember(member, ConversationMember.MemberRole.GROUP_USER));
                }
            }

            for(String owner : groupChatJson.getOwners()) {
                if(owner.length() > 0) {
                    members.add(new ConversationMember(owner, ConversationMember.MemberRole.GROUP_OWNER));
                }
            }
        }
    }

    /** The t_group columns without the row id; the counterpart of the cursor constructor. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("g_name", title);
        values.put("g_uid", roomUid);
        // Writes the encodeFlags mask. Avatar size, members and owner have no column, so they are
        // lost when a group goes through t_group and back through the cursor constructor.
        values.put("g_state", getFlagBits());
        values.put("g_status", description);
        values.put("g_members", status);
        values.put("g_avatar", avatarPath);
        values.put("g_type", type);
        return values;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getId() {
        return groupId;
    }

    /** Same as getTitle. */
    public String getName() {
        return title;
    }

    /** Same as getTitle. */
    public String getFiledName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Same as getRoomUid. */
    public String getUid() {
        return roomUid;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public int getFlagBits() {
        return encodeFlags(flags);
    }

    private void setFlagBits(int bits) {
        flags = decodeFlags(bits, GroupEventType.class);
    }

    /**
     * Returns the live set, so changes made through it alter the stored mask but bypass the
     * synchronization of addFlag and removeFlag.
     */
    public EnumSet<GroupEventType> getFlags() {
        return flags;
    }

    synchronized public void addFlag(GroupEventType sgroupEventType) {
        flags.add(sgroupEventType);
    }

    synchronized  public void removeFlag(GroupEventType sgroupEventType) {
        flags.remove(sgroupEventType);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatarPath() {
        return this.avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public int getType() {
        return this.type;
    }

    private void setType(int type) {
        this.type = type;
    }

    //--------------------------- Members -------------------------------

    public List<ConversationMember> getMembers() {
        return members;
    }

    /**
     * Roles are compared as ordinals. Builds a new list without KICKED_USER members and leaves the
     * stored list untouched.
     */
    public List<ConversationMember> getActiveMembers() {
        List<ConversationMember> activeMembers = new ArrayList<ConversationMember>();
        for (ConversationMember member : members) {
            if (member.getRole() != ConversationMember.MemberRole.KICKED_USER.ordinal()) {
                activeMembers.add(member);
            }
        }
        return activeMembers;
    }


    /**
     * Keeps the caller's list itself, so addMember, removeMember and createFromContacts later
     * change that list, and a null list makes those calls throw.
     */
    public void setMembers(List<ConversationMember> members) {
        this.members = members;
    }

    public void setOwner(ConversationMember owner) {
        this.owner = owner;
    }

    public void addMember(ConversationMember member) {
        if (!members.contains(member)) {
            members.add(member);
        }
    }

    /**
     * The current user becomes GROUP_OWNER, and the room uid is "gid" + current epoch milliseconds
     * + "-" + the owner's identity. Each contact becomes a GROUP_USER carrying that uid.
     */
    public void createFromContacts(List<ZangiNumber> zangiNumbers, String title, String description) {

        String ownerJid = PhoneNumberUtils.getIdentityName(null);
        String defaultRegion = PhoneNumberUtils.getCountryCode(null);

        // Without an identity, no room uid is made and no owner is added; the error is only
        // logged.
        if(ownerJid != null) {
            roomUid = "gid" + System.currentTimeMillis() + "-" + ownerJid;
            ConversationMember owner = new ConversationMember(ownerJid, ConversationMember.MemberRole.GROUP_OWNER);
            owner.setRoomUid(roomUid);
            members.add(owner);
        } else {
            Logger.error(TAG, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }

        setTitle(title);
        setDescription(description);
        // A contact's E.164 number is used when present; otherwise its raw number is normalized
        // with the user's country code as the default region. A contact for which both give null
        // is dropped, and addMember keeps a contact equal to the owner or to an earlier contact
        // from being added twice.
        for (ZangiNumber zangiContact : zangiNumbers) {
            String jid = zangiContact.getE164Number();
            if(jid != null) {
                ConversationMember member = new ConversationMember(zangiContact.getE164Number(), ConversationMember.MemberRole.GROUP_USER);
                member.setRoomUid(roomUid);
                addMember(member);
            } else {
                String normalizedPhone = PhoneNumberUtils.normalizeNumber(zangiContact.getNumber(), defaultRegion, false);
                if(normalizedPhone != null) {
                    ConversationMember member = new ConversationMember(normalizedPhone, ConversationMember.MemberRole.GROUP_USER);
                    member.setRoomUid(roomUid);
                    addMember(member);
                }
            }
        }
    }

    private boolean containsMember(ConversationMember member) {
        return ((member != null) && members.contains(member));
    }

    /**
     * Probes with a GROUP_USER member built from the jid, so whether an owner with the same jid
     * matches rests on ConversationMember.equals; a null jid gives false.
     */
    public boolean hasMember(String jid) {
        return (jid != null) && containsMember(new ConversationMember(jid, ConversationMember.MemberRole.GROUP_USER));
    }

    /**
     * A null title becomes "Group" and a null description becomes "". Every member is written to
     * the members list, and only members with the owner role also to the owners list.
     */
    public static ZangiGroupChatJson toGroupChatJson(GroupChatInfo groupChat) {
        ZangiGroupChatJson jsonChat = new ZangiGroupChatJson();
        jsonChat.setTitle(groupChat.getTitle() == null ? "Group" : groupChat.getTitle());
        jsonChat.setDescription(groupChat.getDescription() == null ? "" : groupChat.getDescription());
        jsonChat.setType(groupChat.getType());
        jsonChat.setRoomUid(groupChat.getRoomUid());
        jsonChat.setAvatarSize(groupChat.getAvatarSize());
        jsonChat.setEmail(ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));
        for (ConversationMember member : groupChat.getMembers()) {
            // Each jid becomes a number passed through withEmailSuffix, so an entry reads "number"
            // or "number|email"; owners appear in both lists in that form.
            jsonChat.getMembers().add(withEmailSuffix(PhoneNumberUtils.jidToNumber(member.getJid())));
            if (member.getRole() == ConversationMember.MemberRole.GROUP_OWNER.ordinal()) {
                jsonChat.getOwners().add(withEmailSuffix(PhoneNumberUtils.jidToNumber(member.getJid())));
            }
        }


        return jsonChat;
    }


    /**
     * Removes every equal entry, not only the first, and uses the iterator's remove so the list
     * can shrink while it is walked without ConcurrentModificationException.
     */
    public void removeMember(ConversationMember needRemoveMember) {
        ListIterator<ConversationMember> iterator = members.listIterator();
        while (iterator.hasNext()) {
            ConversationMember member = iterator.next();
            if (member.equals(needRemoveMember)) {
                iterator.remove();
            }
        }
    }



    /**
     * Looks the number up as a contact with a "+" prefix: a contact with email E turns N into
     * "N|E", and a contact without one leaves N unchanged. When no contact is found, N gets the
     * configured user email only if N equals the configured username and that email is non-empty.
     */
    private static String withEmailSuffix(String numberOrJid) {
        String number = numberOrJid;
        ZangiNumber contactNumber = ZangiEngine.getInstance().getContactService().getNumber("+" + numberOrJid);
        if (contactNumber != null) {
            if (!TextUtils.isEmpty(contactNumber.getEmail())) {
                number = numberOrJid + "|" + contactNumber.getEmail();
            }
        } else {
            String username = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            String emailJid = ZangiEngine.getInstance().getConfigService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", "");
            if (username.equals(numberOrJid) && !TextUtils.isEmpty(emailJid)) {
                number = numberOrJid + "|" + emailJid;
            }
        }

        return number;
    }

}
