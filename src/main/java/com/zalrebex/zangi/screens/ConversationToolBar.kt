package com.zalrebex.zangi.screens

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.x2one.flow.R
import java.lang.ref.WeakReference

/**
 * Toolbar of a conversation: the title and below it the status (members, online, last seen,
 * typing, "tap for info", or "connecting" while the connection is down). A tap on them asks the
 * listener to open the conversation's info.
 */
class ConversationToolBar(context: Context) : Toolbar(context) {

    /** What the status line shows; PREV goes back to what it showed before typing. */
    enum class ToolbarMode { GROUP, SYSTEM_MESSAGE, PERSONAL, TAB_FOR_INFO, LAST_VISIT, ONLINE, TYPING, PREV }

    interface ToolBarListener {
        fun openConversationInfo()
    }

    val titleView = TextView(context)
    private val statusView = TextView(context)
    private var listener: WeakReference<ToolBarListener>? = null

    /** The status as set, shown again after typing and while connected. */
    private var status: CharSequence? = null
    private var connected = true
    private var typingAnimator: ValueAnimator? = null

    val conversationTitle: String?
        get() = titleView.text?.toString()

    init {
        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 18f
        titleView.setSingleLine(true)
        titleView.ellipsize = TextUtils.TruncateAt.END
        statusView.setTextColor(0xCCFFFFFF.toInt())
        statusView.textSize = 13f
        statusView.setSingleLine(true)
        statusView.ellipsize = TextUtils.TruncateAt.END
        statusView.visibility = View.GONE
        texts.addView(titleView)
        texts.addView(statusView)
        texts.setOnClickListener { listener?.get()?.openConversationInfo() }
        addView(texts, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setDelegate(listener: WeakReference<ToolBarListener>?) {
        this.listener = listener
    }

    fun setConversationTitle(title: String?) {
        titleView.text = title
    }

    /** [value]: the members text for GROUP, the last activity (ms) for LAST_VISIT; unused otherwise. */
    fun setOnlineStatus(mode: ToolbarMode?, value: Any?) {
        mode ?: return
        if (mode == ToolbarMode.TYPING) {
            startTyping()
            return
        }
        cancelAnimation()
        if (mode == ToolbarMode.PREV) {
            showStatus()
            return
        }
        status = when (mode) {
            ToolbarMode.GROUP -> value?.toString()
            ToolbarMode.SYSTEM_MESSAGE, ToolbarMode.PERSONAL -> null
            ToolbarMode.TAB_FOR_INFO -> context.getString(R.string.toolbar_tap_for_info)
            ToolbarMode.ONLINE -> context.getString(R.string.toolbar_online)
            ToolbarMode.LAST_VISIT -> lastSeen(value)
            else -> status
        }
        showStatus()
    }

    private fun lastSeen(value: Any?): CharSequence? {
        val time = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
        if (time == null || time <= 0) return context.getString(R.string.toolbar_tap_for_info)
        val ago = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        return context.getString(R.string.toolbar_last_seen, ago)
    }

    /** While disconnected the status line says so; back online it shows the status again. */
    fun connectionStatusChanged(connected: Boolean) {
        this.connected = connected
        if (!connected) cancelAnimation()
        showStatus()
    }

    private fun showStatus() {
        val text = if (connected) status else context.getString(R.string.toolbar_connecting)
        statusView.text = text
        statusView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun startTyping() {
        if (!connected || typingAnimator != null) return
        val typing = context.getString(R.string.toolbar_typing)
        statusView.visibility = View.VISIBLE
        val animator = ValueAnimator.ofInt(0, 4)
        animator.duration = 1200
        animator.repeatCount = ValueAnimator.INFINITE
        animator.addUpdateListener {
            val dots = Math.min(3, it.animatedValue as Int)
            statusView.text = typing + ".".repeat(dots)
        }
        typingAnimator = animator
        animator.start()
    }

    /** Stops the typing dots; the status line shows the status again. */
    fun cancelAnimation() {
        val animator = typingAnimator ?: return
        typingAnimator = null
        animator.cancel()
        showStatus()
    }
}
