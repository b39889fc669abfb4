/*
 * Feeds a RecyclerView of editable phone rows from a caller-supplied list of ContactNumber, which
 * may be null, building each row as a NumbersAdapterView inside a NumberViewHolder. Binding copies
 * the number and label text and passes delete and label taps to the listener with the row
 * position. It also focuses the last row. removeNumber and setNumberLabel change that list in
 * place and then notify the RecyclerView.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.zalrebex.zangi.addcontact.ContactLabels.ContactLabelType
import com.zalrebex.zangi.core.common.ContactNumber
import com.x2one.flow.R

class NumbersAdapter(private val numbers: ArrayList<ContactNumber>?, private val context: Context, private var fromEdit: Boolean) : RecyclerView.Adapter<NumberViewHolder>() {

    var listener: AddContactActionListener? = null
    /**
     * Highest position that has played the fade-in; -1 means none yet, so row 0 animates on its
     * first bind.
     */
    private var lastAnimatedPosition = -1

    fun getNumbers(): ArrayList<ContactNumber>? {
        return numbers
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        val view = NumbersAdapterView(context, fromEdit)
        return NumberViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val contactNumber = numbers!![position]
        animateItemIn(holder.itemView, position)
        holder.number.setText(contactNumber.number)
        // Only the last row takes focus and asks the listener for the keypad: with 3 numbers,
        // binding position 2 does so, while positions 0 and 1 do not.
        if (numbers.size >= 1 && (position == numbers.size - 1)) {
            holder.number.requestFocus()
            listener?.openKeyPad(holder.number)
        }
        // The stored label string is shown as is, with no resource lookup.
        holder.label.setText(contactNumber.label)
        holder.deleteButton.setOnClickListener {
            listener?.onClick(position, holder.deleteButton)
        }
        holder.label.setOnClickListener {
            listener?.onClick(position, holder.label)
        }
    }

    override fun getItemCount(): Int {
        return numbers?.size ?: 0
    }

    fun removeNumber(position: Int) {
        numbers?.removeAt(position)
        // Moves the watermark down with the list: with rows 0-3 shown it goes from 3 to 2, so the
        // full rebind plays no fade.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    private fun animateItemIn(itemView: View, position: Int) {
        if (position > lastAnimatedPosition) {
            itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_swipe))
            lastAnimatedPosition = position
        }
    }

    fun setNumberLabel(position: Int, labelType: ContactLabelType) {
        numbers!![position].label = ContactLabelType.toLabel(labelType)
        notifyItemChanged(position)
    }
}
