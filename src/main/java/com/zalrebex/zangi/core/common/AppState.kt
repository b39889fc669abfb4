package com.zalrebex.zangi.core.common

import android.content.Context
import android.os.UserManager
import com.zalrebex.zangi.ZangiApplication

/**
 * What the app may do at the moment.
 */
object AppState {

    /** Recording is restricted: the system forbids this user the microphone (asking for the permission cannot change that). */
    @JvmStatic
    fun isRestricted(): Boolean {
        val users = ZangiApplication.getContext().getSystemService(Context.USER_SERVICE) as UserManager
        return users.hasUserRestriction(UserManager.DISALLOW_UNMUTE_MICROPHONE)
    }
}
