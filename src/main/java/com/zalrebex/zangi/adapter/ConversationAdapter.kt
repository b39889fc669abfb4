package com.zalrebex.zangi.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ConnectionService
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.items.EmoticonImageGetter
import com.zalrebex.zangi.items.conversationAdapterItems.BuildViewSystemInvite
import com.zalrebex.zangi.screens.ReplyedView
import com.zalrebex.zangi.screens.c.StickerCache
import com.zalrebex.zangi.screens.c.StickerLoader
import com.zalrebex.zangi.screens.cache.MessageCacheHolder
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.utils.ConversationUtils
import com.zalrebex.zangi.utils.DateFormatter
import com.x2one.flow.R
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The message list of a conversation, oldest first: one bubble per message (incoming on the left,
 * outgoing on the right unless switchToLeft), with the sender of group messages, the replied-to message, the body by
 * type, and the time with the delivery state. A tap on a photo or video opens the media browser,
 * a long press hands the message's actions to the conversation screen. Messages can be selected
 * (after "forward" from the actions); the selection bar's buttons act on the selected ones.
 */
class ConversationAdapter(context: Context?, private val activity: Activity?, private val listFragment: SelectionListener?) : BaseAdapter() {

    /** What the list needs from the conversation screen. */
    interface MessageListener {
        fun onMessageSelected(selected: Boolean, zangiMessage: ZangiMessage)

        fun isBusy(): Boolean

        fun stopRecordingPlayback()

        fun onPanelClosed()

        fun canManageGroup(): Boolean

        fun setTransparentLayerVisible(visible: Boolean?)

        fun onMessageLoaded(messageId: Long)

        fun onSenderClick(v: View, message: ZangiMessage)

        fun onEditMessage(message: ZangiMessage)

        fun hideNewMessageInfo()

        fun resetInput()

        fun showNewMessageInfo(infoClickListener: View.OnClickListener)

        fun setBottomPanelVisible(visible: Boolean)

        fun refreshMessage(zangiMessage: ZangiMessage)

        fun getNewMessageInfoView(): TextView?

        fun clearMessageInput()

        fun openMediaBrowser(view: View, message: ZangiMessage)

        fun registerImageUrl(url: String?, view: ImageView?)
    }

    /** The picture of an image message; GIFs can be started and stopped. */
    open class ImageViewHolder(val image: SimpleDraweeView) {
        fun playGif() {
            image.controller?.animatable?.start()
        }

        fun stopGif() {
            image.controller?.animatable?.stop()
        }
    }

    class ImageIncomingViewHolder(image: SimpleDraweeView) : ImageViewHolder(image)

    class ImageOutgoingViewHolder(image: SimpleDraweeView) : ImageViewHolder(image)

    private val context: Context = context ?: activity ?: ZangiApplication.getContext()

    val items = ArrayList<ZangiMessage>()
    var delegate: MessageListener? = null
    /** The chat setting "my messages on the left": outgoing bubbles on the left too. */
    var switchToLeft = false
    private var clickHandler: ConversationListenerB? = null

    /** Measured bubble widths by msgId, dropped when a message changes. */
    val dynamicWidthMap = HashMap<String, Int>()

    /** Message texts with their smileys drawn, by msgId. */
    val smiliesMap = HashMap<String, CharSequence>()

    var currentSearchedMessageId: Long = -1
    private var searchBy: InputState = InputState.NONE
    private var searchKey: String = ""
    private var unreadMessagesCount = 0
    /** The first message that was unread when the chat was opened: the unread header stands above it. */
    private var firstUnreadId: String? = null
    private var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    private var editedMessageId: String? = null
    private val selectedIds = LinkedHashSet<String>()
    private val compressionProgress = HashMap<String, Int>()

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ZangiMessage = items[position]

    override fun getItemId(position: Int): Long = items[position].id

    fun setMessageClickHandler(handler: ConversationListenerB?) {
        clickHandler = handler
    }

    fun setSearchBy(mode: InputState) {
        searchBy = mode
    }

