package com.zalrebex.zangi.core.enums;

/**
 * Section headers placed in the mixed chat search result list.
 */
public enum SearchTitleType {
    TITLE_CHAT_CONTACTS,
    TITLE_OTHER_CONTACTS,
    TITLE_MESSAGES
}
