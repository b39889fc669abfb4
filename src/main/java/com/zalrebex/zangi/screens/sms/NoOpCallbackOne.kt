/*
 * RefreshCallback whose onRefresh returns at once and has no effect.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.services.RefreshCallback

class NoOpCallbackOne internal constructor() : RefreshCallback {
    override fun onRefresh() {
        // nothing to do
    }
}
