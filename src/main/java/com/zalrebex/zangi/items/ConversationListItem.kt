/*
 * Builds a chat-list row entirely in code: the avatar on the left, a stretching column with the
 * name over the last-message text, and a right column with the date over a green unread pill.
 * configure fills every view from one SmsConversation and keeps it in conversation, so code
 * holding the row can tell which chat it shows. A reused row is fully reset on each call, because
 * configure also blanks the date, hides the pill and clears the background when they don't apply.
 * The avatar is loaded by jid for groups, by ext id for stored contacts, and by jid otherwise.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.ConversationUtils
import java.text.DateFormat
import java.util.Date

/**
 * Row of the chats list: avatar, name (id display_name), what the last message is (or the draft), date and unread count.
 */
class ConversationListItem(context: Context) : LinearLayout(context) {

    val avatarView = AvatarImageView(context)
    val nameView = TextView(context)
    val messageView = TextView(context)
    val dateView = TextView(context)
    val unreadView = TextView(context)

    /**
     * Null until the first configure call; only configure replaces it.
     */
    var conversation: SmsConversation? = null
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = ViewUtils.dpToPx(12)
        setPadding(padding, ViewUtils.dpToPx(8), padding, ViewUtils.dpToPx(8))

        avatarView.avatarSizeType = AvatarImageView.Companion.AvatarSizeType.MIDDLE
        avatarView.defaultImageResId = R.drawable.chat_default_avatar
        val avatarSize = AvatarImageView.getSizePixels(AvatarImageView.Companion.AvatarSizeType.MIDDLE)
        addView(avatarView, LayoutParams(avatarSize, avatarSize))

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        nameView.id = R.id.display_name
        nameView.setTextColor(Color.BLACK)
        nameView.textSize = 16f
        nameView.setTypeface(nameView.typeface, Typeface.BOLD)
        nameView.setSingleLine(true)
        nameView.ellipsize = TextUtils.TruncateAt.END
        messageView.setTextColor(Color.DKGRAY)
        messageView.textSize = 14f
        messageView.setSingleLine(true)
        messageView.ellipsize = TextUtils.TruncateAt.END
        texts.addView(nameView)
        texts.addView(messageView)
        // Width 0 with weight 1 lets the text column take whatever the avatar and the date column
        // leave, so long names are cut with an ellipsis instead of pushing the date off the row.
        val textsParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        textsParams.marginStart = padding
        textsParams.marginEnd = padding
        addView(texts, textsParams)

        val side = LinearLayout(context)
        side.orientation = VERTICAL
        side.gravity = Gravity.END
        dateView.setTextColor(Color.GRAY)
        dateView.textSize = 12f
        unreadView.setTextColor(Color.WHITE)
        unreadView.textSize = 12f
        unreadView.gravity = Gravity.CENTER
        unreadView.minWidth = ViewUtils.dpToPx(20)
        unreadView.setPadding(ViewUtils.dpToPx(4), 0, ViewUtils.dpToPx(4), 0)
        // A 10dp corner radius on a pill at least 20dp wide makes a one-digit count look round;
        // longer counts widen it.
        val badge = GradientDrawable()
        badge.cornerRadius = ViewUtils.dpToPx(10).toFloat()
        badge.setColor(0xFF2E7D32.toInt())
        unreadView.background = badge
        side.addView(dateView)
        side.addView(unreadView)
        addView(side, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Shows [conversation]; [selected] marks the row in selection mode. */
    fun configure(conversation: SmsConversation, selected: Boolean) {
        this.conversation = conversation
        val name = conversation.displayName
        // A null or empty display name falls back to the number.
        nameView.text = if (!name.isNullOrEmpty()) name else conversation.displayNumber
        messageView.text = ConversationUtils.getExtraData(context, conversation)

        val time = conversation.lastUpdateDate
        // A time of 0 or less leaves the date blank; a time from today shows only the clock time,
        // and any other day shows the date, both in the locale's short style.
        dateView.text = when {
            time <= 0 -> ""
            DateUtils.isToday(time) -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
            else -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(time))
        }

        val unread = conversation.unreadCount
        // The text is set even when the pill is hidden; a count of 0 hides it.
        unreadView.text = unread.toString()
        unreadView.visibility = if (unread > 0) VISIBLE else GONE

        // The badge's green at alpha 0x33 (about 20%) marks a selected row. Transparent is set
        // explicitly so that a reused row doesn't keep an old highlight.
        setBackgroundColor(if (selected) 0x332E7D32 else Color.TRANSPARENT)

        val extId = conversation.extId
        // Groups take the group avatar by jid. A positive ext id loads the stored contact's
        // picture. Anything else loads by jid as a single user.
        when {
            conversation.isGroup -> avatarView.loadAvatar(conversation.conversationJid, true)
            extId != null && extId > 0 -> avatarView.loadAvatar(extId)
            else -> avatarView.loadAvatar(conversation.conversationJid, false)
        }
    }

    companion object {
        /** The chats list and its avatars load off the main thread. */
        private const val ASYNC_LOADING = true

        @JvmStatic
        fun isAsyncLoading(): Boolean = ASYNC_LOADING

        @JvmStatic
        fun shouldLoadInBackground(): Boolean = ASYNC_LOADING
    }
}
