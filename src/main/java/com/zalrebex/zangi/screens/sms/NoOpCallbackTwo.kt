/*
 * Another RefreshCallback whose onRefresh ignores each refresh and does nothing.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.services.RefreshCallback

class NoOpCallbackTwo internal constructor() : RefreshCallback {
    override fun onRefresh() {
        // nothing to do
    }
}
