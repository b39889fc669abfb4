/*
 * Builds a vertical contact-action panel in code: a title followed by three tappable rows for
 * creating a new contact, adding to an existing contact, and blocking or unblocking. The init
 * block calls the builder methods in a fixed order, and that order sets the top-to-bottom order of
 * the children. Each row method first creates its horizontal container and then calls an icon
 * helper and a text helper, which add their views into that container. Row taps are passed to the
 * optional delegate, and the block row's label is picked once from isBlocked.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * isBlocked is read only while the block row's label is built during construction, so assigning it
 * later leaves the shown text unchanged.
 */
class AlertScreen(context:Context, val title:String, var isBlocked:Boolean): LinearLayout(context) {

    /**
     * Every lateinit view is assigned during init, so all of them are set once construction
     * returns; calling a builder again creates new views and replaces the reference.
     */
    lateinit var tvTitle: TextView
    lateinit var createNewContactImage: ImageView
    lateinit var createNewContactTextView: TextView
    lateinit var layouCreateNewContact: LinearLayout
    lateinit var existingImage: ImageView
    lateinit var existingText: TextView
    lateinit var layoutAddToExisting:LinearLayout
    lateinit var blockContactImage:ImageView
    lateinit var blockContactText: TextView
    lateinit var blockContactLayout: LinearLayout

    /**
     * While this is null, taps do nothing because every listener calls it with ?.
     */
    var delegate:AlertScreenDelegate?=null

    init {
        orientation = VERTICAL
        val params = LayoutParams(matchParent, wrapContent)
        params.topMargin = ViewUtils.dp(24)
        params.leftMargin = ViewUtils.dp(24)
        params.rightMargin = ViewUtils.dp(24)
        params.bottomMargin = ViewUtils.dp(12)
        // These are the panel's own layout params; a parent that adds the panel with other params
        // replaces them.
        layoutParams = params

        createTitle()
        createNewContactLayout()
        createExistingLayout()
        createBlockContactLayout()
    }

    fun createTitle(){
        tvTitle = TextView(context)
        tvTitle.text = title
        tvTitle.textColor = ContextCompat.getColor(context, R.color.color_black)
        tvTitle.gravity = Gravity.NO_GRAVITY
        tvTitle.textSize = 20f
        tvTitle.typeface = Typeface.create("sans-serif-medium",Typeface.NORMAL)
        val params = LayoutParams(matchParent, wrapContent)
        params.bottomMargin = ViewUtils.dp(16)
        params.topMargin = ViewUtils.dp(24)
        params.leftMargin = ViewUtils.dp(24)
        params.rightMargin = ViewUtils.dp(24)
        tvTitle.layoutParams = params
        addView(tvTitle)
    }


    /**
     * The container must be assigned before the two helpers run, because they add into
     * layouCreateNewContact; calling them first throws UninitializedPropertyAccessException.
     */
    fun createNewContactLayout(){
        layouCreateNewContact = LinearLayout(context)
        layouCreateNewContact.orientation = LinearLayout.HORIZONTAL
        // Rows use a fixed height of ViewUtils.dp(54), and the icon and text are centred
        // vertically within it.
        val params = LinearLayout.LayoutParams(matchParent, ViewUtils.dp(54))
        layouCreateNewContact.setOnClickListener {
            delegate?.onCreateNewContact()
        }
        params.leftMargin = ViewUtils.dp(24)
        params.rightMargin = ViewUtils.dp(24)
        layouCreateNewContact.layoutParams = params

        createNewContactImageView()
        createNewContactText()
        addView(layouCreateNewContact)
    }

    fun createNewContactImageView(){
        createNewContactImage = ImageView(context)
        createNewContactImage.setImageResource(R.drawable.ic_action_create_new_contact)
        // LayoutParams here resolves to LinearLayout.LayoutParams through the superclass, which is
        // why gravity is available.
        val params = LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        createNewContactImage.layoutParams = params
        layouCreateNewContact.addView(createNewContactImage)

    }

    fun createNewContactText(){
        createNewContactTextView = TextView(context)
        createNewContactTextView.text = context.getString(R.string.create_new_contact)
        createNewContactTextView.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.textSize = 16f
        createNewContactTextView.textColor = ContextCompat.getColor(context, R.color.color_black)
        val params = LayoutParams(matchParent, wrapContent)
        params.leftMargin = ViewUtils.dp(16)
        params.rightMargin = ViewUtils.dp(16)
        params.gravity = Gravity.CENTER_VERTICAL
        createNewContactTextView.layoutParams = params
        layouCreateNewContact.addView(createNewContactTextView)

    }

