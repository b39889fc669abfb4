package com.zalrebex.zangi.listeners

/**
 * Told which contact a picker chose: the contact's ext id, or the number typed or tapped.
 */
interface ContactSelectionListener {
    fun onContactSelected(o: Any)
}
