package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.x2one.flow.R

/**
 * The sticker packs the app holds (the bucket table), by title.
 */
class StickersTabActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.stickers_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val buckets = loadBuckets()
        if (buckets.isEmpty()) {
            val empty = TextView(this)
            empty.setText(R.string.no_stickers)
            empty.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
            setContentView(empty)
            return
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, buckets.map { it.title ?: "" })
        setContentView(list)
    }

    private fun loadBuckets(): List<StickerBucket> {
        val buckets = ArrayList<StickerBucket>()
        val db = DatabaseProvider.getReadableDatabase(this) ?: return buckets
        db.query("bucket", arrayOf("id", "title", "path"), null, null, null, null, "sort_id").use { cursor ->
            while (cursor.moveToNext()) buckets.add(StickerBucket(cursor))
        }
        return buckets
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
