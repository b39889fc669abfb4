package com.zalrebex.zangi.addcontact

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.x2one.flow.R

/**
 * The add / edit contact form built in code: picture, first and last name, the phone numbers with
 * an "add phone" row and, with hasEmail, the e-mails with an "add e-mail" row.
 */
class AddContactUI(context: Context, hasEmail: Boolean) : ScrollView(context) {

    var avatarContainer: View? = null
    var avatar: ImageView? = null
    var firstName: EditText? = null
    var lastName: EditText? = null
    var numbersRecyclerView: RecyclerView? = null
    var addPhoneLayout: View? = null
    var emailsRecyclerView: RecyclerView? = null
    var addEmailLayout: View? = null

    init {
        isFillViewport = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        val pad = ViewUtils.dpToPx(16)
        column.setPadding(pad, pad, pad, pad)
        addView(column, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val container = FrameLayout(context)
        val picture = ImageView(context)
        picture.setImageResource(R.drawable.default_contact_avatar)
        picture.scaleType = ImageView.ScaleType.CENTER_CROP
        container.addView(picture, FrameLayout.LayoutParams(ViewUtils.dpToPx(96), ViewUtils.dpToPx(96)))
        val containerParams = LinearLayout.LayoutParams(ViewUtils.dpToPx(96), ViewUtils.dpToPx(96))
        containerParams.gravity = Gravity.CENTER_HORIZONTAL
        containerParams.bottomMargin = pad
        column.addView(container, containerParams)
        avatarContainer = container
        avatar = picture

        firstName = nameField(context, R.string.first_name)
        column.addView(firstName)
        lastName = nameField(context, R.string.last_name)
        column.addView(lastName)

        numbersRecyclerView = list(context)
        column.addView(numbersRecyclerView)
        addPhoneLayout = addRow(context, R.string.add_phone)
        column.addView(addPhoneLayout)

        if (hasEmail) {
            emailsRecyclerView = list(context)
            column.addView(emailsRecyclerView)
            addEmailLayout = addRow(context, R.string.add_email)
            column.addView(addEmailLayout)
        }
    }

    private fun nameField(context: Context, hint: Int): EditText {
        val field = EditText(context)
        field.setHint(hint)
        field.setSingleLine(true)
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        field.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return field
    }

    private fun list(context: Context): RecyclerView {
        val recycler = RecyclerView(context)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.isNestedScrollingEnabled = false
        recycler.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return recycler
    }

    private fun addRow(context: Context, text: Int): View {
        val row = TextView(context)
        row.setText(text)
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        row.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        row.gravity = Gravity.CENTER_VERTICAL
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(48))
        return row
    }
}
