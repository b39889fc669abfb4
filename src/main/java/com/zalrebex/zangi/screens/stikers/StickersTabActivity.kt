/*
 * onCreate fetches the pack list on the shared executor and hands it to show on the UI thread.
 * show keeps the list in packs, which the list click indexes by position. download checks the
 * bucket table, runs save off the main thread, then redraws. downloadedBuckets reads the table
 * that both consult.
 */
package com.zalrebex.zangi.screens.stikers

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.google.gson.reflect.TypeToken
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.api.ServerMethod
import com.zalrebex.zangi.core.conversation.storage.DatabaseProvider
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.screens.c.StickerLoader
import com.x2one.flow.R
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * The sticker store: the packs the server offers (GET_STICKERS_COUNTRY), each by title and price, free or
 * downloaded. A tapped pack not yet downloaded is fetched: its pictures into StickerLoader.STICKERS_DIR as
 * "<pack id>_<number>.png" (the sticker info its messages carry), the pack into the bucket tables (its id
 * the pack's), so the chat's sticker panel gives it a page. The server hands out no picture of an unpaid pack.
 */
class StickersTabActivity : AppCompatActivity() {

    /**
     * Read from the server reply through the Gson type token built below; title, price and the
     * picture URL list may be absent.
     */
    private class Pack(val id: Int, val title: String?, val price: String?, val stickers: List<String>?)

    private var packs: List<Pack> = emptyList()
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.stickers_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        list = ListView(this)
        // packs and the adapter rows come from the same list in show, so a position indexes the
        // matching pack.
        list.setOnItemClickListener { _, _, position, _ -> download(packs[position]) }
        setContentView(list)
        ZangiApplication.getMainExecutor().execute {
            // Only an IOException is turned into a failed result; the toast shows for that or for
            // any reply without a body.
            val result = try {
                ZangiHTTPServices.getInstance().request<List<Pack>>(ServerMethod.GET_STICKERS_COUNTRY, emptyList(),
                        TypeToken.getParameterized(List::class.java, Pack::class.java).type)
            } catch (e: IOException) {
                ServiceResult<List<Pack>>(false, null, e.message)
            }
            runOnUiThread {
                if (result.isOk && result.body != null) show(result.body) else Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun show(found: List<Pack>) {
        packs = found
        val downloaded = downloadedBuckets(this).map { it.id }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, found.map {
            it.title + " \u00B7 " + when {
                // A pack already in the bucket table shows as downloaded even when it has a price;
                // otherwise no price means free. A pack with id 7 and a bucket row with id 7 shows
                // the downloaded label.
                it.id.toLong() in downloaded -> getString(R.string.sticker_pack_downloaded)
                it.price == null -> getString(R.string.sticker_pack_free)
                else -> it.price
            }
        })
    }

    private fun download(pack: Pack) {
        // A pack already in the table is not fetched again, so a repeat tap does nothing.
        if (downloadedBuckets(this).any { it.id == pack.id.toLong() }) return
        ZangiApplication.getMainExecutor().execute {
            val saved = try {
                save(pack)
                true
            } catch (e: IOException) {
                false
            }
            runOnUiThread {
                // After saving, show redraws the same packs so the tapped one now carries the
                // downloaded label.
                if (saved) show(packs) else Toast.makeText(this, R.string.sticker_pack_not_got, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Fetches the pack's pictures into the stickers folder, then records the pack and its pictures. */
    @Throws(IOException::class)
    private fun save(pack: Pack) {
        val dir = File(StickerLoader.STICKERS_DIR)
        dir.mkdirs()
        // Pictures are numbered from 1 in URL order: pack 7 with three URLs gives 7_1.png, 7_2.png
        // and 7_3.png. A failed fetch throws before any row is written, so the pack still counts
        // as not downloaded.
        val files = pack.stickers.orEmpty().mapIndexed { i, url ->
            val bytes = URL(url).openStream().use { it.readBytes() }
            File(dir, "${pack.id}_${i + 1}.png").apply { writeBytes(bytes) }
        }
        val db = DatabaseProvider.getWritableDatabase(this) ?: throw IOException("No database")
        val bucket = ContentValues()
        bucket.put("id", pack.id)
        bucket.put("key", pack.id)
        bucket.put("title", pack.title)
        // The path is the folder, which StickerBucketFragment lists and filters by the pack-id
        // prefix.
        bucket.put("path", dir.path)
        // downloaded = 1 is what downloadedBuckets selects; sort_id, the pack id, sets their
        // order.
        bucket.put("downloaded", 1)
        bucket.put("show", 1)
        bucket.put("sort_id", pack.id)
        db.insert("bucket", null, bucket)
        for (file in files) {
            val image = ContentValues()
            image.put("bucket_id", pack.id)
            // The title is the file name without .png, e.g. 7_2, the same code the sticker pages
            // use.
            image.put("title", file.nameWithoutExtension)
            image.put("path", file.path)
            db.insert("bucket_images", null, image)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** The packs downloaded (the bucket table's), in store order. */
        @JvmStatic
        fun downloadedBuckets(context: Context): List<StickerBucket> {
            val buckets = ArrayList<StickerBucket>()
            // With no readable database the list is empty, so every pack shows as not downloaded.
            val db = DatabaseProvider.getReadableDatabase(context) ?: return buckets
            db.query("bucket", arrayOf("id", "title", "path"), "downloaded = 1", null, null, null, "sort_id").use { cursor ->
                while (cursor.moveToNext()) buckets.add(StickerBucket(cursor))
            }
            return buckets
        }
    }
}
