/*
 * Plain data holder for a group chat's room uid, title, description, avatar size, type, email and
 * its member and owner lists. It has no logic: each field has a matching getter and setter.
 */
package com.zalrebex.zangi.core.model.sms;

import java.util.ArrayList;
import java.util.List;

/**
 * Group description sent to and received from the server: members and owners as "number" or
 * "number|email" strings.
 */
public class ZangiGroupChatJson {

    private String roomUid;
    private String title;
    private String description;
    private long avatarSize;
    private int type;
    private String email;
    /**
     * Both lists start empty, but the setters store whatever reference they are given, so passing
     * null makes the getter return null.
     */
    private List<String> members = new ArrayList<String>();
    private List<String> owners = new ArrayList<String>();

    public ZangiGroupChatJson() {
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        // Stores the caller's list itself, not a copy, so later changes to that list show through
        // getMembers.
        this.members = members;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }
}
