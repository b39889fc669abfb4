/*
 * Builds, in code, a chat bubble for a system invite message: a vertical LinearLayout with the
 * incoming-bubble background that holds a sender name, message text, a wrapper for a link
 * thumbnail, a link description, an invite button, a thank-you line and a date. The init block
 * calls the create methods in a fixed order. Each method builds one child, styles it from
 * dimension, color, string and drawable resources, and adds it to this layout. The thumbnail and
 * its card are not built in init; the linkThumbCardView and linkThumb getters build both together
 * on first access and put the card into the wrapper RelativeLayout. The name, description and
 * thumbnail start GONE, and nothing here makes them visible.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.x2one.flow.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding

class BuildViewSystemInvite(context: Context) : LinearLayout(context) {

    /**
     * Each child reference is assigned by its create method during init, so the ?. calls below
     * only satisfy the nullable type.
     */
    private var contactName: TextView? = null
    private var incomingMessage: TextView? = null
    private var messageDate: TextView? = null
    private var thankTextView: TextView? = null
    private var btnInvite: TextView? = null
    private var linkDescription: TextView? = null
    /**
     * These two backing fields are public and start null. Each getter below rebuilds the card and
     * the thumbnail whenever the field it checks is null.
     */
    var _linkThumb: SimpleDraweeView? = null
    var _linkThumbCardView: View? = null
    /**
     * Added to the layout in init, but empty until a getter creates the card; it supplies padding
     * around the card.
     */
    private var RLlinkThumbCardView: RelativeLayout? = null


    // Created on first access
    val linkThumbCardView: View
        get() {
            // createLinkThumbCardView assigns both backing fields on either SDK branch, so the !!
            // sees a value.
            if (_linkThumbCardView == null) createLinkThumbCardView()
            return _linkThumbCardView!!
        }

    // Created together with the card view on first access
    val linkThumb: SimpleDraweeView
        get() {
            // When _linkThumb is null, this also builds a fresh card view and adds it to the
            // wrapper, even if _linkThumbCardView is already set.
            if (_linkThumb == null) createLinkThumbCardView()
            return _linkThumb!!
        }


    init {
        orientation = LinearLayout.VERTICAL
        id = R.id.system_message_container
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        this.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        // Every ?: 0 or ?: 0f fallback in this class applies only when resources is null, and it
        // turns that size, padding or minimum into zero.
        this.minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
        this.minimumWidth = ViewUtils.dp(200)

        // Children are added in call order, except createLinkDescription, which inserts at index
        // 1. The final order is name, description, message, thumbnail wrapper, invite button,
        // thank-you text, date.
        createContactName()
        createIncomingMessage()
        createRLlinkThumbCardView()
        createLinkDescription()
        createBtnInvite()
        createThankTextView()
        createMessageDate()
    }

    private fun createContactName() {
        contactName = TextView(context)
        contactName?.id = R.id.system_contact_name
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // 0 is Gravity.NO_GRAVITY; unlike the default of -1, it does not fall back to this
        // LinearLayout's own gravity, so the child sits at the left padding.
        params.gravity = 0
        contactName?.layoutParams = params

        contactName?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0)
        // With setSingleLine, a long name is cut to one line and ends in an ellipsis.
        contactName?.ellipsize = TextUtils.TruncateAt.END

        contactName?.setSingleLine(true)
        contactName?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))

        contactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))

        // getDimensionPixelOffset already returns pixels, so the PX unit stops the size from being
        // scaled a second time; a fractional value is truncated, e.g. 14.6 px becomes 14.
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size)?.toFloat() ?: 0f)
        // GONE children take no space, so the bubble starts without a name row.
        contactName?.visibility = View.GONE
        addView(contactName)
    }

    private fun createIncomingMessage() {
        incomingMessage = TextView(context)
        incomingMessage?.id = R.id.system_incoming_message

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = 0
        incomingMessage?.layoutParams = params

        incomingMessage?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_bottom_padding) ?: 0)

        // textAlignment exists only from API 17. TEXT_ALIGNMENT_GRAVITY makes the text follow
        // gravity; older versions skip this and keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            incomingMessage?.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        incomingMessage?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))

        incomingMessage?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))

        incomingMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0f)
        addView(incomingMessage)
    }

    private fun createRLlinkThumbCardView() {
        RLlinkThumbCardView = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        RLlinkThumbCardView?.layoutParams = params
        // Bottom padding is 0; on Lollipop and later, space under the thumbnail comes from the
        // card's bottom margin instead.
        RLlinkThumbCardView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                0)
        // Added empty so that its position, after the message text, is fixed before the card
        // exists.
        addView(RLlinkThumbCardView)
    }


    // A CardView on Lollipop and later, a plain RelativeLayout before
    private fun createLinkThumbCardView() {
        // On Lollipop and later, the card gets elevation and rounded corners from CardView. Before
        // that, a plain RelativeLayout gives neither, and only the thumbnail's own rounding
        // applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _linkThumbCardView = CardView(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = ViewUtils.dp(1)
            // The card radius below uses the same corner_radius dimen as the thumbnail's
            // RoundingParams, so the image corners match the card corners.
            _linkThumbCardView?.layoutParams = params
            (_linkThumbCardView as CardView).setPreventCornerOverlap(false)
            (_linkThumbCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            (_linkThumbCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
        } else {
            _linkThumbCardView = RelativeLayout(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView

            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
            _linkThumbCardView?.layoutParams = params
        }
        // _linkThumbCardView must already be assigned here. createLinkThumb reads the
        // linkThumbCardView getter, which would otherwise call back into this method.
        createLinkThumb()
        // The card is attached to the wrapper only after the thumbnail is inside it.
        RLlinkThumbCardView?.addView(_linkThumbCardView)
    }

    private fun createLinkThumb() {
        _linkThumb = SimpleDraweeView(context)
        _linkThumb?.id = R.id.system_link_thumb
        // Fixed square size, so the thumbnail area doesn't depend on the loaded image's
        // dimensions.
        val params = LinearLayout.LayoutParams(ViewUtils.dp(200), ViewUtils.dp(200))
        _linkThumb?.layoutParams = params
        _linkThumb?.visibility = View.GONE
        // Fresco rounds the drawn image itself, which keeps the corners rounded on the
        // pre-Lollipop branch where there is no CardView clipping.
        val roundingParams = RoundingParams.fromCornersRadius(context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f)
        _linkThumb?.hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setRoundingParams(roundingParams)
                .build()
        // These casts mirror the branch in createLinkThumbCardView: a CardView on Lollipop and
        // later, a RelativeLayout before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (linkThumbCardView as CardView).addView(_linkThumb)
        } else {
            (linkThumbCardView as RelativeLayout).addView(_linkThumb)
        }
    }


    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.system_link_description
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.START or Gravity.BOTTOM
        linkDescription?.layoutParams = params
        // Text wraps at maxWidth and stops after two lines; no ellipsize is set here.
        linkDescription?.maxLines = 2
        linkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0)

        linkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        linkDescription?.setTypeface(null, Typeface.BOLD)
        linkDescription?.visibility = View.GONE
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size)?.toFloat() ?: 0f)
        // By now the children are [name, message, wrapper], so index 1 puts the description
        // between name and message. addView at index 1 needs at least one existing child, so
        // calling this method first in init would throw.
        addView(linkDescription, 1)
    }

    private fun createBtnInvite() {
        btnInvite = TextView(context)
        btnInvite?.id = R.id.system_invite_button
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        params.topMargin = ViewUtils.dp(5)
        params.bottomMargin = ViewUtils.dp(3)
        btnInvite?.layoutParams = params
        // Only the sides get extra padding; top and bottom keep the background drawable's own
        // padding.
        btnInvite?.leftPadding = ViewUtils.dp(25)
        btnInvite?.rightPadding = ViewUtils.dp(25)
        btnInvite?.backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.system_invite_btn)
        btnInvite?.compoundDrawablePadding = ViewUtils.dp(5)
        // The same invite_contact drawable is placed on both the left and the right at its
        // intrinsic size, spaced from the text by compoundDrawablePadding.
        btnInvite?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.invite_contact), null, ContextCompat.getDrawable(context, R.drawable.invite_contact), null)
        // If resources were null, this would set null, which a TextView shows as empty text.
        btnInvite?.text = context?.resources?.getString(R.string.invite_btn)
        btnInvite?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(btnInvite)
    }

    private fun createThankTextView() {
        thankTextView = TextView(context)
        thankTextView?.id = R.id.system_thank_text_view
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = ViewUtils.dp(5)
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        thankTextView?.layoutParams = params
        thankTextView?.compoundDrawablePadding = ViewUtils.dp(5)
        thankTextView?.text = context?.resources?.getString(R.string.thank_you_for_invite)
        thankTextView?.setTextColor(ContextCompat.getColor(context, R.color.def_text_color))
        // Unlike the pixel sizes elsewhere, this setter uses sp and follows the user's font scale,
        // e.g. 15 sp at density 2.0 and font scale 1.0 is 30 px.
        thankTextView?.textSize = 15F
        addView(thankTextView)
    }

    private fun createMessageDate() {
        messageDate = TextView(context)
        messageDate?.id = R.id.system_message_date
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // In a vertical LinearLayout only the horizontal part of the gravity counts, so END puts
        // the date at the end edge.
        params.gravity = Gravity.END or Gravity.BOTTOM
        messageDate?.layoutParams = params
        messageDate?.maxLines = 1
        // compoundDrawablePadding only takes effect once a compound drawable is set on the date.
        messageDate?.compoundDrawablePadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.bottomPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        messageDate?.rightPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
        messageDate?.leftPadding = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0

        messageDate?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0f)
        // Italic is applied to the default typeface, because the first argument is null.
        messageDate?.setTypeface(null, Typeface.ITALIC)
        messageDate?.setTypeface(null, Typeface.ITALIC)
        addView(messageDate)
    }
}
