package com.zalrebex.zangi.utils.tracking

import android.app.Activity
import com.zalrebex.zangi.ZangiEngine
import java.lang.ref.WeakReference

/**
 * Knows the screen in front (held weakly) and hands it to the engine, which shows its dialogs
 * and notifications' screens over it.
 */
class ActivityTracker private constructor() {

    private var current = WeakReference<Activity>(null)

    /** The screen registers itself as the one in front. */
    fun register(activity: Activity?) = setCurrentActivity(activity)

    fun setCurrentActivity(activity: Activity?) {
        current = WeakReference(activity)
        if (activity != null) {
            ZangiEngine.getInstance().setCurrentActivity(activity)
        }
    }

    fun getCurrentActivity(): Activity? = current.get()

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic
        fun getInstance(): ActivityTracker = instance
    }
}
