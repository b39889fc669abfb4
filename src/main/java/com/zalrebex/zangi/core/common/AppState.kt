package com.zalrebex.zangi.core.common

import android.Manifest
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.zalrebex.zangi.ZangiApplication

/**
 * What the app may do at the moment.
 */
object AppState {

    /** Recording is restricted: the microphone permission is not granted. */
    @JvmStatic
    fun isRestricted(): Boolean {
        return ContextCompat.checkSelfPermission(ZangiApplication.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
    }
}
