package com.zalrebex.zangi.mediabrowser.adapter

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.x2one.flow.R
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.CGRect
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.mediabrowser.BottomBar
import com.zalrebex.zangi.screens.cache.AvatarCache
import com.zalrebex.zangi.screens.sms.TouchImageView
import com.zalrebex.zangi.utils.DimensionUtils
import java.io.File

/**
 * Pages of the media browser, one per photo/video message: the picture, pinch-zoomable (the file
 * once it is on disk, else its thumbnail), a play button on videos (opens the video in a player), and a spinner
 * while the file is being transferred. A tap on a page shows or hides the toolbar and bottom bar;
 * the drag-to-dismiss listener goes on every page.
 */
class MediaPagerAdapter(
        private val activity: AppCompatActivity,
        messages: MutableList<ZangiMessage>?,
        private val pager: ViewPager,
        private val actionBar: ActionBar?,
        private val bottomBar: BottomBar?
) : PagerAdapter() {

    /** Told whether sharing and forwarding make sense for the page on screen (its file is there). */
    interface MediaPagerAdapterListener {
        fun setIconsVisibility(isVisible: Boolean)
    }

    @JvmField
    var listener: MediaPagerAdapterListener? = null

    private val messages: MutableList<ZangiMessage> = messages ?: ArrayList()
    private val messageMap = LinkedHashMap<String, ZangiMessage>()
    private val transferIds = HashMap<String, Int>()
    private var imageLoader: AvatarCache? = null
    private var swipeListener: View.OnTouchListener? = null
    private var currentPosition = 0
    private var barsShown = true

    init {
        for (m in this.messages) {
            m.getMsgId()?.let { messageMap[it] = m }
        }
    }

    fun getMessages(): MutableList<ZangiMessage> = messages

    fun getItemAt(position: Int): ZangiMessage? = if (position in messages.indices) messages[position] else null

    fun getMessage(position: Int): ZangiMessage? = getItemAt(position)

    /** The messages by id; an id removed here counts as deleted. */
    fun getMessageMap(): MutableMap<String, ZangiMessage> = messageMap

    fun getMessageIds(): MutableSet<String> = messageMap.keys

    fun setImageLoader(loader: AvatarCache?) {
        imageLoader = loader
        notifyDataSetChanged()
    }

    fun setAvatarCache(loader: AvatarCache?) = setImageLoader(loader)

    fun setSwipeListener(listener: View.OnTouchListener?) {
        swipeListener = listener
        notifyDataSetChanged()
    }

    /** The page on screen changed: the share/forward icons follow whether its file is there. */
    fun setCurrentPosition(position: Int) {
        currentPosition = position
        listener?.setIconsVisibility(hasFile(getItemAt(position)))
    }

    fun onPageChanged(position: Int) = setCurrentPosition(position)

    /** A transfer started for the message: its page shows a spinner until the file is there. */
    fun setTransferId(msgId: String?, transferId: Int) {
        msgId ?: return
        transferIds[msgId] = transferId
        notifyDataSetChanged()
    }

    /** The GIF on screen (its Giphy id and URLs), or null when the page is not a GIF. */
    fun getCurrentGif(): GiphyResult? {
        val message = getItemAt(pager.currentItem) ?: return null
        if (!message.isValidGif()) return null
        val extra = message.getExtra()
        return GiphyResult(message.getFileRemotePath(), GifModel.getGifUrl(extra), GifModel.getPreviewUrl(extra), 0f, 0f, CGRect.zero())
    }

    fun getCurrentGiphy(): GiphyResult? = getCurrentGif()

    override fun getCount(): Int = messages.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun getItemPosition(item: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val message = messages[position]
        val page = FrameLayout(activity)
        val image = TouchImageView(activity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        page.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val loader = imageLoader
        if (loader != null) {
            loader.loadImage(message, image, R.drawable.shared_media_placeholder)
        } else {
            image.setImageBitmap(message.getThumbnail(activity))
        }
        image.setOnClickListener { toggleBars() }
        swipeListener?.let { image.setOnTouchListener(it) }

        val size = DimensionUtils.dpToPx(64)
        if (isVideo(message)) {
            val play = ImageView(activity)
            play.setImageResource(R.drawable.ic_media_play)
            play.setOnClickListener { playVideo(message) }
            page.addView(play, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
        if (transferIds.containsKey(message.getMsgId()) && !hasFile(message)) {
            page.addView(ProgressBar(activity), FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    private fun toggleBars() {
        barsShown = !barsShown
        if (barsShown) actionBar?.show() else actionBar?.hide()
        bottomBar?.visibility = if (barsShown) View.VISIBLE else View.GONE
    }

    private fun isVideo(message: ZangiMessage): Boolean =
            message.getMsgType() == ZangiMessage.MessageType.VIDEO || message.getMsgType() == ZangiMessage.MessageType.THUMB_VIDEO

    private fun hasFile(message: ZangiMessage?): Boolean {
        val path = message?.getFilePath() ?: return false
        return File(path).exists()
    }

    private fun playVideo(message: ZangiMessage) {
        val path = message.getFilePath() ?: return
        val file = File(path)
        if (!file.exists()) return
        val uri: Uri = try {
            FileProvider.getUriForFile(activity, "com.x2one.flow.provider", file)
        } catch (e: IllegalArgumentException) {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "video/*")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no player on the device
        }
    }
}
