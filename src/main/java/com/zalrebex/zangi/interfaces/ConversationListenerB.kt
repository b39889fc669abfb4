package com.zalrebex.zangi.interfaces

/**
 * Long-press on a message row: the ids of the menu rows (string resource ids) and the pressed
 * object (a message or a GIF) are handed to the conversation screen, which shows the action sheet.
 */
interface ConversationListenerB {
    fun onMenuItemsReceived(items: List<Int>?, obj: Any?)
}
