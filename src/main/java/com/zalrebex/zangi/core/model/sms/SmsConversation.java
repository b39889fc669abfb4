/*
 * Models one entry of the chat list, either a one-to-one chat or a group, filled from a database
 * row by the cursor constructor and then completed by callers through setters for contact, names,
 * number and group. The chat is identified by conversationJid. setE164Number and
 * setContactAndNumber derive it, together with displayNumber and displayName, from a number
 * stripped of "+", and mark the entry resolved. A chat counts as a group when GroupChatInfo is
 * attached or the group flag is set, and getName then prefers the group title. compareTo orders
 * entries by last message id. Several methods are alternative names for the same field, such as
 * getJid and getConversationJid or getGroup and getGroupInfo.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.core.common.GalleryItem;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.zalrebex.zangi.core.common.NumberUtils;
import com.zalrebex.zangi.core.enums.ConversationType;
import com.zalrebex.zangi.core.model.contact.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.Mute;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsConversation implements GalleryItem, Serializable, Comparable {

    /**
     * Row id of the conversation, which getId and setId also read and write.
     */
    private long conversationId;

    /**
     * Unsent draft text, which setIncompleteText stores trimmed and never null.
     */
    private String incompleteText;

    private String background;

    /**
     * Boxed, and compareTo unboxes both sides, so sorting entries whose id is null throws
     * NullPointerException.
     */
    private Long lastMessageId;
    private long lastUpdateDate;
    private Long groupId;

    private boolean selfConversation;
    /**
     * Identity of the chat, written by the cursor constructor, setJid, setE164Number and
     * setContactAndNumber.
     */
    private String conversationJid;

    private GroupChatInfo groupInfo;

    private String displayName;
    private String displayNumber;
    private String displayEmail;
    private String e164Number;
    private ZangiContact contact;
    /**
     * Set to true by setE164Number and setContactAndNumber; otherwise it changes only through
     * setResolved.
     */
    private boolean resolved;
    private long extId;

    private boolean newChat;

    private int unreadCount;

    /**
     * Keyed by a contact's display number plus the domain suffix added in addContact.
     */
    private Map<String, ZangiContact> contactsByJid;

    private Date lastDate;

    private ContactInfo extraInfo;
    private ZangiMessage lastMessage;

    private boolean pinned;
    private long pinDate;

    /**
     * Boxed, but both constructors set it to false and the shown setter takes a primitive, so
     * isOutgoingSms can unbox it.
     */
    private Boolean outgoingSms;

    private boolean group;
    private boolean systemChat;
    private boolean toggledForResume;
    private String image;
    private Mute muteItem;

    /**
     * Public and left out of Jackson serialization.
     */
    @JsonIgnore
    public String extraData;

    public SmsConversation() {
        loaded = false;
        contactsByJid = new HashMap<String, ZangiContact>();
        lastDate = new Date();
        outgoingSms = false;
    }

    /**
     * Starts false in both constructors and changes only through setLoaded.
     */
    private boolean loaded;

    /**
     * Reads one row whose c_ columns and is_outgoing_sms must be present; when the group id is
     * above zero and the row carries the g_ columns (a join with t_group), the group is read from
     * them too; otherwise the caller loads the group by id.
     */
    public SmsConversation(Cursor cursor) {
        loaded = false;
        contactsByJid = new HashMap<String, ZangiContact>();
        lastDate = new Date();
        outgoingSms = false;

        int conversationIdx = cursor.getColumnIndex("c_conversation_id");
        int incompleteTextIdx = cursor.getColumnIndex("c_incomplete_text");
        int backgroundIdx = cursor.getColumnIndex("c_background");
        int lastMessageIdx = cursor.getColumnIndex("c_last_message_id");
        int lastUpdateDateIdx = cursor.getColumnIndex("c_last_update_date");
        int groupIdIdx = cursor.getColumnIndex("c_group_id");
        int jid = cursor.getColumnIndex("c_conversation_jid");
        int convEmailJid = cursor.getColumnIndex("c_conversation_email");
        int pinnedIdx = cursor.getColumnIndex("c_conv_pinned");
        int pinDateIdx = cursor.getColumnIndex("c_conv_pin_date");
        int outgoingSmsIdx = cursor.getColumnIndex("is_outgoing_sms");

        setConversationId(cursor.getLong(conversationIdx));
        setIncompleteText(cursor.getString(incompleteTextIdx));
        setBackground(cursor.getString(backgroundIdx));
        setLastMessageId(cursor.getLong(lastMessageIdx));
        setLastUpdateDate(cursor.getLong(lastUpdateDateIdx));
        setGroupId(cursor.getLong(groupIdIdx));
        setConversationJid(cursor.getString(jid));
        setDisplayEmail(cursor.getString(convEmailJid));
        setPinDate(cursor.getLong(pinDateIdx));
        // Any positive value marks the chat as outgoing SMS; 0 or a negative value does not.
        setOutgoingSms(cursor.getInt(outgoingSmsIdx) > 0);


        if(getGroupId() > 0 && cursor.getColumnIndex("g_group_id") >= 0) {
            GroupChatInfo groupChatInfo = new GroupChatInfo(cursor);
            setGroupInfo(groupChatInfo);
        }
        // Any non-zero value counts as pinned.
        setPinned((cursor.getInt(pinnedIdx) == 0) ? false : true);
    }


    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getIncompleteText() {
        return incompleteText;
    }

    public void setIncompleteText(String incompleteText) {
        // Trims surrounding whitespace, e.g. "  hi " becomes "hi" and "   " becomes "". Null and
        // "" are stored as "", so the getter does not return null.
        if(incompleteText != null && incompleteText.length() > 0) {
            this.incompleteText = incompleteText.trim();
        } else {
            this.incompleteText = "";
        }
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public Long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(Long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(long lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public void setConversationJid(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public GroupChatInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupChatInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * Accepts null, after which getGroupId returns null and any unboxing of it, such as a > 0
     * test, throws.
     */
    public void setGroupId(Long gid) {
        this.groupId = gid;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean hasGroupInfo() {
        return this.groupInfo != null;
    }

    public void setSelfConversation(boolean selfConversation) {
        this.selfConversation = selfConversation;
    }

    /**
     * Only SmsConversation arguments work; anything else throws ClassCastException. Order is
     * ascending by last message id, e.g. ids 5 and 9 give a negative result, so 5 sorts first.
     */
    @Override
    public int compareTo(Object another) {
        return compareGroupIds((SmsConversation) another);
    }

    public int compareGroupIds(SmsConversation conversation) {
        return getLastMessageId().compareTo(conversation.getLastMessageId());
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public String getDisplayName() {
        if(displayName != null && displayName.length() != 0) {

        }

        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Strips "+" and treats the rest as a phone number when NumberUtils.parseLong does not return
     * -1. "+15551234" stores "15551234" as number and jid, and "+15551234" as display name and
     * display number. A non-numeric value, such as a user name, is used unchanged for all of them.
     * A null argument throws NullPointerException.
     */
    public void setE164Number(String e164Number) {
        // replace drops every "+" in the string, not just the leading one.
        this.e164Number = e164Number.startsWith("+") ? e164Number.replace("+", "") : e164Number;
        long num = NumberUtils.parseLong(this.e164Number, -1L);
        boolean isNumber = false;
        if (num != -1L) {
            isNumber = true;
        }

        if (isNumber) {
            this.displayNumber = (this.displayName = "+" + this.e164Number);
        } else {
            this.displayNumber = (this.displayName =  this.e164Number);
        }

        this.conversationJid = this.e164Number;
        resolved = true;
    }

    /**
     * Stores the number without "+" as E.164 number and jid, "+number" as display number, and the
     * contact's ext id and name; neither contact nor number may be null.
     */
    public void setContactAndNumber(ZangiContact contact, String number) {
        number = number.startsWith("+") ? number.replace("+", "") : number;

        e164Number = number;
        this.contact = contact;
        this.extId = contact.getExtId();
        this.displayName = contact.getName();
        this.displayNumber = "+" + number;

        // Scans the contact's numbers for one whose number or full number equals the stripped
        // number. The last such match with a non-empty email sets displayEmail; if there is none,
        // the previous email stays.
        List<ZangiNumber> numbers = contact.numbers;
        if(numbers != null && !numbers.isEmpty()) {
            for(ZangiNumber znumber : numbers) {
                if((znumber.getNumber() != null && znumber.getNumber().equals(number)) || (znumber.getFullNumber() != null && znumber.getFullNumber().equals(number))) {
                    if(!TextUtils.isEmpty(znumber.getEmail())) {
                        displayEmail = znumber.getEmail();
                    }
                }
            }
        }


        this.conversationJid = number;
        resolved = true;
    }

    /**
     * Fills the E.164 number from the jid on first use when it is null or empty and keeps the
     * result, so later jid changes do not update it.
     */
    public String getE164Number() {
        if(e164Number == null || e164Number.length() == 0) {
            e164Number = PhoneNumberUtils.jidToNumber(conversationJid);
        }

        return e164Number;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public boolean isNewChat() {
        return newChat;
    }

    public void setNewChat(boolean newChat) {
        this.newChat = newChat;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void addContact(ZangiContact contact) {
        contactsByJid.put(contact.getDisplayNumber() + "@chat.example", contact);
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    public ContactInfo getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(ContactInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Returns the same type for every entry, group or not.
     */
    @Override
    @JsonIgnore
    public ConversationType getType() {
        return ConversationType.CHAT_CONTACTS;
    }

    public long getPinDate() {
        return pinDate;
    }

    public void setPinDate(long pinDate) {
        this.pinDate = pinDate;
    }

    /**
     * Computed on each call by comparing the user's number with getE164Number, which may first
     * fill e164Number from the jid; a null user number throws NullPointerException.
     */
    public boolean isSelfConversation() {
        return  PhoneNumberUtils.getUserNumber().equals(getE164Number());
    }

    public void setOutgoingSms(boolean outgoingSms) {
        this.outgoingSms = outgoingSms;
    }

    public boolean isOutgoingSms() {
        return outgoingSms;
    }

    @Override
    public String toString() {
        return  "{\n " +
                "conversationJid = " + conversationJid + "\n " +
                "displayName = " + displayName + "\n " +
                "displayEmail = " + displayEmail + "\n " +
                "displayNumber = " + displayNumber + "\n " +
                "e164number = " + e164Number + "\n " +
                "groupId = " + groupId + "\n " +
                "outgoingSMS = " + outgoingSms + "\n " +
                "}";
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }


    public long getId() {
        return conversationId;
    }

    public void setId(long id) {
        this.conversationId = id;
    }

    public String getJid() {
        return conversationJid;
    }

    public void setJid(String jid) {
        this.conversationJid = jid;
    }

    public String getEmail() {
        return displayEmail;
    }

    public void setEmail(String email) {
        this.displayEmail = email;
    }

    public GroupChatInfo getGroup() {
        return groupInfo;
    }

    public void setGroup(GroupChatInfo group) {
        this.groupInfo = group;
    }

    public GroupChatInfo getZangiGroup() {
        return groupInfo;
    }

    /** A group chat: one with group info, or one flagged as a group before its info is loaded. */
    public boolean isGroup() {
        return group || hasGroupInfo();
    }

    /**
     * Sets only the flag, so a chat with group info still counts as a group after setGroup(false).
     */
    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setIsGroup(boolean group) {
        this.group = group;
    }

    public void setNew(boolean isNew) {
        this.newChat = isNew;
    }

    /** Marks the app's own system chat ("Flow"). */
    public void setFlow(boolean flow) {
        this.systemChat = flow;
    }

    /**
     * Writes the same systemChat field as setFlow, so whichever of the two is called last decides
     * it.
     */
    public void setEmergency(boolean emergency) {
        this.systemChat = emergency;
    }

    public boolean isToggledForResume() {
        return toggledForResume;
    }

    public void setIsToggledForResume(boolean toggledForResume) {
        this.toggledForResume = toggledForResume;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** For a group the group title, otherwise the display name. */
    public String getName() {
        if (hasGroupInfo()) {
            return groupInfo.getTitle();
        }
        return displayName;
    }

    /**
     * Changes displayName only; while group info is attached, getName keeps returning the group
     * title.
     */
    public void setName(String name) {
        setDisplayName(name);
    }

    public void setContactName(String name) {
        setDisplayName(name);
    }

    /**
     * Leaves group info untouched and only sets contact and number through setContactAndNumber.
     */
    public void setGroupAndContact(ZangiContact contact, String number) {
        setContactAndNumber(contact, number);
    }

    public ZangiContact getContact() {
        return contact;
    }

    /**
     * Writes extId, the same field setExtId and setContactAndNumber write.
     */
    public void setContactId(long contactId) {
        this.extId = contactId;
    }

    public void setContactInfo(ContactInfo info) {
        setExtraInfo(info);
    }

    public void setDate(Date date) {
        setLastDate(date);
    }

    public Mute getMuteItem() {
        return muteItem;
    }

    public void setMuteItem(Mute muteItem) {
        this.muteItem = muteItem;
    }

    /** Sharing a contact into this chat may pick any number only in an outgoing-SMS chat. */
    public boolean allowsAllContacts() {
        return isOutgoingSms();
    }
}
