/*
 * Builds a search toolbar in code with Anko: a RelativeLayout as tall as the theme's action bar,
 * holding a CustomEditText that fills the space up to a clear icon pinned at the end. The views
 * are built lazily by whichever of getLayout or getEditText is called first, and both return views
 * from that one build. Text changes and the keyboard's search action are passed to the optional
 * listener. getClearView returns null until that build has run.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout

import com.zalrebex.zangi.extended.CustomEditText
import com.x2one.flow.R

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk15.coroutines.onClick
import org.jetbrains.anko.sdk15.coroutines.onEditorAction
import org.jetbrains.anko.sdk15.coroutines.textChangedListener
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SearchToolbarView(private val context: Context) {

    private var layout: RelativeLayout? = null
    private var editText: CustomEditText? = null
    private var clearView: ImageView? = null
    /**
     * Read when each event fires, so it can be set before or after the views are built; while
     * null, events are dropped.
     */
    var listener: SearchListener? = null

    interface SearchListener {
        /**
         * text is the whole current text, and before is how many characters the edit replaced.
         */
        fun onSearchChanged(text: String, before: Int)
        fun onSearchSubmit()
    }

    /**
     * Building also fills editText and clearView, so later getters reuse the same views.
     */
    fun getLayout(): RelativeLayout {
        if (layout == null) {
            buildLayout(context)
        }
        return layout!!
    }

    fun getEditText(): CustomEditText {
        if (editText == null) {
            buildLayout(context)
        }
        return editText!!
    }

    /**
     * Never triggers a build, so it returns null if called before getLayout or getEditText.
     */
    fun getClearView(): ImageView? {
        return clearView
    }

    private fun buildLayout(context: Context) {
        // Stays 0 when the theme has no actionBarSize, which gives the toolbar a height of zero.
        var actionBarHeight = 0
        val typedValue = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)

        layout = context.relativeLayout {
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            layoutParams = RelativeLayout.LayoutParams(matchParent, actionBarHeight).apply {
                centerVertically()
                // API 17 and above use marginStart so the 40dp gap flips in right-to-left layouts;
                // older versions fall back to leftMargin.
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = dip(40)
                } else {
                    leftMargin = dip(40)
                }
            }
            backgroundColor = ContextCompat.getColor(context, R.color.app_main_color)
            clipChildren = false
            editText = ankoView({ CustomEditText(it) }, theme = 0) {
                id = R.id.search_text_view
                hint = resources.getString(R.string.search)
                setImeActionLabel(resources.getString(R.string.search), EditorInfo.IME_ACTION_SEARCH)
                textColor = this@SearchToolbarView.context.resources.getColor(R.color.color_white)
                hintTextColor = this@SearchToolbarView.context.resources.getColor(R.color.search_view_text_color)
                inputType = InputType.TYPE_CLASS_TEXT
                gravity = Gravity.CENTER_VERTICAL
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                isCursorVisible = true
                // Below API 16 the field gets a plain color instead of the drawable background.
                if (Build.VERSION.SDK_INT < 16) {
                    this.backgroundColor = ContextCompat.getColor(context, R.color.app_main_color)
                } else {
                    this.setBackgroundResource(R.drawable.toolbar_search_edit_text_background)
                }
                // Only the search action calls onSearchSubmit; other actions are ignored.
                onEditorAction { textView, actionId, keyEvent ->
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        listener?.onSearchSubmit()
                    }
                }
                textChangedListener {
                    // For example, typing "c" after "ab" reports ("abc", 0), and replacing the
                    // selected "abc" with "x" reports ("x", 3).
                    onTextChanged { sequence, start, before, count -> listener?.onSearchChanged(sequence.toString(), before) }
                }
                // Replaces the gravity set above, so the text sits at the start and is centred
                // vertically.
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }.lparams(matchParent, matchParent) {
                alignParentStart()
                // Refers to the clear icon's id before that view is added; RelativeLayout resolves
                // such rules by id when it lays out its children.
                startOf(R.id.search_clear_view)
                centerVertically()
            }
            clearView = imageView {
                id = R.id.search_clear_view
                imageResource = R.drawable.close_search_view
                backgroundResource = R.drawable.list_item_or_button_click_riple_hover
                leftPadding = dimen(R.dimen.padding)
                rightPadding = dimen(R.dimen.padding)
                onClick {
                    editText?.isCursorVisible = true
                    editText?.enableInput(true)
                    editText?.requestFocus()
                    // Clearing the text fires onTextChanged, so the listener gets an empty string
                    // with before equal to the old length.
                    editText?.setText("")
                }
            }.lparams(wrapContent, matchParent) {
                centerVertically()
                // Pinned to the end, so the edit field takes the width that remains.
                alignParentEnd()
            }
        }
    }
}
