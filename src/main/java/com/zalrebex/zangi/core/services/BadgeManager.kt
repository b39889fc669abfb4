package com.zalrebex.zangi.core.services

import android.content.Intent
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Holds the app badge count. The first access runs updateCount, which loads the count from storage
 * and posts a badge event.
 */
object BadgeManager {

    private val tag: String = BadgeManager::class.java.canonicalName
    private val lock = Any()

    var badgeCount: Int = 0
        private set

    init {
        updateCount()
    }

    /**
     * A null conversation is ignored. The count drops by its unread count at once, under the lock.
     * The shortcut badge and the storage removal follow later on the main executor.
     */
    fun onMessageRemoved(conversation: SmsConversation?) {
        conversation?.let {
            synchronized(lock) {
                badgeCount -= it.unreadCount
                ZangiApplication.getMainExecutor().execute(BadgeUpdateRunnable(it))
            }
        }
    }

    private class BadgeUpdateRunnable constructor(private val conversation: SmsConversation) : Runnable {
        override fun run() {
            // The badge is applied before the conversation leaves storage, using the count already
            // reduced above.
            applyShortcutBadge()
            val engine = ZangiEngine.getInstance()
            engine.storage.removeConversation(conversation.conversationJid)
            // This event carries the removed conversation's jid.
            ZangiApplication.getMainHandler().post { sendBadgeIntent(conversation.conversationJid) }
        }
    }

    fun updateCount(jid: String? = null) {
        synchronized(lock) {
            val engine = ZangiEngine.getInstance()
            // This overwrites any running total with storage's unread count.
            badgeCount = engine.storage.unreadCount
            // The app icon follows the count as the tab badge does (not only when home resumes).
            applyShortcutBadge()
            // The badge broadcast carries the conversation's jid when one is given.
            sendBadgeIntent(jid)
        }
    }

    /** The conversation was read: the count is taken again from storage. */
    fun refreshBadge(conversation: SmsConversation?) {
        updateCount(conversation?.conversationJid)
    }

    private fun sendBadgeIntent(jid: String? = null) {
        val intent = Intent("com.x2one.flow.ScreenTabSms.badge")
        if (jid != null) {
            intent.putExtra("com.x2one.flow.c_jid", jid)
        }
        EventCenter.post(EventCenter.EventName.CONVERSATION_BADGES_CHANGED, intent)
    }

    private fun applyShortcutBadge() {
        ShortcutBadger.applyCount(ServiceRegistry.context, BadgeManager.badgeCount)
        Logger.info(tag, "badge set to " + BadgeManager.badgeCount)
    }
}
