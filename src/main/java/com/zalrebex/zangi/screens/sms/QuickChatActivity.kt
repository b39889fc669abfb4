/*
 * Builds a popup in code for the message whose msgId comes in the intent, and reloads it when a
 * new intent reaches the running activity. Send passes the trimmed reply to the messaging service
 * for the message's chat and closes. Open starts HomeActivity with the SHOW_CHAT navigation type
 * and the chat jid. isQuickChatOpened follows the popup's resume and pause.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.Constants
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.navigation.AppController
import com.zalrebex.zangi.screens.HomeActivity
import com.x2one.flow.R

/**
 * The quick reply popup of an incoming message (extra QUICK_SMS_VALUE: its msgId), shown over
 * other apps and the lock screen: the message, a reply field, Send, and Open (the conversation in
 * the app). While it is open its chat is kept as QUICK_CHAT_LAST_JID.
 */
class QuickChatActivity : AppCompatActivity() {

    /**
     * The message on show; Send and Open return early while it is null.
     */
    private var message: ZangiMessage? = null
    private lateinit var messageView: TextView
    private lateinit var senderView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the popup appear over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val padding = ViewUtils.dpToPx(16)
        root.setPadding(padding, padding, padding, padding)
        senderView = TextView(this)
        senderView.textSize = 16f
        messageView = TextView(this)
        messageView.setPadding(0, ViewUtils.dpToPx(8), 0, ViewUtils.dpToPx(8))
        val reply = EditText(this)
        reply.setHint(R.string.type_message_hint)
        val buttons = LinearLayout(this)
        val open = Button(this)
        open.setText(R.string.open)
        open.setOnClickListener { openConversation() }
        val send = Button(this)
        send.setText(R.string.send)
        send.setOnClickListener {
            val text = reply.text.toString().trim()
            // An empty or all-space reply sends nothing and leaves the popup open.
            if (text.isNotEmpty()) sendReply(text)
        }
        buttons.addView(open, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(send, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(senderView)
        root.addView(messageView)
        root.addView(reply)
        root.addView(buttons)
        setContentView(root)
        showMessage(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the latest intent, not the one that first started the
        // activity.
        setIntent(intent)
        showMessage(intent)
    }

    private fun showMessage(intent: Intent?) {
        val msgId = intent?.getStringExtra(QUICK_SMS_VALUE)
        val found = ZangiEngine.getInstance().getMessagingService().getMessageById(msgId)
        // An id with no stored message closes the popup.
        if (found == null) {
            finish()
            return
        }
        message = found
        // Falls back to the chat when the sender is null.
        senderView.text = found.from ?: found.chat
        messageView.text = found.msg ?: ""
        // Saved each time a message is shown, replacing the previous value.
        ZangiEngine.getInstance().getConfigurationService().putString(Constants.QUICK_CHAT_LAST_JID, found.chat ?: "", true)
    }

    private fun sendReply(text: String) {
        val msg = message ?: return
        ZangiEngine.getInstance().getMessagingService().sendTextMessage(msg.chat, text, msg.email, msg.isGroup, null, null, false)
        finish()
    }

    private fun openConversation() {
        val msg = message ?: return
        val intent = Intent(this, HomeActivity::class.java)
        // NEW_TASK lets the popup start HomeActivity. CLEAR_TOP finishes the activities above an
        // existing HomeActivity in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("com.x2one.flow.NAVIGATION_TYPE", AppController.SHOW_CHAT)
        intent.putExtra("com.x2one.flow.c_jid", msg.chat)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Set true in onResume and false in onPause, so it is true only while the popup is in the
        // foreground.
        isQuickChatOpened = true
    }

    override fun onPause() {
        super.onPause()
        isQuickChatOpened = false
    }

    companion object {
        private const val QUICK_SMS_VALUE = "com.x2one.flow.QUICK_SMS_VALUE"

        /** True while the popup is on screen. */
        @JvmStatic
        var isQuickChatOpened: Boolean = false
    }
}
