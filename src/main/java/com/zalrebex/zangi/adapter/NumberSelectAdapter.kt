/*
 * Lists phone numbers and email addresses in a RecyclerView, each row with a checkbox, and records
 * which entries are selected in checkedMap. createRowLayout builds every row in code and tags its
 * views with the fixed ids in NumberViewHolder. onBindViewHolder finds those views again by id,
 * fills them from the entry at that position and wires the checkbox to checkedMap. The adapter's
 * view fields are shared state: row creation, binding and tintCheckBox all read or overwrite them,
 * so tintCheckBox must run only after checkBox has been assigned.
 */
package com.zalrebex.zangi.adapter

import android.content.res.ColorStateList
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.PhoneNumberHelper
import com.x2one.flow.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

/**
 * A null numbers list gives zero rows, and checkOnRight picks which side of the row holds the
 * checkbox.
 */
class NumberSelectAdapter(val numbers: ArrayList<ZangiNumber>?, private val checkOnRight: Boolean) : RecyclerView.Adapter<NumberSelectAdapter.NumberViewHolder>() {

    /**
     * A key that is present means the entry is selected. Unchecking removes the key, so every
     * stored value is true.
     */
    val checkedMap = HashMap<ZangiNumber, Boolean>()

    /**
     * These fields hold the views of the row most recently built or bound. They are not per-row
     * state.
     */
    private var checkBox: AppCompatCheckBox? = null
    private var zangiLabel: TextView? = null
    private var labelView: TextView? = null
    private var numberView: TextView? = null

    /**
     * Every entry starts out selected. Entries that are equal share a single key.
     */
    init {
        numbers?.forEach {
            checkedMap[it] = true
        }
    }

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        // The row views of the bound holder (the fields were set by the last row created).
        checkBox = holder.itemView.findViewById(NumberViewHolder.checkBoxId)
        zangiLabel = holder.itemView.findViewById(NumberViewHolder.iconId)
        labelView = holder.itemView.findViewById(NumberViewHolder.typeId)
        numberView = holder.itemView.findViewById(NumberViewHolder.numberId)
        val cnumber = numbers?.get(position)
        var number: String? = null
        // Entries without an email are treated as phone numbers. The region is taken from the
        // number itself and then used to format it.
        if (cnumber?.email == null) {
            val phoneNumberUtil = PhoneNumberHelper.getInstance()
            val iso31661 = phoneNumberUtil.getRegionCode(cnumber?.number)
            number = PhoneNumberUtils.formatNumber(cnumber?.number, iso31661)
            numberView?.text = number
        } else {
            numberView?.text = cnumber.email
        }

