package com.zalrebex.zangi.core.common;

import com.zalrebex.zangi.core.enums.ConversationType;

/**
 * An entry of the chat list, search results or the gallery panel; its type tells which kind.
 */
public interface GalleryItem {
    ConversationType getType();
}
