/*
 * Builds its whole view in code (search field, a hidden empty-results line, a three-column grid)
 * and keeps the GIF list in results, which the single adapter reads. Each edit of the field calls
 * search, which records the text in query and replaces results only when the answer is for the
 * latest text and the grid still exists. playing is read by the adapter when it binds a cell, and
 * pause/resume flip it and also stop or start the cells already on screen. onDestroyView drops the
 * views but keeps results and query, so a recreated view searches the last query again.
 */
package com.zalrebex.zangi.screens.gifs

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.core.util.GiphyService
import com.x2one.flow.R

/**
 * The GIF page of the emoji panel: a search field over a grid of GIFs (all GIFs while the field
 * is empty). A tapped GIF goes to the selection listener. The GIFs play only while the page is
 * shown (resume / pause).
 */
class GifsFragment : Fragment() {

    interface GifSelectionListener {
        fun onGifSelected(gifGiphyResult: GiphyResult)
    }

    /**
     * Null means taps do nothing; it is read at tap time, so a listener set after cells were bound
     * still gets their taps.
     */
    private var selectionListener: GifSelectionListener? = null
    /**
     * Backing list of the adapter; it is only replaced inside the search callback, followed by
     * notifyDataSetChanged.
     */
    private val results = ArrayList<GiphyResult>()
    private var grid: GridView? = null
    private var emptyView: TextView? = null
    /**
     * The latest text asked for; an answer for any other text is dropped.
     */
    private var query = ""
    /**
     * Whether newly bound cells autoplay; starts true, so the first page plays.
     */
    private var playing = true

    fun setSelectionListener(listener: GifSelectionListener?) {
        selectionListener = listener
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int = results.size

        override fun getItem(position: Int): GiphyResult = results[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused only when it is a SimpleDraweeView; otherwise a new cell
            // is made, column-wide and 96 dp tall.
            val cell = convertView as? SimpleDraweeView ?: SimpleDraweeView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(96))
            }
            val result = results[position]
            // Prefers the animated GIF address and falls back to the thumbnail; with both null the
            // cell gets a null URI.
            val url = result.urlGif ?: result.urlThumb
            // Passing the cell's old controller lets Fresco reuse it on recycled cells; autoplay
            // follows playing at bind time, so cells bound while paused stay still until resume.
            cell.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(if (url == null) null else Uri.parse(url))
                    .setAutoPlayAnimations(playing)
                    .setOldController(cell.controller)
                    .build()
            // Set on every bind so a recycled cell reports this position's result, not the one it
            // showed before.
            cell.setOnClickListener { selectionListener?.onGifSelected(result) }
            return cell
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val search = EditText(context)
        search.setHint(R.string.search_gifs)
        search.setSingleLine(true)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit starts a new search, including clearing the field, which searches with
            // empty text.
            override fun afterTextChanged(s: Editable?) {
                search(s?.toString() ?: "")
            }
        })
        root.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val empty = TextView(context)
        empty.setText(R.string.no_found_results)
        empty.visibility = View.GONE
        empty.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16))
        root.addView(empty)
        val gridView = GridView(context)
        gridView.numColumns = 3
        gridView.horizontalSpacing = ViewUtils.dpToPx(2)
        gridView.verticalSpacing = ViewUtils.dpToPx(2)
        gridView.adapter = adapter
        // Height 0 with weight 1 gives the grid all the space left under the field and the empty
        // line.
        root.addView(gridView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        grid = gridView
        emptyView = empty
        // Loads the grid for the recorded query, which is empty on the first creation.
        search(query)
        return root
    }

    /** Only the answer to the latest query is shown. */
    private fun search(text: String) {
        query = text
        // Each call starts its own request and none is cancelled, so earlier answers can still
        // arrive and are filtered in the callback.
        GiphyService().search(text, 0) { found ->
            if (text != query || grid == null) return@search
            // Reached only for the latest text while the view exists. Example: typing "ca" then
            // "cat" sends two requests; if "ca" answers last, text is "ca" but query is "cat", so
            // that answer is ignored.
            results.clear()
            results.addAll(found)
            adapter.notifyDataSetChanged()
            // The empty line shows only for an empty answer; the grid stays visible either way.
            emptyView?.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With these null, late search answers and pause/resume leave the destroyed views alone.
        grid = null
        emptyView = null
    }

    fun pause() {
        // Also keeps cells bound later from autoplaying; only cells currently laid out are stopped
        // below.
        playing = false
        forEachCell { it.controller?.animatable?.stop() }
    }

    fun resume() {
        playing = true
        forEachCell { it.controller?.animatable?.start() }
    }

    /**
     * Visits only the grid's attached children, that is the cells on screen, skips any that are
     * not SimpleDraweeView, and does nothing when there is no view.
     */
    private fun forEachCell(action: (SimpleDraweeView) -> Unit) {
        val gridView = grid ?: return
        for (i in 0 until gridView.childCount) {
            (gridView.getChildAt(i) as? SimpleDraweeView)?.let(action)
        }
    }
}