        checkBox?.visibility = View.GONE
        if (cnumber?.email == null) {
            // The formatted number is cached into fullNumber only when it is unset, so an existing
            // fullNumber is kept.
            if (numbers?.get(position)?.fullNumber == null) {
                numbers?.get(position)?.fullNumber = number
            }
        } else {
            number = cnumber.email
        }
        // number holds the email, or the formatted phone number. If formatting returned null, the
        // fallback branch shows the raw number instead.
        number?.let {
            numberView?.text = number
            zangiLabel?.visibility = if (cnumber != null && cnumber.isZangi) View.VISIBLE else View.GONE
            labelView?.text = DimensionUtils.localizeLabel(cnumber?.label, ServiceRegistry.context)
            checkBox?.visibility = View.VISIBLE
        } ?: run {
            numberView?.text = cnumber?.number
            zangiLabel?.visibility = if (cnumber != null && cnumber.isZangi) View.VISIBLE else View.GONE
            labelView?.text = DimensionUtils.localizeLabel(cnumber?.label, ServiceRegistry.context)
            checkBox?.visibility = View.VISIBLE
        }
        // The listener is replaced before isChecked is set below. On a recycled row, the old
        // listener would otherwise fire for its previous position and change that entry in
        // checkedMap. The new listener only writes the state checkedMap already holds.
        checkBox?.setOnCheckedChangeListener { compound, b ->
            if (b) {
                checkedMap[numbers?.get(position)!!] = b
            } else {
                checkedMap.remove(numbers?.get(position))
            }
        }
        // The checked state is read from checkedMap on every bind, so recycled rows show the right
        // selection.
        checkBox?.isChecked = cnumber != null && checkedMap.containsKey(cnumber)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        return NumberViewHolder(createRowLayout())
    }

    override fun getItemCount(): Int {
        return numbers?.size ?: 0
    }

    /**
     * Builds one row: the checkbox on one side, and a vertical column holding the number above a
     * line with the label and a badge. It assigns the adapter's shared view fields as it goes.
     */
    private fun createRowLayout(): RelativeLayout {
        val layout = RelativeLayout(ServiceRegistry.context)
        layout.id = NumberViewHolder.containerId
        // The row is 60dp tall, but setMargins takes raw pixels, so 40 and 9 do not scale with
        // density.
        layout.layoutParams = RelativeLayout.LayoutParams(matchParent, ViewUtils.dpToPx(60)).apply {
            setMargins(40, 9, 0, 0)
        }

        // Wrapping the context applies CheckBoxStyle to the checkbox.
        checkBox = AppCompatCheckBox(ContextThemeWrapper(ServiceRegistry.context, R.style.CheckBoxStyle))
        checkBox?.id = NumberViewHolder.checkBoxId
        checkBox?.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
            // The checkbox is centered, then pinned to the end or start edge depending on
            // checkOnRight.
            addRule(RelativeLayout.CENTER_IN_PARENT)
            // ALIGN_PARENT_START and ALIGN_PARENT_END need API 17, so older versions use LEFT and RIGHT.
            if (checkOnRight) {
                if (Build.VERSION.SDK_INT >= 17) addRule(RelativeLayout.ALIGN_PARENT_END)
                else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else if (Build.VERSION.SDK_INT >= 17) addRule(RelativeLayout.ALIGN_PARENT_START)
            else addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        checkBox?.isChecked = true
        checkBox?.isClickable = true
        checkBox?.isFocusable = false
        checkBox?.isFocusableInTouchMode = false
        // tintCheckBox reads the checkBox field, so it has to come after the assignment above.
        tintCheckBox()
        layout.addView(checkBox)

        val relativeLL = LinearLayout(ServiceRegistry.context)
        relativeLL.layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
            // The text column sits beside the checkbox, on the side away from the edge the
            // checkbox is pinned to.
            if (checkOnRight)
                addRule(RelativeLayout.LEFT_OF, NumberViewHolder.checkBoxId)
            else
                addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.checkBoxId)
            addRule(RelativeLayout.CENTER_VERTICAL)
            val margin = ViewUtils.dpToPx(20)
            // marginStart needs API 17, so older versions fall back to a left margin.
            if (Build.VERSION.SDK_INT >= 17) marginStart = margin
            else leftMargin = margin
        }
        relativeLL.orientation = LinearLayout.VERTICAL

        numberView = TextView(ServiceRegistry.context)
        numberView?.id = NumberViewHolder.numberId
        numberView?.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        numberView?.textColor = ContextCompat.getColor(ServiceRegistry.context!!, R.color.color_black)
        numberView?.textSize = 16f
        numberView?.setPadding(0, 5, 5, 5)

        relativeLL.addView(numberView)

        val bottomRelative = RelativeLayout(ServiceRegistry.context)
        bottomRelative.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

        labelView = TextView(ServiceRegistry.context)
        labelView?.id = NumberViewHolder.typeId
        labelView?.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        labelView?.textColor = ContextCompat.getColor(ServiceRegistry.context!!, R.color.contact_info_call_button_grey_color)
        labelView?.textSize = 13f
        labelView?.setPadding(0, 5, 5, 5)

        bottomRelative.addView(labelView)

        zangiLabel = TextView(ServiceRegistry.context)
        zangiLabel?.id = NumberViewHolder.iconId
        // END_OF needs API 17, so older versions fall back to RIGHT_OF.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            zangiLabel?.layoutParams = RelativeLayout.LayoutParams(wrapContent, ViewUtils.dpToPx(14)).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.END_OF, NumberViewHolder.typeId)
                leftMargin = 20
            }
        } else {
            zangiLabel?.layoutParams = RelativeLayout.LayoutParams(wrapContent, ViewUtils.dpToPx(14)).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
                addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.typeId)
                leftMargin = 20
            }
        }
        zangiLabel?.setPadding(ViewUtils.dpToPx(10), 0, ViewUtils.dpToPx(10), 0)
        // The badge starts hidden. Binding shows it only for entries whose isZangi is true.
        zangiLabel?.backgroundDrawable = ServiceRegistry.context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        zangiLabel?.text = ServiceRegistry.context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiLabel?.includeFontPadding = false
        zangiLabel?.textColor = ContextCompat.getColor(ServiceRegistry.context!!, R.color.color_white)
        zangiLabel?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F)
        zangiLabel?.visibility = View.GONE
        zangiLabel?.text = ServiceRegistry.context?.getString(R.string.titel_zangi_lowCase)

        bottomRelative.addView(zangiLabel)
        relativeLL.addView(bottomRelative)
        layout.addView(relativeLL)
        return layout
    }

    fun tintCheckBox() {
        // ColorStateList uses the first state set that matches. The empty set matches any state,
        // and both colors are the same, so the tint does not change when the box is checked.
        val iStates = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val iColors = intArrayOf(ContextCompat.getColor(ServiceRegistry.context!!, R.color.app_main_color), ContextCompat.getColor(ServiceRegistry.context!!, R.color.app_main_color))
        CompoundButtonCompat.setButtonTintList(checkBox!!, ColorStateList(iStates, iColors))
    }

    /**
     * Each lookup is cast without a null check, so building a holder throws if a view with that id
     * is missing. Holders therefore only fit rows built by createRowLayout.
     */
    class NumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var checkBox: CheckBox = itemView.findViewById<View>(checkBoxId) as CheckBox
        private var iconView: TextView = itemView.findViewById<View>(iconId) as TextView
        private var typeView: TextView = itemView.findViewById<View>(typeId) as TextView
        private var numberView: TextView = itemView.findViewById<View>(numberId) as TextView
        private var container: RelativeLayout = itemView.findViewById<View>(containerId) as RelativeLayout

        /**
         * findViewById searches only within a single row, so these ids need to be unique within
         * one row.
         */
        companion object Ids {
            // ids given to the views of a row built in code
            val checkBoxId = 0x00000001
            val numberId = 0x00000002
            val typeId = 0x00000003
            val iconId = 0x00000004
            val containerId = 0x00000005
        }
    }
}
