package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.SmsRefreshTask
import com.x2one.flow.R
import java.io.File
import java.io.IOException

/**
 * Chooses a chat background: the default picture, a plain colour, or a picture from the gallery.
 * It applies to one conversation (extra userIndividualBackgroundKey with its jid, or NUMBER_EXTRA
 * with its number) or, with an empty jid, becomes the default of all chats.
 */
class ScreenChooseBackground : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.chat_bg)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayOf(
                getString(R.string.background_default), getString(R.string.background_plain), getString(R.string.background_gallery)))
        list.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> apply(null)
                1 -> apply(PLAIN_COLOUR)
                else -> {
                    val pick = Intent(Intent.ACTION_PICK)
                    pick.type = "image/*"
                    startActivityForResult(pick, REQUEST_PICTURE)
                }
            }
        }
        setContentView(list)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK && uri != null) {
            val path = copyPicture(uri)
            if (path == null) {
                Toast.makeText(this, R.string.background_not_loaded, Toast.LENGTH_SHORT).show()
            } else {
                apply(path)
            }
        }
    }

    /** The picture goes into the backgrounds folder; its file name is the background's path. */
    private fun copyPicture(uri: Uri): String? {
        // A picture that can't be read (FileNotFoundException, IOException) is not loaded.
        val input = try { contentResolver.openInputStream(uri) } catch (e: IOException) { null } ?: return null
        val dir = File(StoragePaths.BACKGROUND_DIR)
        dir.mkdirs()
        val name = "bg_" + System.currentTimeMillis() + ".jpg"
        try {
            input.use { source -> File(dir, name).outputStream().use { source.copyTo(it) } }
        } catch (e: IOException) {
            return null
        }
        return name
    }

    /** null: the default background. */
    private fun apply(path: String?) {
        val jid = intent.getStringExtra(AppConstants.userIndividualBackgroundKey)
        val number = intent.getStringExtra(AppConstants.NUMBER_EXTRA)
        if (jid.isNullOrEmpty() && number == null) {
            ZangiEngine.getInstance().getConfigurationService().putString(DEFAULT_BACKGROUND_PATH,
                    path ?: DEFAULT_BACKGROUND, true)
        } else {
            val storage = ZangiEngine.getInstance().getStorageService()
            val conversation: SmsConversation? = if (!jid.isNullOrEmpty()) storage.getConversationByJid(jid)
            else storage.getConversationByNumber(number!!)
            if (conversation != null) {
                ZangiMainApplication.updateChatBackground(conversation, conversation.background ?: "", path)
                // The open chat's own copy of the conversation takes it too.
                ConversationManager.getCurrentConversation()?.takeIf { it.conversationJid == conversation.conversationJid }?.background = path
            }
        }
        // The open conversation shows its new background.
        ZangiApplication.getMainHandler().post(SmsRefreshTask)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val REQUEST_PICTURE = 1
        private const val DEFAULT_BACKGROUND_PATH = "DEFAULT_BACKGROUND_PATH"
        private const val DEFAULT_BACKGROUND = "bg01.jpg"

        /** A background path starting with "def" is drawn as a plain colour. */
        private const val PLAIN_COLOUR = "def_colour"
    }
}
