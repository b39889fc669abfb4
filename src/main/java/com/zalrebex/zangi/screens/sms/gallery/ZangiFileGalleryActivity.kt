/*
 * Lists the plain files of FILES_DIR in a ListView built in code, most recently modified first, or
 * shows padded text when there are none. A tap sends a VIEW intent for the file, with a MIME type
 * looked up from its extension. While alive, the activity registers itself through
 * ConversationManager's weak reference, so finishInstance() can close it from elsewhere. onDestroy
 * clears that reference only if it still points here.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.ConversationManager
import com.x2one.flow.R
import java.io.File
import java.lang.ref.WeakReference

/**
 * The files sent and received in chats (the files folder), newest first; a tapped one opens in an
 * app that shows its type.
 */
class ZangiFileGalleryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ConversationManager.setFileGalleryRef(WeakReference(this))
        setTitle(R.string.file_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // listFiles returns null when the folder is missing or unreadable, which is treated as
        // empty. Subfolders are left out.
        val files = (File(StoragePaths.FILES_DIR).listFiles() ?: arrayOf()).filter { it.isFile }.sortedByDescending { it.lastModified() }
        if (files.isEmpty()) {
            val empty = TextView(this)
            empty.setText(R.string.no_files)
            empty.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
            setContentView(empty)
            return
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, files.map { it.name })
        // files and the adapter's names share one order, so a position maps straight to its file.
        list.setOnItemClickListener { _, _, position, _ -> open(files[position]) }
        setContentView(list)
    }

    private fun open(file: File) {
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW)
        view.setDataAndType(Uri.fromFile(file), type)
        try {
            startActivity(view)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_for_file, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The identity check stops an older list from unregistering a newer one already
        // registered.
        if (ConversationManager.getFileGalleryRef()?.get() === this) ConversationManager.setFileGalleryRef(null)
        super.onDestroy()
    }

    companion object {
        /** Closes the file list if it is open. */
        @JvmStatic
        fun finishInstance() {
            // Does nothing when no list is registered or the activity has been collected.
            ConversationManager.getFileGalleryRef()?.get()?.finish()
        }
    }
}
