package com.zalrebex.zangi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber

/**
 * Rows of a "choose a number" dialog: each number with its label, in the order given, so the
 * dialog's position is the index into the same list.
 */
class AledtDialogAdapter(private val context: Context?, numbers: List<ZangiNumber>?) : BaseAdapter() {

    /** Which numbers of a contact are offered: all, or only those of app users. */
    enum class ListMode { ALL, ZANGI_CONTACTS }

    private val numbers: List<ZangiNumber> = numbers ?: emptyList()

    constructor(context: Context?, contact: ZangiContact?, mode: ListMode) : this(context,
            if (mode == ListMode.ALL) contact?.numbers else contact?.onlyZangiNumbersList)

    override fun getCount(): Int = numbers.size

    override fun getItem(position: Int): ZangiNumber = numbers[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context ?: parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
        val number = numbers[position]
        (view.findViewById<View>(android.R.id.text1) as TextView).text = number.number
        val label = view.findViewById<View>(android.R.id.text2) as TextView
        label.text = number.label
        label.visibility = if (number.label.isNullOrEmpty()) View.GONE else View.VISIBLE
        return view
    }
}
