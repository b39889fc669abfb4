/*
 * Shows a three-column grid of the media messages stored for each chat jid passed in the intent,
 * and opens the gallery browser on a tap. loadMedia gathers and sorts the messages on the main
 * executor, then replaces the messages list on the UI thread, where the adapter reads it.
 * openBrowser hands a copy of that list and the tapped index to ApplicationGalleryBrowser.
 * sInstance is set in onCreate and cleared in onDestroy only by the instance it names.
 */
package com.zalrebex.zangi.screens.shared.media

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.x2one.flow.R
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.cache.AvatarCache
import java.io.File
import java.io.Serializable

/**
 * The photos and videos shared in the chats named by the extra userPhoneNumberForMediaKey (one or
 * several jids), newest first, as a grid; a tap opens them in the gallery browser at that item.
 */
class SharedMediaActivity : AppCompatActivity() {

    private val messages = ArrayList<ZangiMessage>()
    private lateinit var grid: RecyclerView
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shared_media_activity)
        sInstance = this
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.shared_media_title)
        grid = findViewById<RecyclerView>(R.id.shared_media_grid)!!
        emptyText = findViewById<TextView>(R.id.shared_media_empty)!!
        grid.layoutManager = GridLayoutManager(this, 3)
        grid.adapter = MediaAdapter()
        // A missing extra gives null, which loadMedia turns into an empty grid with the empty text
        // shown.
        loadMedia(intent?.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey))
    }

    private fun loadMedia(jids: Array<String>?) {
        ZangiApplication.getMainExecutor().execute {
            val found = ArrayList<ZangiMessage>()
            // Null entries and repeated jids are dropped, so a chat named twice adds its messages
            // once.
            jids?.filterNotNull()?.distinct()?.forEach { jid ->
                found.addAll(ZangiEngine.getInstance().getStorageService().getMediaMessages(jid, false))
            }
            // Newest first; a message with no time counts as 0 and sinks to the end.
            found.sortByDescending { it.getTime() ?: 0L }
            // The list and the views change only here, on the UI thread; the empty text shows when
            // no jid yielded any message.
            runOnUiThread {
                messages.clear()
                messages.addAll(found)
                grid.adapter?.notifyDataSetChanged()
                emptyText.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun openBrowser(position: Int) {
        val intent = Intent(this, ApplicationGalleryBrowser::class.java)
        intent.putExtra(AppConstants.isFromSharedMediaKey, true)
        // A copy of the list in grid order goes in, so the passed position points at the tapped
        // item.
        intent.putExtra(AppConstants.zangiFileMessagesArrayKey, ArrayList(messages) as Serializable)
        intent.putExtra(AppConstants.padgerAdapterPositionKey, position)
        startActivity(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Clears the shared reference only if it still names this instance, so a newer screen
        // created meanwhile keeps it.
        if (sInstance === this) sInstance = null
        super.onDestroy()
    }

    private inner class MediaAdapter : RecyclerView.Adapter<MediaHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaHolder =
                MediaHolder(layoutInflater.inflate(R.layout.shared_media_item, parent, false))

        override fun getItemCount(): Int = messages.size

        override fun onBindViewHolder(holder: MediaHolder, position: Int) {
            val message = messages[position]
            val file = message.getFilePath()
            // The full file is shown only for an image whose file still exists; videos and images
            // with a missing file fall back to the thumbnail path.
            val path = if (file != null && File(file).exists() && message.getMsgType() == ZangiMessage.MessageType.IMAGE) file else message.getThumbPath()
            AvatarCache.getInstance().loadImage(path, holder.image, R.drawable.shared_media_placeholder)
            holder.videoMark.visibility = if (message.getMsgType() == ZangiMessage.MessageType.VIDEO
                    || message.getMsgType() == ZangiMessage.MessageType.THUMB_VIDEO) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // The position is read at click time rather than bind time, so the right item
                // opens after the list changes; NO_POSITION, for a holder being removed, is
                // ignored.
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) openBrowser(pos)
            }
        }
    }

    private class MediaHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.shared_media_image)!!
        val videoMark: View = view.findViewById<View>(R.id.shared_media_video_mark)!!
    }

    companion object {
        /** The screen while it is open. */
        @JvmField
        var sInstance: SharedMediaActivity? = null
    }
}
