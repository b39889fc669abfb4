package com.zalrebex.zangi.core.enums;

/**
 * Kind of a GalleryItem: a conversation row, a contact or message search result, or a gallery
 * photo/video entry.
 */
public enum ConversationType {
    CHAT_CONTACTS,
    ZANGI_CONTACT,
    ZANGI_MESSAGE,
    PHOTO_ENTRY,
    VIDEO_ENTRY
}
