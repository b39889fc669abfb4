package com.zalrebex.zangi.screens.cache

import android.util.LruCache
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Messages already built for display, by msgId; an entry is dropped when its message changes, so
 * it is built afresh the next time it is shown.
 */
object MessageCacheHolder {

    class MessageCache : LruCache<String, ZangiMessage>(500) {
        fun addToCache(msgId: String, message: ZangiMessage) {
            put(msgId, message)
        }

        fun getFromCache(msgId: String): ZangiMessage? = get(msgId)

        fun removeFromCache(msgId: String) {
            remove(msgId)
        }
    }

    private val cache = MessageCache()

    @JvmStatic
    fun getCache(): MessageCache? = cache
}
