package com.zalrebex.zangi.screens

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.FrameLayout
import com.x2one.flow.R
import java.lang.ref.WeakReference

/**
 * A bare host for a conversation opened outside the home screen: it shows the conversation its
 * intent names (as a notification's extras do).
 */
class EmptyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = R.id.empty_activity_container
        setContentView(container)
        instance = WeakReference(this)
        if (savedInstanceState == null) {
            ConversationManager.openConversationFromIntent(intent, this, R.id.empty_activity_container)
        }
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var instance: WeakReference<EmptyActivity>? = null
    }
}
