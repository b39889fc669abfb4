package com.zalrebex.zangi.screens.contacts

/**
 * Local broadcast that asks the open contact screen's activity to close (sent when the chat
 * service is gone).
 */
object InternetObserver {
    const val IS_FINSH_ACTIVITY = "com.x2one.flow.IS_FINSH_ACTIVITY"
}