    fun createExistingLayout(){
        layoutAddToExisting = LinearLayout(context)
        layoutAddToExisting.orientation = LinearLayout.HORIZONTAL
        layoutAddToExisting.setOnClickListener {
            delegate?.onAddToExisting()
        }
        // The row's click listener covers the whole row, so taps on the icon or text trigger
        // onAddToExisting unless those child views consume the touch.
        val params = LinearLayout.LayoutParams(matchParent, ViewUtils.dp(54))
        params.leftMargin = ViewUtils.dp(24)
        params.rightMargin = ViewUtils.dp(24)
        layoutAddToExisting.layoutParams = params

        createExistingImageView()
        createExistingText()
        addView(layoutAddToExisting)
    }

    fun createExistingImageView(){
        existingImage = ImageView(context)
        // The drawable is set as the view's background rather than its image content, so with
        // wrapContent the view is sized from that background.
        existingImage.backgroundResource = R.drawable.ic_action_add_to_existing_
        val params = LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        existingImage.layoutParams = params
        layoutAddToExisting.addView(existingImage)

    }

    fun createExistingText(){
        existingText = TextView(context)
        existingText.text = context.getString(R.string.add_to_existing_contact)
        existingText.textColor = ContextCompat.getColor(context, R.color.color_black)
        existingText.textSize = 16f
        val params = LayoutParams(matchParent, wrapContent)
        params.leftMargin = ViewUtils.dp(16)
        params.rightMargin = ViewUtils.dp(16)
        params.gravity = Gravity.CENTER_VERTICAL
        existingText.layoutParams = params
        layoutAddToExisting.addView(existingText)

    }

    fun createBlockContactLayout(){
        blockContactLayout = LinearLayout(context)
        blockContactLayout.orientation = LinearLayout.HORIZONTAL
        blockContactLayout.setOnClickListener {
            delegate?.onBlockContact()
        }
        val params = LinearLayout.LayoutParams(matchParent, ViewUtils.dp(54))
        params.leftMargin = ViewUtils.dp(24)
        params.rightMargin = ViewUtils.dp(24)
        // Only the last row has a bottom margin, which leaves space below the list.
        params.bottomMargin = ViewUtils.dp(12)
        blockContactLayout.layoutParams = params

        createBlockContactImageView()
        createBlockContactTtext()
        addView(blockContactLayout)
    }

    fun createBlockContactImageView(){
        blockContactImage = ImageView(context)
        blockContactImage.backgroundResource = R.drawable.ic_action_block_contact_
        val params = LayoutParams(wrapContent, wrapContent)
        params.gravity = Gravity.CENTER_VERTICAL
        blockContactImage.layoutParams = params
        blockContactLayout.addView(blockContactImage)

    }

    /**
     * The label depends on the state captured at construction: with isBlocked true the row shows
     * unblock_contact, otherwise block_contact. The click still calls onBlockContact in both
     * cases, so the receiver has to work out which action to take.
     */
    fun createBlockContactTtext(){
        blockContactText = TextView(context)
        if (isBlocked){
            blockContactText.text = context.getString(R.string.unblock_contact)
        } else {
            blockContactText.text = context.getString(R.string.block_contact)
        }
        blockContactText.textColor = ContextCompat.getColor(context, R.color.color_black)
        blockContactText.textSize = 16f
        val params = LayoutParams(matchParent, wrapContent)
        params.leftMargin = ViewUtils.dp(16)
        params.rightMargin = ViewUtils.dp(16)
        params.gravity = Gravity.CENTER_VERTICAL
        blockContactText.layoutParams = params
        blockContactLayout.addView(blockContactText)

    }

    /**
     * Has one callback per row, each taking no arguments. It is invoked from the rows' click
     * listeners, which Android runs on the main thread.
     */
    interface AlertScreenDelegate{
        fun onCreateNewContact()
        fun onAddToExisting()
        fun onBlockContact()
    }

    /**
     * Buttons of a confirmation dialog; the positive one hands over the item it confirms.
     */
    interface AlertListener {
        fun onNeutralClick()
        fun onNegativeClick()
        /**
         * object1 is typed Any? and can be null, so an implementation must check and cast it
         * before use.
         */
        fun onPositiveClick(object1: Any?)
    }
}
