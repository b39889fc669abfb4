package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.CacheSizeAdapter
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.x2one.flow.R
import kotlin.concurrent.thread

/**
 * Data storage: how much media each conversation keeps (CacheSizeAdapter lists the totals and one
 * row per conversation, and clears media on request). The title shows the total in use.
 */
class DataStorageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.data_storage)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        // The conversations and their sizes are read off the main thread; the adapter is attached
        // once the sizes are there, since its conversation rows read them.
        thread {
            val conversations = NotificationEngine.getInstance().getStorageService().getAllConversations()
                    .filterIsInstance<SmsConversation>()
            // Each chat's sizes come from its files on disk as they are now.
            conversations.mapNotNull { it.conversationJid }.forEach { ConversationSize.measure(it) }
            val sizes = ConversationSize.getList()
            runOnUiThread {
                if (!isFinishing) {
                    val adapter = CacheSizeAdapter(this, this, conversations)
                    adapter.conversationSizes = sizes
                    recyclerView.adapter = adapter
                    setCaches(sizes)
                }
            }
        }
    }

    /** Shows the total of the given sizes under the title. */
    fun setCaches(caches: List<ConversationSize>?) {
        var total = 0L
        caches?.forEach { total += it.total }
        supportActionBar?.subtitle = PhoneNumberUtils.fileSizeReadable(total)
    }
}
