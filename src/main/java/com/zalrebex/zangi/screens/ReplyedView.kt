/*
 * Builds a one-line preview of the message being replied to: a thin line at the start edge, a 34dp
 * thumbnail, and a container holding a bold sender name above a single line of text. The
 * constructor creates these children in a fixed order, because the container picks its anchor by
 * checking whether the thumbnail already exists. configureView stores the replied-to message in
 * `message`, whose setter resolves the sender name on a background thread and posts it to the
 * title. It then chooses the thumbnail and the preview text from that message's type ordinal.
 * Clicks reach `delegate` only while `message` is non-null, and `rel` maps the stored message to
 * the id of a matching conversation message.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils.dpToPx
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.items.EmoticonImageGetter
import com.zalrebex.zangi.screens.c.StickerCache
import com.zalrebex.zangi.screens.c.StickerLoader
import com.zalrebex.zangi.screens.widget.ReplyImageView
import com.zalrebex.zangi.utils.ConversationUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import java.io.File

/**
 * A `width` above zero is used as a fixed pixel width; zero or a negative value makes the view
 * fill its parent's width.
 */
class ReplyedView(context:Context, private var messageUrl:String?, width:Int) : RelativeLayout(context) {
    
    /**
     * Shared by the child builders and by configureView, which toggles its visibility and loads
     * images into it for each message type.
     */
    private var replyImage: ReplyImageView? = null
    var titleAndMessageContainer: RelativeLayout? = null
    private var replyTitle: TextView? = null
    var replyStartVerticalLine: View? = null
    private var spannableMessage: CharSequence? = null
    private var replyMessage: TextView? = null

    init {
        // The height comes from the reply_view_height dimension and falls back to 0 when resources
        // are null. The RIGHT_OF rule takes effect only if a sibling in the parent RelativeLayout
        // carries the mic_background id.
        val lp = RelativeLayout.LayoutParams(if (width > 0) width else ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0)
        lp.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        setLayoutParams(lp)
        // Uses the same dimension as the layout height, so the bar cannot be measured shorter than
        // that value.
        setMinimumHeight(context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0)
        backgroundColor = ContextCompat.getColor(getContext(), R.color.color_dark_gray_full_trans)
        setOnClickListener {
            // A click before configureView, or after `message` was set back to null, is dropped,
            // so the listener never receives a view without data.
            if(message == null ){
                return@setOnClickListener
            }
            if (delegate != null) {
                delegate!!.onReplyViewClick(this@ReplyedView)
            }
        }

        // Order matters: the image and container reference the blue_line id, and
        // createTitleAndMessageContainer reads `replyImage` to decide whether to anchor after the
        // image or after the line.
        createReplyStartVerticalLine()
        createReplyImage()
        createTitleAndMessageContainer()
    }

    /**
     * Only the text is replaced. A typeface applied by an earlier call stays on the view unless
     * the calling branch resets it, as some paths of the text branch do.
     */
    private fun setSpannableMessage(message: CharSequence) {
        replyMessage!!.text = message
    }

    interface ReplyViewListener {
        fun onReplyViewClick(replyView: ReplyedView)
    }

    var delegate: ReplyViewListener? = null

    var message: ZangiMessage? = null
        set(message) {
            if (message != null) {
                setName(message, replyTitle!!)
            } else {
                replyTitle!!.text = ""
            }
            field = message
        }


