package com.zalrebex.zangi.core.model.contact;

/**
 * One row of the contacts list; getItemViewType() tells ContactsAdapter which kind: 0 contact,
 * 1 favourite, 2 letter header, 5 unknown typed number, 6 favourites header, 7 invite friends,
 * 8 add to favourites, 9 "you" header, 10 own profile row, 11 create group.
 */
public class ContactWrapper {

    private int itemViewType = 0;
    private ZangiContact contactObj;
    private ZangiContact favoriteObj;
    private Profile regProfile;
    private String notFindedObj;
    private String sectionType;

    public int getItemViewType() {
        return itemViewType;
    }

    public ZangiContact getContactObj() {
        return contactObj;
    }

    public void setContactObj(ZangiContact contactObj) {
        this.contactObj = contactObj;
        this.itemViewType = 0;
    }

    public ZangiContact getFavoriteObj() {
        return favoriteObj;
    }

    public void setFavoriteObj(ZangiContact favoriteObj) {
        this.favoriteObj = favoriteObj;
        this.itemViewType = 1;
    }

    /** Makes this row the header of the section whose letter is given. */
    public void setSectionType(String letter) {
        this.sectionType = letter;
        this.itemViewType = 2;
    }

    public String getNotFindedObj() {
        return notFindedObj;
    }

    public void setNotFindedObj(String notFindedObj) {
        this.notFindedObj = notFindedObj;
        this.itemViewType = 5;
    }

    public void setFavoriteDivider() {
        this.itemViewType = 6;
    }

    public void setSubListInvite() {
        this.itemViewType = 7;
    }

    public void setSubListFavorite() {
        this.itemViewType = 8;
    }

    public void setRegProfileDivider() {
        this.itemViewType = 9;
    }

    public Profile getRegProfile() {
        return regProfile;
    }

    public void setRegProfile(Profile regProfile) {
        this.regProfile = regProfile;
        this.itemViewType = 10;
    }

    public void setSubListCreateGroup() {
        this.itemViewType = 11;
    }

    /**
     * The shown name: the contact's or favourite's name, the header letter, the profile's name, or
     * the typed number.
     */
    public String getName() {
        if (contactObj != null) {
            return contactObj.getDisplayNameWithoutNumber();
        }
        if (favoriteObj != null) {
            return favoriteObj.getDisplayNameWithoutNumber();
        }
        if (sectionType != null) {
            return sectionType;
        }
        if (regProfile != null) {
            return regProfile.getDisplayName();
        }
        return notFindedObj;
    }

    /** The phone-book id of the row's contact or favourite; -1 for other rows. */
    public Long getExtId() {
        if (contactObj != null) {
            return contactObj.getExtId();
        }
        if (favoriteObj != null) {
            return favoriteObj.getExtId();
        }
        return -1L;
    }
}
