/*
 * Bottom sheet whose title, adapter and listeners are plain fields set before it is shown and read
 * once in onCreateView, so later setter calls do not change a built view. Neither these fields nor
 * the listeners are kept in the arguments, so a sheet recreated by the system comes back without
 * them. Both listener interfaces are wrapped into the single onRowClick function, and the last
 * setter called wins. The dismiss listener fires for every dismissal, including the one that
 * follows a row tap.
 */
package com.zalrebex.zangi.screens.contacts

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.interfaces.ItemClickListener
import com.zalrebex.zangi.interfaces.ItemClickListener2
import com.x2one.flow.R

/**
 * Bottom sheet with an optional title and a list of actions. A tapped row is reported by position
 * and closes the sheet. The argument "DimAmountMinValue" keeps the screen behind almost undimmed.
 */
class ActionBottomSheet : BottomSheetDialogFragment() {

    interface ActionSheetDismissListener {
        fun onDismiss()
    }

    private var title: String? = null
    /**
     * The title is shown only when this flag is true and a title was set.
     */
    private var titleEnabled = true
    private var adapter: BaseAdapter? = null
    /**
     * One slot for both listener kinds; each setItemClickListener call replaces the previous one.
     */
    private var onRowClick: ((Int) -> Unit)? = null
    private var dismissListener: ActionSheetDismissListener? = null

    fun setTitle(title: String) {
        this.title = title
    }

    fun setTitleEnabled(enabled: Boolean) {
        titleEnabled = enabled
    }

    /**
     * Same effect as setTitleEnabled.
     */
    fun setTitleVisible(visible: Boolean) {
        setTitleEnabled(visible)
    }

    fun setAdapter(adapter: BaseAdapter?) {
        this.adapter = adapter
    }

    fun setItemClickListener(listener: ItemClickListener2) {
        onRowClick = { listener.onClick(it) }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        onRowClick = { listener.onClick(it) }
    }

    /**
     * Same effect as the ItemClickListener overload of setItemClickListener.
     */
    fun setClickListener(listener: ItemClickListener) {
        setItemClickListener(listener)
    }

    fun setDismissListener(listener: ActionSheetDismissListener) {
        dismissListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Missing arguments or a false value keep the dialog's default dim.
        if (arguments?.getBoolean("DimAmountMinValue", false) == true) {
            dialog.window?.setDimAmount(0.1f)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        if (titleEnabled && title != null) {
            val titleView = TextView(context)
            titleView.text = title
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            titleView.setTextColor(ContextCompat.getColor(context, R.color.color_gray))
            titleView.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(16), ViewUtils.dpToPx(8))
            root.addView(titleView)
        }
        val list = ListView(context)
        // A null adapter gives an empty list.
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            onRowClick?.invoke(position)
            dismissAllowingStateLoss()
        }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after super for every dismissal: a row tap, back, or a tap outside.
        dismissListener?.onDismiss()
    }
}
