package com.zalrebex.zangi.enums

/**
 * What the multi-select contact picker is opened for. The two ADD_TO_FAVORITES kinds are also the
 * favourite picker's types (all contacts or app users only).
 */
enum class ContactsMode {
    BLOCK_CONTACTS,
    ADD_TO_FAVORITES_All,
    ADD_TO_FAVORITES_ZANGI,
    CONVERSTAION_CONTACTS,
    INVITE_FRIENDS,
    INVITE_FRIENDS_FOR_GET_GIFT
}