    /**
     * The line's size comes from dimension resources, or 0 when they are missing. It is vertically
     * centred with a 2dp top margin and an 11dp gap from the start edge.
     */
    private fun createReplyStartVerticalLine() {
        replyStartVerticalLine = View(context)
        replyStartVerticalLine?.id = R.id.blue_line
        val lineWidth = context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_width) ?: 0
        val lineHeight = context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_height) ?: 0
        val vLpParams = RelativeLayout.LayoutParams(lineWidth, lineHeight)
        // Start-relative rules and margins exist only from API 17, so older devices fall back to
        // left-based ones. On newer devices the line mirrors in right-to-left layouts.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            vLpParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        } else {
            vLpParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        }
        vLpParams.addRule(RelativeLayout.CENTER_VERTICAL)
        LayoutUtils.setMarginTop(vLpParams, dpToPx(2))
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            vLpParams.leftMargin = dpToPx(11)
        }else {
            vLpParams.marginStart = dpToPx(11)
        }
        replyStartVerticalLine?.layoutParams = vLpParams
        replyStartVerticalLine?.setBackgroundResource(R.drawable.reply_line_shape)
        addView(replyStartVerticalLine)
    }

    /**
     * Creates a 34dp square thumbnail, vertically centred, 8dp after the line. The 34dp size
     * matches the sizes passed to every image load in configureView.
     */
    private fun createReplyImage() {
        replyImage = ReplyImageView(context)
        replyImage?.id = R.id.reply_image
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(dpToPx(34), dpToPx(34))
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            params.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
        } else {
            params.addRule(RelativeLayout.END_OF, R.id.blue_line)
        }
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.leftMargin = dpToPx(8)
        }else {
            params.marginStart = dpToPx(8)
        }
        replyImage?.layoutParams = params
        addView(replyImage)
    }

    /**
     * Creates a 40dp-tall container that fills the remaining width, 8dp after the thumbnail, or
     * after the line when no thumbnail exists. It carries a 7dp top margin as well as
     * CENTER_VERTICAL.
     */
    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val height = dpToPx(40)
        val containerParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        if (replyImage != null) {
            val id = replyImage!!.id
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containerParams.addRule(RelativeLayout.RIGHT_OF, id)
            } else {
                containerParams.addRule(RelativeLayout.END_OF, id)
            }
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containerParams.leftMargin = dpToPx(8)
            }else {
                containerParams.marginStart = dpToPx(8)
            }
        } else {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containerParams.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            } else {
                containerParams.addRule(RelativeLayout.END_OF, R.id.blue_line)
            }
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                containerParams.leftMargin = dpToPx(8)
            }else {
                containerParams.marginStart = dpToPx(8)
            }
        }
        LayoutUtils.setMarginTop(containerParams, dpToPx(7))
        containerParams.addRule(RelativeLayout.CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = containerParams
        // Both text views go into the container, not into this view, so the message's BELOW
        // reply_title rule resolves against its sibling title.
        createReplyTitle()
        createReplyMessage()
        addView(titleAndMessageContainer)
    }

    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyTitle?.layoutParams = layoutParams
        replyTitle?.gravity = Gravity.CENTER_VERTICAL
        replyTitle?.maxLines = 1
        replyTitle?.leftPadding = dpToPx(4)
        replyTitle?.topPadding = dpToPx(1)
        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size unchanged; SP or
        // DP would scale it a second time.
        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.textColor = ContextCompat.getColor(getContext(), R.color.app_main_color)
        titleAndMessageContainer?.addView(replyTitle)
    }

    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.reply_title)
        replyMessage?.layoutParams = layoutParams
        // Horizontal alignment follows the is_rtl boolean resource rather than the layout
        // direction, while the text stays pinned to the bottom.
        replyMessage?.gravity = if(resources.getBoolean(R.bool.is_rtl)) Gravity.BOTTOM or Gravity.END else Gravity.BOTTOM or Gravity.START
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_text_size))
        replyMessage?.maxLines = 1
        replyMessage?.textColor = ContextCompat.getColor(getContext(), R.color.conversation_messages_text_color)
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        titleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * Shows the message that `message` replies to, not `message` itself. smilesMap holds prebuilt
     * spans keyed by msgId, and getReplyMessage uses them so the HTML parse is skipped for
     * messages already rendered.
     */
    fun configureView(message: ZangiMessage, smilesMap: Map<String, Spanned>) {
        this.message = message.replyMessage
        // branches are keyed by the replied message's msgTypeOrdinal
        when (message.replyMessage.msgTypeOrdinal) {
            0 -> { // text
                replyImage?.visibility = View.GONE
                val info: ZangiMessageInfo? = message.replyMessage.zangiMessageInfo
                // A text message with a link shows the link image and, when present, the `extra`
                // text as its preview. An empty `extra` or the markers "NONE" and "faild" fall
                // back to the formatted body.
                if(info?.hasLink == 1){
                    replyImage?.visibility = View.VISIBLE
                    replyImage?.loadImageThumb(message.replyMessage.imageUrl, dpToPx(34), dpToPx(34))
                    if(!TextUtils.isEmpty(message.replyMessage.extra)) {
                        if(message.replyMessage.extra == "NONE" || message.replyMessage.extra == "faild") {
                            setSpannableMessage(getReplyMessage(message, smilesMap))
                            // This view may be reused, so the typeface is forced back to normal to
                            // clear italic left over from an earlier deleted-message preview.
                            replyMessage?.setTypeface(Typeface.create(replyMessage?.typeface, Typeface.NORMAL), Typeface.NORMAL)
                        }else {
                            setSpannableMessage(message.replyMessage.extra)
                        }
                    } else {
                        setSpannableMessage(getReplyMessage(message, smilesMap))
                        replyMessage?.setTypeface(Typeface.create(replyMessage?.typeface, Typeface.NORMAL), Typeface.NORMAL)
                    }
                }else {
                    // An empty body on a plain text message is shown as the deleted-message
                    // placeholder in italic.
                    if(TextUtils.isEmpty(message.replyMessage.msg)) {
                        setSpannableMessage(getResources().getString(R.string.deleted_message_title_for_reply_messages))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.ITALIC)
                    } else {
                        setSpannableMessage(getReplyMessage(message, smilesMap))
                        replyMessage?.setTypeface(Typeface.create(replyMessage?.typeface, Typeface.NORMAL), Typeface.NORMAL)
                    }
                }
            }
            1 -> { // photo
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                }else {
                    // With no caption, the label distinguishes a GIF from an ordinary photo. The
                    // thumbnail source differs too: for a GIF, a local file resolved from
                    // fileRemotePath, or a null path when none is found; otherwise filePath.
                    if(message.replyMessage.isGif){
                        setSpannableMessage(getContext().getString(R.string.gif_message))
                    } else {
                        setSpannableMessage(getContext().getString(R.string.photo_galery))
                    }
                }
                if(message.replyMessage.isGif) {
                    val file: File? = FileUtils.getFile(message.replyMessage.fileRemotePath)
                    replyImage?.loadImageThumb(if (file != null) file.absolutePath else null,  dpToPx(34), dpToPx(34))
                } else {
                    replyImage?.loadImageThumb(message.replyMessage.filePath, dpToPx(34), dpToPx(34))
                }
            }
            2 -> { // video
                replyImage?.visibility = View.VISIBLE
                // The video thumbnail is expected beside the other images, named by `rel`: a rel
                // of "r1" gives imageDir + "r1.jpg".
                val videoPath: String = StoragePaths.imageDir + message.replyMessage.rel + ".jpg"
                replyImage?.loadImageThumb(videoPath, dpToPx(34), dpToPx(34))
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                }else {
                    setSpannableMessage(getContext().getString(R.string.vieo_galery))
                }
            }
            3 -> { // location
                replyImage?.visibility = View.VISIBLE
                // The map drawable is set as the default before the load, so it stays visible if
                // the PNG named by `rel` cannot be loaded.
                replyImage?.setDefaultImageResId(R.drawable.map)
                val path: String = StoragePaths.imageDir + message.replyMessage.rel + ".png"
                replyImage?.loadImageThumb(path, dpToPx(34), dpToPx(34))
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                }else {
                    setSpannableMessage(getContext().getString(R.string.location_title))
                }
            }
            4 -> { // voice
                // Voice messages have no thumbnail, and their preview is always the fixed label,
                // ignoring any body text.
                replyImage?.visibility = View.GONE
                setSpannableMessage(getContext().getString(R.string.voice))
            }
            6 -> { // file
                replyImage?.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                }else {
                    setSpannableMessage(getContext().getString(R.string.file_title))
                }
                // The icon is chosen by file type. zangiFileInfo must be non-null for file
                // messages, or this line throws.
                replyImage?.loadImageWithType(message.replyMessage.zangiFileInfo!!.getFileType(),dpToPx(34), dpToPx(34))
            }
            5 -> { // sticker
                replyImage?.visibility = View.VISIBLE
                replyImage?.setDefaultImageResId(R.drawable.sticker_loading)
                setSpannableMessage(getContext().getString(R.string.sticker_message))
                // bucketNumber stays 0 when msg info, its buckName, or the integer parse fails,
                // because the exception is swallowed. A value from 1 to 999, or a negative one,
                // matches no branch below and keeps only the loading placeholder.
                var bucketNumber = 0
                try {
                    bucketNumber = Engine.getInstance().chatService.getMsgInfoData(message.replyMessage.msgInfo).buckName!!.toInt()
                } catch (e: Exception) {
                }
                val stickerCache = StickerCache(context)
                replyImage?.let {
                    // Traced examples: a buckName of "2005" gives 2005, which loads by the sticker
                    // name taken from a second info lookup. "1500" gives 1500, which passes the
                    // raw msgInfo string as the id. A bucket of 0 tries the cache keyed by msgInfo
                    // first, then StickerLoader.
                    if (bucketNumber >= 2000) {
                        val stName: String =
                                ZangiEngine.getInstance().chatService.getMsgInfoData(message.replyMessage.msgInfo).getStickName(true)
                        replyImage?.loadStickerWithId(stName, dpToPx(34), dpToPx(34))
                    } else if (bucketNumber >= 1000) {
                        replyImage?.loadStickerWithId(message.replyMessage.msgInfo, dpToPx(34), dpToPx(34))
                    } else if (bucketNumber == 0) {
                        val msgInfoStr = message.replyMessage.msgInfo
                        if (stickerCache.getCache().containsKey(msgInfoStr)) {
                            stickerCache.showCached(stickerCache.getCache()[msgInfoStr] as String?, it, 0)
                        } else {
                            // On a cache miss, the loader is handed the message and the image
                            // view, with the loading drawable as its placeholder.
                            StickerLoader(context).load(message.replyMessage, it, R.drawable.sticker_loading)
                        }
                    }
                }
            }
            25 -> { // contact
                // Shows the default avatar first, then the caption or contacts label, then
                // replaces the avatar using a number picked from the attached contacts.
                replyImage?.visibility = View.VISIBLE
                replyImage?.setDefaultImageResId(R.drawable.default_contact_avatar_big)
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                }else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
                setContactAvatar(message.replyMessage)
            }
            else -> {
                // Any other ordinal shows the body, or the deleted placeholder when the body is
                // empty. Thumbnail visibility is not touched, so it keeps the state from the
                // previous call.
                if (!TextUtils.isEmpty(message.replyMessage.msg)){
                    setSpannableMessage(message.replyMessage.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    /**
     * Picks the first contact entry flagged `zangi`, preferring its fullNumber over its number. If
     * none is found, it uses the first entry's fullNumber, then that entry's number. Example: with
     * entries A(zangi=false, full "111") and B(zangi=true, full "", number "222"), the result is
     * "222"; if B were not flagged, it would be "111". With no entries, the number stays empty.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        var number: String? = ""
        if (message.contactMessageInfo != null && message.contactMessageInfo.size > 0) {
            val cSize = message.contactMessageInfo.size
            for (i in 0 until cSize) {
                if (message.contactMessageInfo[i].zangi == true) {
                    number = message.contactMessageInfo[i].fullNumber
                    if (number == null || number == "") {
                        number = message.contactMessageInfo[i].number
                    }
                    break
                }
            }
            if (number == null || number == "") {
                number = message.contactMessageInfo[0].fullNumber
            }
            if (number == null || number == "") {
                number = message.contactMessageInfo[0].number
            }
        }
        if (number != null && message.msg?.contains(number) == true) {
        }
        // A null number is passed as an empty string, so the avatar call always receives a
        // non-null value.
        replyImage?.loadContactAvatarWithNumber(number?:"", dpToPx(34), dpToPx(34))
    }

    /**
     * The profile and contact lookups run on a new thread, and every outcome posts its text back
     * with runOnUiThread, because only the UI thread may touch the TextView. Resolution order is:
     * the current user's own profile gives the "you" string, then a contact-store name, then the
     * profile's display name, and finally the normalized sender number.
     */
    private fun setName(message: ZangiMessage, textView: TextView) {
        val thread = Thread(Runnable {
            var jid = PhoneNumberUtils.normalizeNumber(message.getFrom())
            var name: String? = jid
            val profileService = Engine.getInstance().zangiProfileService
            val profile = profileService.getProfileByKey(jid)
            val userProfile = Engine.getInstance().zangiProfileService.currentProfile

            if (profile != null && userProfile != null && profile.key == userProfile.key) {
                name = context!!.resources.getString(R.string.you)
                context!!.runOnUiThread { textView.text = name }
                return@Runnable
            }

            val contact = Engine.getInstance().contactStore.getContact(jid)
            if (contact != null) {
                name = contact.name
                context!!.runOnUiThread { textView.text = name }
                return@Runnable
            }
            if (profile != null) {
                // The profile's own key replaces the normalized number before the name lookup. If
                // ProfileNames returns null, that key is shown instead.
                jid = profile.key
                name = ProfileNames.getName(profile, jid)
                    if (name == null) {
                        name = jid
                    }

                context!!.runOnUiThread { textView.text = name }

            } else {
                context!!.runOnUiThread { textView.text = name }
            }
        })
        thread.start()
    }

    /**
     * When message info exists and hasSmile is 0, the raw body is returned without parsing.
     * Missing info counts as possibly containing smiles. A cached span in smilesMap wins next.
     * Otherwise the body is parsed as HTML only when ConversationUtils.parseHtml accepts it, with
     * image tags resolved by EmoticonImageGetter; if it is not accepted, the plain text is
     * returned.
     */
    private fun getReplyMessage(messageWithReply: ZangiMessage, smilesMap: Map<String, Spanned>): CharSequence {
        var message: CharSequence
        if(messageWithReply.replyMessage.zangiMessageInfo != null) {
            if (messageWithReply.replyMessage.zangiMessageInfo.hasSmile == 0) {
                return messageWithReply.replyMessage.msg
            }
        }
        if (!smilesMap.containsKey(messageWithReply.replyMessage.msgId)) {
            message = messageWithReply.replyMessage.msg
            val stringBuilder: StringBuilder = StringBuilder()
            if (ConversationUtils.parseHtml(message,stringBuilder)) {
                val htmlString = stringBuilder.toString()
                val spanned = Html.fromHtml(htmlString, EmoticonImageGetter(context.resources, false), null)!!
                HtmlSpanUtils.applyTo(stringBuilder, spanned)
                message = spanned
            }
        } else {
            message = smilesMap[messageWithReply.replyMessage.msgId]!!
        }
        return message
    }

    /**
     * Looks up the conversation message whose id matches the stored message's `rel`, and returns
     * -1 when none is found. `message` must be set first, because the `!!` throws on null.
     */
    public val rel: Long
        get() {
            val m = ZangiEngine.getInstance().contactsService.findMessage(message!!.rel)
            return m?.id ?: -1
        }
}
