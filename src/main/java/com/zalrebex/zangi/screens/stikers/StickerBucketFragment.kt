/*
 * Builds the page of one sticker pack from the arguments newInstance stores. It lists the pack's
 * folder, keeps the pictures whose names carry the pack id, and hands their codes to stickerGrid,
 * which this file and RecentStickersFragment share. A tap records the code as recent before the
 * listener hears of it.
 */
package com.zalrebex.zangi.screens.stikers

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.screens.c.StickerLoader
import com.x2one.flow.R
import java.io.File

/**
 * The page of one sticker pack: its stickers (the pack folder's pictures named "<bucket id>_...", each
 * after its sticker info); a tapped one goes to the recent stickers and to the listener.
 */
class StickerBucketFragment : Fragment() {

    interface BucketStickerListener {
        fun onStickerSelected(byteCode: String)
    }

    var bucketListener: BucketStickerListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without arguments the id is 0, so only files named "0_..." would match.
        val bucketId = arguments?.getInt(BUCKET_ID, 0) ?: 0
        val bucket = arguments?.getSerializable(BUCKET) as? StickerBucket
        // A missing bucket or empty path falls back to the shared stickers folder. The !! cannot
        // fail, because a null bucket makes isNullOrEmpty true.
        val folder = File(if (bucket?.path.isNullOrEmpty()) StickerLoader.STICKERS_DIR else bucket!!.path)
        // listFiles gives null for a missing folder, which becomes an empty list and so the
        // notice. For id 7, "7_2.png" gives code "7_2", while "17_2.png" and "7_2.jpg" are
        // skipped. The sort is by text, so "7_10" comes before "7_2".
        val codes = (folder.listFiles() ?: arrayOf())
                .filter { it.name.endsWith(".png") && it.name.startsWith("${bucketId}_") }
                .map { it.name.removeSuffix(".png") }
                .sorted()
        return stickerGrid(inflater.context, codes, { File(folder, "$it.png") }) {
            RecentStickersFragment.addRecentSticker(it)
            bucketListener?.onStickerSelected(it)
        }
    }

    companion object {
        private const val BUCKET_ID = "bucket_id"
        private const val BUCKET = "bucket"

        @JvmStatic
        fun newInstance(bucketId: Int, bucket: StickerBucket): StickerBucketFragment {
            val fragment = StickerBucketFragment()
            val args = Bundle()
            args.putInt(BUCKET_ID, bucketId)
            args.putSerializable(BUCKET, bucket)
            fragment.arguments = args
            return fragment
        }
    }
}

/** A grid of sticker pictures, or a notice when there are none. */
internal fun stickerGrid(context: Context, codes: List<String>, fileOf: (String) -> File, onSelected: (String) -> Unit): View {
    // No codes shows a padded notice instead of an empty grid.
    if (codes.isEmpty()) {
        val empty = TextView(context)
        empty.setText(R.string.no_stickers)
        empty.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
        return empty
    }
    val grid = GridView(context)
    grid.numColumns = 4
    grid.adapter = object : BaseAdapter() {
        override fun getCount(): Int = codes.size

        override fun getItem(position: Int): String = codes[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled cells are reused, so the picture is set on every call, not only when the
            // cell is made.
            val cell = convertView as? ImageView ?: ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(80))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            cell.setImageURI(android.net.Uri.fromFile(fileOf(codes[position])))
            return cell
        }
    }
    grid.setOnItemClickListener { _, _, position, _ -> onSelected(codes[position]) }
    return grid
}
