package com.zalrebex.zangi.interfaces

import com.zalrebex.zangi.core.common.GalleryItem

/**
 * A panel whose items can be selected before sending (the gallery panel).
 */
interface SelectionPresenter {
    fun selectedCount(): Int

    fun selectedItems(): Collection<GalleryItem>

    fun clearSelection()
}
