/*
 * Builds the emoji panel in code: a backspace button above a ViewPager. The pager's
 * SmsEmojiPagerAdapter gets emoji, recent and GIF pages, then one page per downloaded sticker
 * bucket. Adapter events are passed on to the Listener the host sets, and are dropped while it is
 * null. Page changes pause or resume the adapter's GIFs and report the new position to the
 * listener.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import com.x2one.flow.R
import com.zalrebex.zangi.adapter.SmsEmojiPagerAdapter
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.screens.sms.pager.bucket.BucketPageItem
import com.zalrebex.zangi.screens.sms.pager.page.SmsPageItem
import com.zalrebex.zangi.screens.stikers.StickersTabActivity

/**
 * The emoji panel under the conversation input: pages of smileys, recent stickers, GIFs and one per
 * downloaded sticker pack (SmsEmojiPagerAdapter) and a backspace key. Page 2 is the GIF page.
 */
class ChatSmilesFragment : Fragment() {

    interface Listener {
        fun onSmileySelected(code: String?)

        fun onBackspaceClick()

        fun onSmileyInserted(smiley: SpannableStringBuilder)

        fun onGifSelected(giphyResult: GiphyResult)

        fun onGifPanelStateChanged(smileId: Int)
    }

    /**
     * May stay null; each use goes through ?., so events are then ignored.
     */
    var listener: Listener? = null

    private var pagerAdapter: SmsEmojiPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        val pager = ViewPager(context)
        pager.id = R.id.chat_smiles_pager
        val adapter = SmsEmojiPagerAdapter(context, childFragmentManager)
        adapter.listener = object : SmsEmojiPagerAdapter.SmsActionListener {
            override fun onTextInserted(messageBuilder: SpannableStringBuilder) {
                listener?.onSmileyInserted(messageBuilder)
            }

            // A chosen sticker's code goes to onSmileySelected, the same callback a smiley uses.
            override fun onStickerSelected(byteCode: String) {
                listener?.onSmileySelected(byteCode)
            }

            override fun onGifSelected(gifGiphyResult: GiphyResult) {
                listener?.onGifSelected(gifGiphyResult)
            }
        }
        // The order fixes the indices: emoji 0, recent 1, GIF 2 (GIF_PAGE), then sticker packs
        // from 3 on. Reordering the first three would make the GIF checks below fire on the wrong
        // page.
        adapter.setPages(listOf(SmsPageItem(SmsPageItem.Type.EMOJI), SmsPageItem(SmsPageItem.Type.RECENT), SmsPageItem(SmsPageItem.Type.GIF))
                + StickersTabActivity.downloadedBuckets(context).map { BucketPageItem(it) })
        adapter.notifyDataSetChanged()
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Every page other than GIF_PAGE, e.g. emoji at 0 or a pack at 3, calls pauseGifs.
                if (position == GIF_PAGE) adapter.resumeGifs() else adapter.pauseGifs()
                // The conversation opens the GIF search of the input bar (GIF state SHOW).
                if (position == GIF_PAGE) EventCenter.post(EventCenter.EventName.GIF_OPENED, Intent().putExtra("stateGif", true))
                // Called for every page, not only the GIF page; the listener gets the page index.
                listener?.onGifPanelStateChanged(position)
            }
        })
        pagerAdapter = adapter

        val backspace = ImageButton(context)
        backspace.setImageResource(R.drawable.ic_backspace)
        backspace.contentDescription = getString(R.string.backspace)
        backspace.setOnClickListener { listener?.onBackspaceClick() }

        root.addView(backspace, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 lets the pager fill whatever the backspace button leaves.
        root.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /** Rebuilds the pages, e.g. after the GIF strip above the input was closed. */
    fun refresh() {
        pagerAdapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the view is gone, refresh does nothing.
        pagerAdapter = null
    }

    companion object {
        private const val GIF_PAGE = 2
    }
}
