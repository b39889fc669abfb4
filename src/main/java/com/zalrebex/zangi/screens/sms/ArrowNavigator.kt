package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.enums.InputState

/**
 * Search inside one conversation, stepped through with the up and down arrows.
 */
interface ArrowNavigator {
    /**
     * Searches key in the given mode (message text, member number, or a date in millis). reset
     * starts from the newest result.
     */
    fun search(key: String?, reset: Boolean, mode: InputState?)

    fun moveUp()

    fun moveDown()

    fun findNext()
}
