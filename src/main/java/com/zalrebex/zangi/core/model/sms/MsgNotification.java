package com.zalrebex.zangi.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What a message (or missed-call) notification shows and where a tap leads: the chat id, the
 * sender's number, display name and alias, the text, and for a group its name and image.
 */
public class MsgNotification implements Parcelable {

    private String chatId;
    private String jid;
    private String number;
    private String displayName;
    private String alias;
    private String text;
    private String image;
    private boolean group;

    public MsgNotification() {
    }

    protected MsgNotification(Parcel in) {
        chatId = in.readString();
        jid = in.readString();
        number = in.readString();
        displayName = in.readString();
        alias = in.readString();
        text = in.readString();
        image = in.readString();
        group = in.readInt() != 0;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /** The chat to open; the chat id when no separate jid was set (the missed-call path sets only the chat id). */
    public String getJid() {
        return TextUtils.isEmpty(jid) ? chatId : jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** Same as getDisplayName: the name shown for the chat. */
    public String getName() {
        return displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeString(jid);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(alias);
        dest.writeString(text);
        dest.writeString(image);
        dest.writeInt(group ? 1 : 0);
    }

    public static final Parcelable.Creator<MsgNotification> CREATOR = new Parcelable.Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            return new MsgNotification(in);
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };
}
