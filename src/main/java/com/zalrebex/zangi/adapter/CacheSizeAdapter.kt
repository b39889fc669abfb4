/*
 * Lists per-conversation media storage sizes in a RecyclerView. Position 0 is a totals row,
 * position 1 is a caption row, and each later position is a conversation row backed by
 * conversationSizes. Assigning conversationSizes refreshes every row; until it is set, the row
 * count follows the conversation list and rows show placeholders. A tap on the totals row or a
 * conversation row opens a storage dialog. The chosen labels are handled on a background thread
 * that zeroes the matching size fields, passes the matching media ids to storage and saves the
 * sizes, then reloads the list on the UI thread and hands it to DataStorageActivity.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.images.AvatarLoader
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.StorageAlertView
import com.x2one.flow.R
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.sdk25.coroutines.onClick
import kotlin.concurrent.thread

class CacheSizeAdapter(_context: Context, _activity: Activity, _zangiConversation: List<SmsConversation>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var context: Context
    private val tag = CacheSizeAdapter::class.java.simpleName
    private var conversations: List<SmsConversation>
    /**
     * Null until the sizes are loaded. The setter redraws every row, and the code only assigns it
     * inside runOnUiThread.
     */
    var conversationSizes: List<ConversationSize>? = null
        set(result) {
            field = result
            notifyDataSetChanged()
        }

    /**
     * View type for the totals row at position 0, even though it is named footer.
     */
    private val footerViewType = 1

    private val subViewType = 2

    private val cacheViewType = 3

    /**
     * One loader is shared by every conversation row and is created with chat_default_avatar.
     */
    private var avatarLoader: AvatarLoader
    /**
     * Holds the same context as context; the row components are built with it.
     */
    private var viewContext: Context

    /**
     * Used to post results back to the UI thread. When it is null, cleared sizes are saved but the
     * list on screen is not reloaded.
     */
    val activity: Activity?

    init {
        context = _context
        this.viewContext = context
        this.activity = _activity
        this.conversations = _zangiConversation
        this.avatarLoader = AvatarLoader(context, R.drawable.chat_default_avatar)
    }

    // Position 0 is the totals row, position 1 the caption, the rest are conversations.
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return footerViewType
        }
        return if (position == 1) {
            subViewType
        } else cacheViewType
    }

    /**
     * The click lambdas call this to resolve the localized labels they compare against.
     */
    fun getContext(): Context {
        return context
    }

    private fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            footerViewType -> createFooterViewHolder(parent)
            subViewType -> createSubViewHolder(parent)
            else -> createCacheViewHolder(parent)
        }
    }

    /**
     * The view is built with the parent's context but not attached to it, which leaves attaching
     * to RecyclerView.
     */
    private fun createFooterViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val ui: AnkoComponent<ViewGroup>
        ui = CacheFooterComponent(viewContext)
        val view = ui.createView(AnkoContext.create(parent.context, parent, false))
        return CacheFooterViewHolder(view)
    }

    private fun createSubViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val ui: AnkoComponent<ViewGroup>
        ui = IndicatorMessagesUi(viewContext)
        val view = ui.createView(AnkoContext.create(parent.context, parent, false))
        return SubTextViewHolder(view)
    }

    private fun createCacheViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val ui: AnkoComponent<ViewGroup>
        ui = ContactRowUi(viewContext)
        val view = ui.createView(AnkoContext.create(parent.context, parent, false))
        return CacheSizeViewHolder(view)
    }

    /**
     * Dispatches on holder.itemViewType, so each cast holds only because createItemViewHolder
     * builds the matching holder for each type.
     */
    private fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = holder.itemViewType
        if (viewType == footerViewType) {
            bindFooterViewHolder(holder as CacheFooterViewHolder)
        } else if (viewType == subViewType) {
            setMessagesIndicator(holder as SubTextViewHolder)
        } else {
            bindCacheViewHolder(holder as CacheSizeViewHolder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    // Tapping a conversation row offers to clear that conversation's cached media.
    private fun loadCacheSize(conversationJid: String, holder: CacheSizeViewHolder, size: ConversationSize) {
        // onClick replaces the listener on every bind, so a recycled row always acts on the jid
        // and size it was last bound with.
        holder.itemView.onClick {
            DialogUtils.showStorageAlert(getContext(), size, StorageAlertView.AlertType.CACHE_USAGE_MEDIA_TYPE, object : StorageAlertView.AlertDelegate {
                override fun onItemListSelected(strList: List<String>) {
                    // The storage calls and the size save run off the UI thread; only the list
                    // reload is posted back.
                    thread {
                        // Labels that match none of the four strings are ignored. For example,
                        // choosing photos and voice zeroes imagesSize and voiceSize and calls
                        // clearConversationMedia with 1 and then 4.
                        for (s in strList) {
                            if (s == getContext().getString(R.string.photos)) {
                                size.imagesSize = 0
                                clearConversationMedia(conversationJid, 1)
                            } else if (s == getContext().getString(R.string.videos)) {
                                size.videosSize = 0
                                clearConversationMedia(conversationJid, 2)
                            } else if (s == getContext().getString(R.string.files)) {
                                size.filesSize = 0
                                clearConversationMedia(conversationJid, 6)
                            } else if (s == getContext().getString(R.string.voice)) {
                                size.voiceSize = 0
                                clearConversationMedia(conversationJid, 4)
                            }
                        }
                        // The size is saved before the change event is posted and before the list
                        // is re-read, so the reload sees the zeroed fields.
                        ConversationSize.updateConversationSize(size)
                        notifyConversationChanged(conversationJid)
                        activity?.runOnUiThread {
                            conversationSizes = ConversationSize.getList()
                            // The setter above already calls notifyDataSetChanged; this call
                            // repeats it.
                            notifyDataSetChanged()
                            // The activity receives the same list the adapter now shows.
                            if (activity is DataStorageActivity) {
                                val activityData = activity as DataStorageActivity
                                activityData.setCaches(conversationSizes)
                            }
                        }
                    }
                }

                // Single-item selection has no effect in this dialog.
                override fun onItemSelected(itemStr: String) {

                }

            })
        }
    }

    /**
     * Posts CONVERSATION_CHANGED with the jid in an extra; the Intent only carries that extra.
     */
    private fun notifyConversationChanged(s:String?) {
        val bundle = Intent()
        bundle.putExtra("com.x2one.flow.c_jid", s);
        EventCenter.post(EventCenter.EventName.CONVERSATION_CHANGED, bundle);

    }

    /**
     * Fetches the media ids of the given type in one conversation, then calls
     * markConversationRead(mediaId, true) for each one.
     */
    private fun clearConversationMedia(s:String, type: Int) {
        val mediaIds = ZangiEngine.getInstance().storage.getMediaIds(s, type)
        for(mediaId in mediaIds) {
            ZangiEngine.getInstance().storage.markConversationRead(mediaId, true)
        }
    }

    /**
     * Same loop as clearConversationMedia, but the ids come from getMediaIdsByType, which takes
     * only the type and no conversation.
     */
    private fun clearMediaByType(tp: Int) {
        val mediaIds = ZangiEngine.getInstance().storage.getMediaIdsByType(tp)
        for(mediaId in mediaIds) {
            ZangiEngine.getInstance().storage.markConversationRead(mediaId, true)
        }
    }

    // Tapping the totals row clears the chosen media types in all conversations.
    private fun updateCacheSizes(holder: CacheFooterViewHolder) {
        // The sums are taken at bind time, so the dialog shows the totals from the list as it was
        // when the totals row was last bound.
        var imageSize = 0L
        var videoSize = 0L
        var filesSize = 0L
        var voiceSize = 0L
        for (size in conversationSizes.orEmpty()) {
            imageSize += size.imagesSize
            videoSize += size.videosSize
            filesSize += size.filesSize
            voiceSize += size.voiceSize
        }
        val conversationSize = ConversationSize(imageSize, videoSize, filesSize, voiceSize)
        holder.itemView.onClick {
            DialogUtils.showStorageAlert(getContext(), conversationSize, StorageAlertView.AlertType.CACHE_USAGE_MEDIA_TYPE, object : StorageAlertView.AlertDelegate {
                override fun onItemListSelected(strList: List<String>) {
                    thread {
                        // The label loop runs once per saved conversation. With three
                        // conversations and photos chosen, clearMediaByType(1) therefore runs
                        // three times.
                        for (size in ConversationSize.getList()) {
                            for (s in strList) {
                                if (s == getContext().getString(R.string.photos)) {
                                    size.imagesSize = 0
                                    clearMediaByType(1)
                                } else if (s == getContext().getString(R.string.videos)) {
                                    size.videosSize = 0
                                    clearMediaByType(2)
                                } else if (s == getContext().getString(R.string.files)) {
                                    size.filesSize = 0
                                    clearMediaByType(6)
                                } else if (s == getContext().getString(R.string.voice)) {
                                    size.voiceSize = 0
                                    clearMediaByType(4)
                                }
                            }
                            ConversationSize.updateConversationSize(size)
                        }
                        // The list is read on the background thread. It is then assigned on the UI
                        // thread, where the setter redraws the rows.
                        val conversationSizesv2 = ConversationSize.getList()
                        activity?.runOnUiThread {
                            conversationSizes = conversationSizesv2
                            if (activity is DataStorageActivity) {
                                val activityData = activity as DataStorageActivity
                                activityData.setCaches(conversationSizes)
                            }
                        }
                    }
                }

                override fun onItemSelected(itemStr: String) {

                }
            })
        }
    }

    /**
     * Sums each entry's total for the summary. For example, totals of 1024 and 2048 pass 3072 to
     * fileSizeReadable. With no sizes yet, the summary is empty.
     */
    private fun bindFooterViewHolder(holder: CacheFooterViewHolder) {
        var summaryText = ""
        conversationSizes?.let {
            var size = 0L
            for (tmpSize in it) {
                size += tmpSize.total
            }
            summaryText = PhoneNumberUtils.fileSizeReadable(size)
        }
        // Reattaches the clear-all click handler on every bind, with totals recomputed from the
        // current list.
        updateCacheSizes(holder)
        holder.bind(summaryText)
    }

    private fun setMessagesIndicator(holder: SubTextViewHolder) {
        val subText = viewContext.resources.getString(R.string.indicator_messages)
        holder.setSubText(subText)
    }

    private fun bindCacheViewHolder(holder: CacheSizeViewHolder, position: Int) {
        // Conversation rows start at position 2, so position 2 reads index 0; until the sizes
        // arrive the row shows its spinner.
        val size = conversationSizes?.getOrNull(position - 2)
        if (size == null) {
            holder.bindSize(viewContext, null, avatarLoader)
            return
        }
        // Looks up the stored conversation for the size's jid. When none is found, the clear
        // action uses size.jid itself.
        val engine = NotificationEngine.getInstance()

        val conversation = engine.storage.getConversationByChat(size.jid)
        val conversationJid = conversation?.conversationJid ?: size.jid
        loadCacheSize(conversationJid, holder, size)
        holder.bindSize(viewContext, size, avatarLoader)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemViewHolder(holder, position)
    }

    /**
     * Two fixed rows come before the conversation rows. With 3 sizes the count is 5; before the
     * sizes load, it is the conversation count plus 2.
     */
    override fun getItemCount(): Int {
        conversationSizes?.let {
            return it.size + 2
        }
        return conversations.size + 2
    }

}