    /** Message texts containing [key] are highlighted (message search only). */
    fun setSearchKey(key: String, mode: InputState?) {
        searchKey = key
        if (mode != null) searchBy = mode
    }

    fun setUnreadMessagesCount(count: Int) {
        unreadMessagesCount = count
        firstUnreadId = null
    }

    fun setScrollStete(state: Int) {
        scrollState = state
    }

    /** With [append] the messages join the shown ones (each msgId once), else they replace them. Edit records are not shown. */
    fun setItems(messages: List<ZangiMessage>, append: Boolean) {
        if (!append) items.clear()
        for (message in messages) {
            if (message.msgTypeOrdinal == ZangiMessage.MessageType.EDIT_MESSAGE.code) continue
            val index = indexOf(message.msgId)
            if (index >= 0) items[index] = message else items.add(message)
        }
        items.sortBy { it.time ?: 0L }
        if (unreadMessagesCount > 0 && firstUnreadId == null) firstUnreadId = items.firstOrNull { it.isUnread }?.msgId
        notifyDataSetChanged()
    }

    /** A new message at the end. While the list is scrolled up, an incoming one is announced instead of scrolled to. */
    fun addItem(message: ZangiMessage?) {
        if (message == null || message.msgTypeOrdinal == ZangiMessage.MessageType.EDIT_MESSAGE.code) return
        val index = indexOf(message.msgId)
        if (index >= 0) {
            items[index] = message
            notifyDataSetChanged()
            return
        }
        items.add(message)
        notifyDataSetChanged()
        val listView = listFragment?.listView
        val atBottom = listView == null || listView.lastVisiblePosition >= items.size - 2
        if (message.isIncoming && !atBottom) {
            delegate?.showNewMessageInfo(View.OnClickListener {
                delegate?.hideNewMessageInfo()
                scrollToBottom()
            })
        } else {
            scrollToBottom()
        }
    }

    /** The message's row shows its new state; a message of this chat not shown yet (just sent) is added. */
    fun updateItem(message: ZangiMessage?) {
        if (message == null) return
        val index = indexOf(message.msgId)
        if (index < 0) {
            val jid = listFragment?.fragmentRef?.get()?.getConversation()?.conversationJid
            if (jid == null || jid == message.getChat()) addItem(message)
            return
        }
        items[index] = message
        dynamicWidthMap.remove(message.msgId)
        smiliesMap.remove(message.msgId)
        notifyDataSetChanged()
    }

    /** The message shown under [oldId] (e.g. before the server gave its id) becomes [message]. */
    fun replaceMessage(oldId: String, message: ZangiMessage) {
        val index = indexOf(oldId)
        if (index >= 0) {
            items[index] = message
        } else if (indexOf(message.msgId) < 0) {
            items.add(message)
        }
        dynamicWidthMap.remove(oldId)
        smiliesMap.remove(oldId)
        notifyDataSetChanged()
    }

    private fun indexOf(msgId: String?): Int {
        if (msgId == null) return -1
        return items.indexOfFirst { it.msgId == msgId }
    }

    fun notifyDataSetChanged(scrollToEnd: Boolean) {
        notifyDataSetChanged()
        if (scrollToEnd) scrollToBottom()
    }

    private fun scrollToBottom() {
        val listView = listFragment?.listView ?: return
        listView.post { listView.setSelection(count - 1) }
    }

    /** Voice rows redraw their play state. */
    fun updatePlayItems() {
        notifyDataSetChanged()
    }

    /** The video being compressed before upload shows its progress. */
    fun updateVideoCompressionItem(msgId: String, type: ConnectionService.ConnectionEventType, code: Int) {
        compressionProgress[msgId] = code
        notifyDataSetChanged()
    }

    // ---- actions on messages

