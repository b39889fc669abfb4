package com.zalrebex.zangi.core.model.contact;

/**
 * A number shown in the favourites list; picking one selects its contact (getContactExtId()).
 */
public class ZangiFavoriteNumber extends ZangiNumber {

    public ZangiFavoriteNumber() {
        setFavorite(true);
    }
}
