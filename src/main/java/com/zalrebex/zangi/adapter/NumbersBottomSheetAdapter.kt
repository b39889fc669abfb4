package com.zalrebex.zangi.adapter

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.addcontact.ContactRepository
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.x2one.flow.R

/**
 * The contact's numbers offered in the contact info action sheet. With showAllNumbers false only
 * the numbers outside the app are offered (invitations, SMS, paid calls). Row i is zangiNumbers[i].
 */
class NumbersBottomSheetAdapter(private val activity: Activity?, contact: ZangiContact?, mode: Mode, showAllNumbers: Boolean) : BaseAdapter() {

    enum class Mode {
        ALL
    }

    val zangiNumbers: List<ZangiNumber>

    init {
        val numbers = contact?.numbers ?: emptyList<ZangiNumber>()
        zangiNumbers = if (mode == Mode.ALL && showAllNumbers) ArrayList(numbers) else numbers.filter { !it.isZangi }
    }

    override fun getCount(): Int = zangiNumbers.size

    override fun getItem(position: Int): Any = zangiNumbers[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView as? LinearLayout ?: createRow(parent)
        val number = zangiNumbers[position]
        (row.getChildAt(0) as TextView).text = ContactRepository.localizeLabel(number.label, row.context) ?: ""
        (row.getChildAt(1) as TextView).text = if (!TextUtils.isEmpty(number.number)) number.number else number.email
        return row
    }

    private fun createRow(parent: ViewGroup): LinearLayout {
        val context = activity ?: parent.context
        val row = LinearLayout(context)
        row.orientation = LinearLayout.VERTICAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(ViewUtils.dpToPx(16), 0, ViewUtils.dpToPx(16), 0)
        row.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(56))
        val label = TextView(context)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        label.setTextColor(ContextCompat.getColor(context, R.color.color_gray))
        val number = TextView(context)
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        number.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        row.addView(label)
        row.addView(number)
        return row
    }
}