    fun copyToClipboard(text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text ?: ""))
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    /** The message's sending, delivery and time details. */
    fun showGroupMessageInfo(message: ZangiMessage) {
        val state = when {
            message.isIncoming -> R.string.message_state_received
            message.isDelivered -> R.string.message_state_delivered
            message.isInSendingProcess -> R.string.message_state_sending
            else -> R.string.message_state_sent
        }
        val time = DateFormat.getDateTimeInstance().format(Date(message.time ?: 0L))
        val host = activity ?: return
        AlertDialog.Builder(host)
                .setTitle(R.string.msg_status_info)
                .setMessage(host.getString(state) + "\n" + time)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    /** The message goes into the input to be edited. */
    fun editSelectedMessage(message: ZangiMessage) {
        editedMessageId = message.msgId
        notifyDataSetChanged()
        delegate?.onEditMessage(message)
    }

    fun finishEdit() {
        editedMessageId = null
        notifyDataSetChanged()
    }

    /** The message is selected for forwarding; more can be tapped before the bar's forward button. */
    fun forwardSelectedMessage(message: ZangiMessage) {
        val msgId = message.msgId ?: return
        selectedIds.add(msgId)
        onSelectionChanged()
    }

    /** The message leaves the list and the store. */
    fun deleteSelectedMessage(message: ZangiMessage) {
        delegate?.stopRecordingPlayback()
        val db = DatabaseProvider.getWritableDatabase(context)
        db?.delete("message", "msgId = ?", arrayOf(message.msgId))
        // The chat's row shows the newest message still shown and its time (edit records are not shown), in its place by that time.
        val messaging = ZangiEngine.getInstance().getConversationService()
        val conversation = messaging.getConversation(message.chat)
        if (conversation != null && conversation.lastMessageId == message.id) {
            val last = items.lastOrNull { it.msgId != message.msgId }
            conversation.lastMessageId = last?.id ?: 0L
            conversation.lastMessage = last
            if (last != null) conversation.lastUpdateDate = last.time ?: 0L
            messaging.updateConversation(conversation)
        }
        val changed = Intent()
        changed.putExtra("com.x2one.flow.c_jid", message.chat)
        changed.putExtra("com.x2one.flow.c_update_position", true)
        EventCenter.post(EventCenter.EventName.CONVERSATION_CHANGED, changed)
        val index = indexOf(message.msgId)
        if (index >= 0) items.removeAt(index)
        selectedIds.remove(message.msgId)
        dynamicWidthMap.remove(message.msgId)
        smiliesMap.remove(message.msgId)
        notifyDataSetChanged()
    }

    private fun selectedMessages(): List<ZangiMessage> = items.filter { selectedIds.contains(it.msgId) }

    private fun toggleSelection(message: ZangiMessage) {
        val msgId = message.msgId ?: return
        if (!selectedIds.remove(msgId)) selectedIds.add(msgId)
        onSelectionChanged()
    }

    /** The conversation screen's selection bar follows the selection. */
    private fun onSelectionChanged() {
        notifyDataSetChanged()
        val screen = listFragment?.fragmentRef?.get() ?: return
        val selected = selectedMessages()
        screen.setListPosition(selected.size)
        if (selected.isNotEmpty()) {
            screen.setCopyButtonVisible(selected.all { it.msgTypeOrdinal == 0 })
            screen.setBlocked(selected.size == 1 && !selected[0].isIncoming)
        }
    }

    private fun clearSelection() {
        selectedIds.clear()
        onSelectionChanged()
    }

    fun onMenuCloseButtonClick() {
        clearSelection()
    }

    fun onMenuCopyButtonClick() {
        copyToClipboard(selectedMessages().joinToString("\n") { it.msg ?: "" })
        clearSelection()
    }

    fun onMenuInfoButtonClick() {
        selectedMessages().firstOrNull()?.let { showGroupMessageInfo(it) }
        clearSelection()
    }

    fun onMenuReplyButtonClick() {
        selectedMessages().firstOrNull()?.let { delegate?.onMessageSelected(true, it) }
        clearSelection()
    }

    /** The selected messages go to the forward screen, which asks for the chat. */
    fun onMenuForwardButtonClick() {
        val ids = ArrayList(selectedMessages().mapNotNull { it.msgId })
        clearSelection()
        if (ids.isEmpty()) return
        val intent = Intent()
        intent.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey, ids)
        intent.putExtra(AppConstants.forwardMessageTitleKey, R.string.forward_title)
        ZangiEngine.getInstance().getScreenService().showFragment(ForwardMessageFragment::class.java, intent, activity, false)
    }

    fun onMenuDeleteButtonClick() {
        val selected = selectedMessages()
        clearSelection()
        for (message in selected) deleteSelectedMessage(message)
    }

    // ---- rows

    private fun dp(value: Int) = ViewUtils.dpToPx(value)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val message = items[position]
        if (message.zangiMessageInfo == null) delegate?.refreshMessage(message)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.setPadding(dp(8), dp(2), dp(8), dp(2))

        // The day header above the first message of each day, and the unread header.
        val time = message.time ?: 0L
        if (position == 0 || DateFormatter.format(items[position - 1].time ?: 0L) != DateFormatter.format(time)) {
            row.addView(centeredLabel(DateFormatter.format(time)))
        }
        if (unreadMessagesCount > 0 && message.msgId == firstUnreadId) {
            row.addView(centeredLabel(context.resources.getQuantityString(R.plurals.unread_messages, unreadMessagesCount, unreadMessagesCount)))
        }

        if (message.msgTypeOrdinal == ZangiMessage.MessageType.MESSAGE_TYPE_CONTACT_JOIN.code) {
            row.addView(systemInvite(message))
            return row
        }
        if (message.msgTypeOrdinal in 9..14) {
            row.addView(centeredLabel(message.msg ?: ""))
            return row
        }

        val bubble = LinearLayout(context)
        bubble.orientation = LinearLayout.VERTICAL
        bubble.setPadding(dp(10), dp(6), dp(10), dp(6))
        bubble.setBackgroundResource(if (message.isIncoming) R.drawable.conversation_bubble_incoming_shape else R.drawable.conversation_bubble_outgoing_shape)
        val bubbleParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bubbleParams.gravity = if (message.isIncoming || switchToLeft) Gravity.START else Gravity.END
        row.addView(bubble, bubbleParams)

        if (message.isIncoming && message.isGroup) {
            val sender = TextView(context)
            // As the chats list and the notification name a sender: the contact's name, else "+number".
            sender.text = message.from?.let { ZangiEngine.getInstance().getContactService().getContact(it)?.name ?: "+$it" } ?: ""
            sender.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            sender.setOnClickListener { delegate?.onSenderClick(it, message) }
            bubble.addView(sender)
        }
        val reply = message.replyMessage
        if (reply != null) {
            val replyView = ReplyedView(context, null, 0)
            val smiles = HashMap<String, android.text.Spanned>()
            val replyText = smiliesMap[reply.msgId]
            if (replyText is android.text.Spanned && reply.msgId != null) smiles[reply.msgId] = replyText
            replyView.configureView(message, smiles)
            replyView.delegate = object : ReplyedView.ReplyViewListener {
                override fun onReplyViewClick(replyView: ReplyedView) {
                    val id = replyView.rel
                    if (id >= 0) delegate?.onMessageLoaded(id)
                }
            }
            bubble.addView(replyView, LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        addBody(bubble, message)

        val footer = TextView(context)
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        footer.setTextColor(ContextCompat.getColor(context, R.color.color_gray))
        var footerText = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(time))
        if (message.isEdited) footerText = context.getString(R.string.edited) + " " + footerText
        if (!message.isIncoming) {
            footerText += "  " + when {
                message.isDelivered -> "\u2713\u2713"
                message.isInSendingProcess -> "\u231B"
                else -> "\u2713"
            }
        }
        footer.text = footerText
        footer.gravity = Gravity.END
        bubble.addView(footer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val msgId = message.msgId
        when {
            msgId != null && selectedIds.contains(msgId) -> row.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_selected_row_color))
            msgId != null && msgId == editedMessageId -> row.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_selected_row_color))
            message.id == currentSearchedMessageId -> row.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_searched_row_color))
            else -> row.setBackgroundColor(Color.TRANSPARENT)
        }
        if (msgId != null && contentWidth() > 0) dynamicWidthMap[msgId] = contentWidth()

        bubble.setOnClickListener { onRowClick(it, message) }
        bubble.setOnLongClickListener {
            onRowLongClick(message)
            true
        }
        return row
    }

    /** How wide a message may be drawn, as the conversation screen tells (0 = no limit). */
    private fun contentWidth(): Int = (clickHandler as? ConversationListenerA)?.getContentWidth() ?: 0

    private fun centeredLabel(text: String): TextView {
        val label = TextView(context)
        label.text = text
        label.gravity = Gravity.CENTER
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        label.setTextColor(ContextCompat.getColor(context, R.color.color_gray))
        label.setPadding(0, dp(6), 0, dp(6))
        label.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return label
    }

    private fun systemInvite(message: ZangiMessage): View {
        val invite = BuildViewSystemInvite(context)
        invite.findViewById<TextView>(R.id.system_incoming_message)?.text = message.msg ?: ""
        invite.findViewById<TextView>(R.id.system_message_date)?.text =
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.time ?: 0L))
        invite.findViewById<View>(R.id.system_invite_button)?.setOnClickListener {
            clickHandler?.onMenuItemsReceived(listOf(R.string.invite), message)
        }
        return invite
    }

    private fun addBody(bubble: LinearLayout, message: ZangiMessage) {
        when (message.msgTypeOrdinal) {
            1, 2 -> addPicture(bubble, message)
            4 -> addVoice(bubble, message)
            3 -> addLabel(bubble, if (TextUtils.isEmpty(message.msg)) context.getString(R.string.location_title) else message.msg)
            5 -> addSticker(bubble, message)
            6 -> addLabel(bubble, "\uD83D\uDCC4 " + (message.msg ?: context.getString(R.string.file_title)))
            25 -> addLabel(bubble, "\uD83D\uDC64 " + (message.msg ?: context.getString(R.string.indicator_contacts)))
            15 -> addLabel(bubble, context.getString(R.string.deleted_message_title_for_reply_messages))
            else -> addLabel(bubble, textOf(message))
        }
    }

    /** The text with its smileys drawn (kept in smiliesMap) and the search key highlighted. */
    private fun textOf(message: ZangiMessage): CharSequence {
        val msg = message.msg ?: return ""
        val msgId = message.msgId
        var text: CharSequence = msg
        // A message evicted from the message cache (it changed) is built afresh.
        val cache = MessageCacheHolder.getCache()
        if (msgId != null && cache != null && cache.getFromCache(msgId) == null) {
            smiliesMap.remove(msgId)
            cache.addToCache(msgId, message)
        }
        if (msgId != null && smiliesMap.containsKey(msgId)) {
            text = smiliesMap[msgId]!!
        } else if (message.zangiMessageInfo?.hasSmile == 1) {
            val html = StringBuilder()
            if (ConversationUtils.parseHtml(msg, html)) {
                text = Html.fromHtml(html.toString(), EmoticonImageGetter(context.resources, false), null)
                if (msgId != null) smiliesMap[msgId] = text
            }
        }
        if (searchBy == InputState.MESSAGE && searchKey.isNotEmpty()) {
            val start = text.toString().indexOf(searchKey, ignoreCase = true)
            if (start >= 0) {
                val spannable = SpannableString(text)
                spannable.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.conversation_searched_row_color)),
                        start, start + searchKey.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = spannable
            }
        }
        return text
    }

    private fun addLabel(bubble: LinearLayout, text: CharSequence?) {
        val body = TextView(context)
        body.text = text ?: ""
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        body.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        if (contentWidth() > 0) body.maxWidth = contentWidth()
        bubble.addView(body)
    }

    private fun addPicture(bubble: LinearLayout, message: ZangiMessage) {
        val image = SimpleDraweeView(context)
        val size = dp(180)
        val path = if (message.isGif) FileUtils.getGifFile(message.fileRemotePath)?.path else message.filePath
        val uri = when {
            path != null && File(path).exists() -> Uri.fromFile(File(path))
            !TextUtils.isEmpty(message.imageUrl) -> Uri.parse(message.imageUrl)
            else -> null
        }
        if (uri != null) {
            image.controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(message.isGif).build()
            delegate?.registerImageUrl(uri.toString(), image)
        } else {
            image.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray))
        }
        image.tag = if (message.isIncoming) ImageIncomingViewHolder(image) else ImageOutgoingViewHolder(image)
        image.setOnClickListener { delegate?.openMediaBrowser(it, message) }
        image.setOnLongClickListener {
            onRowLongClick(message)
            true
        }
        bubble.addView(image, LinearLayout.LayoutParams(size, size))
        val progress = compressionProgress[message.msgId]
        if (message.msgTypeOrdinal == 2 && progress != null && progress in 0..99) {
            addLabel(bubble, "$progress%")
        }
        if (!TextUtils.isEmpty(message.msg) && !message.isGif) addLabel(bubble, message.msg)
    }

    /** The sticker's picture: at once when the StickerCache knows its file, else as StickerLoader reads it. */
    private fun addSticker(bubble: LinearLayout, message: ZangiMessage) {
        val sticker = ImageView(context)
        sticker.contentDescription = context.getString(R.string.sticker_message)
        val cache = StickerCache(context)
        val cached = message.msgInfo?.let { cache.getCache()[it] as String? }
        if (cached != null) cache.showCached(cached, sticker, R.drawable.sticker_loading) else StickerLoader(context).load(message, sticker, R.drawable.sticker_loading)
        bubble.addView(sticker, LinearLayout.LayoutParams(dp(120), dp(120)))
    }

    private fun addVoice(bubble: LinearLayout, message: ZangiMessage) {
        val recordService = ZangiEngine.getInstance().getRecordService()
        val line = LinearLayout(context)
        line.orientation = LinearLayout.HORIZONTAL
        line.gravity = Gravity.CENTER_VERTICAL
        val play = ImageView(context)
        val playing = recordService.isPlaying && recordService.playingMsgId == message.msgId
        play.setImageResource(if (playing) R.drawable.pause_voice else R.drawable.play_voice)
        play.setOnClickListener {
            if (delegate?.isBusy() == true) delegate?.onPanelClosed()
            recordService.togglePlayback(message.filePath, message.msgId, it)
            notifyDataSetChanged()
        }
        line.addView(play, LinearLayout.LayoutParams(dp(36), dp(36)))
        val duration = TextView(context)
        duration.text = if (playing) recordService.currentPlayTime else context.getString(R.string.voice)
        duration.setPadding(dp(8), 0, 0, 0)
        line.addView(duration)
        bubble.addView(line)
    }

    private fun onRowClick(view: View, message: ZangiMessage) {
        if (selectedIds.isNotEmpty()) {
            toggleSelection(message)
            return
        }
        if (delegate?.isBusy() == true) {
            delegate?.onPanelClosed()
        }
    }

    /** The message's actions (string ids of the action rows) go to the conversation screen. */
    private fun onRowLongClick(message: ZangiMessage) {
        if (selectedIds.isNotEmpty()) {
            toggleSelection(message)
            return
        }
        val actions = ArrayList<Int>()
        actions.add(R.string.reply)
        if (message.msgTypeOrdinal == 0) actions.add(R.string.copy_title_message)
        actions.add(R.string.forward_title)
        if (!message.isIncoming && message.msgTypeOrdinal == 0) actions.add(R.string.edit)
        if (!message.isIncoming) actions.add(R.string.msg_status_info)
        actions.add(R.string.delete)
        clickHandler?.onMenuItemsReceived(actions, message)
    }
}
