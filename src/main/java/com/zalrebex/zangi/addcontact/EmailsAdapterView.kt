/*
 * Builds one email row in code: a fixed-height RelativeLayout holding a delete icon, a label, an
 * email input and a bottom divider. The constructor stores isFromEdit before it calls the create
 * methods, because each of them reads it. The label must be created after the delete button, since
 * it positions itself against that button's id. With isFromEdit true the icon is gone and the
 * label and input are disabled, so the row is read-only.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class EmailsAdapterView : RelativeLayout {

    private var divider: View? = null
    private var deleteButton: ImageView? = null
    private var contactEmail: EditText? = null
    private var tvEmailLabel: TextView? = null

    private var isFromEdit: Boolean = false

    constructor(context: Context, isFromEdit: Boolean) : super(context) {
        this.isFromEdit = isFromEdit
        id = R.id.email_adapter_main_layout
        // Row height comes from a dimension resource; it falls back to 0 only if resources is
        // null.
        layoutParams = RelativeLayout.LayoutParams(matchParent, context.resources?.getDimensionPixelOffset(R.dimen.add_contact_adapters_list_item_size) ?: 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        createDeleteButton()
        createTvEmailLabel()
        createContactEmail()
        createDivider()
    }

    private fun createDeleteButton() {
        deleteButton = ImageView(context)
        deleteButton?.let {
            it.id = R.id.email_adapter_delete_button
            // A 24dp square icon with no horizontal rule, so it sits at the parent's start edge.
            val layoutParams = RelativeLayout.LayoutParams(ViewUtils.dp(24), ViewUtils.dp(24))
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            it.layoutParams = layoutParams
            if (isFromEdit) {
                // GONE takes no space, and in this mode the label gets no rule placing it after
                // the icon, so the label also starts at the parent's edge.
                deleteButton?.visibility = View.GONE
            }
            it.setImageResource(R.drawable.ic_remove_contact_item)
        }
        addView(deleteButton)
    }

    private fun createTvEmailLabel() {
        tvEmailLabel = TextView(context)
        tvEmailLabel?.let {
            it.id = R.id.email_adapter_tv_label
            val layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            if (!isFromEdit) {
                // Non-null here only because the constructor calls createDeleteButton first.
                val deleteButtonId = deleteButton!!.id
                // start-relative rules and margins exist only from API 17
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.addRule(RelativeLayout.END_OF, deleteButtonId)
                } else {
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, deleteButtonId)
                }
                val startMargin = ViewUtils.dp(6)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.marginStart = startMargin
                } else {
                    layoutParams.leftMargin = startMargin
                }
            }
            it.layoutParams = layoutParams
            // Placeholder text shown until the adapter binds the stored label.
            it.text = context.getString(R.string.title_home)
            // Label width is capped: 24dp icon + 6dp gap + 120dp = 150dp, which is where the
            // input's start margin begins; longer text is cut off with an ellipsis.
            it.maxWidth = ViewUtils.dp(120)
            it.singleLine = true
            if (isFromEdit) {
                // A disabled view does not deliver clicks, so the adapter's label listener has no
                // effect on this row.
                it.isClickable = false
                it.isEnabled = false
            }
            it.ellipsize = TextUtils.TruncateAt.END
            it.textColor = ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color)
            it.textSize = 16F
        }
        addView(tvEmailLabel)
    }

    private fun createContactEmail() {
        contactEmail = EditText(context)
        contactEmail?.let {
            it.id = R.id.email_adapter_contact_number
            // Fills the width left after the 150dp start margin.
            val layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The start offset is in dp, so it keeps clear of the label area on every density.
                layoutParams.marginStart = ViewUtils.dp(150)
            } else {
                layoutParams.leftMargin = ViewUtils.dp(150)
            }
            it.layoutParams = layoutParams
            it.textColor = ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color)
            it.textSize = 18F
            it.hint = resources.getString(R.string.add_contact_phone)
            it.ellipsize = TextUtils.TruncateAt.END
            if (isFromEdit) {
                it.isClickable = false
                it.isEnabled = false
            }
            it.hintTextColor = ContextCompat.getColor(context, R.color.color_add_contact_hint_text)
            // Shows a keyboard suited to email addresses.
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Older versions keep the default EditText background.
                it.background = null
            }
        }
        addView(contactEmail)
    }

    private fun createDivider() {
        divider = View(context)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, ViewUtils.dp(1))
        // A 1dp line spanning the full width, pinned to the row's bottom.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        divider?.layoutParams = layoutParams
        divider?.backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
        addView(divider)
    }
}
