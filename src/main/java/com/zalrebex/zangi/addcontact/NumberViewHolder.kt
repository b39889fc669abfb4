/*
 * Binds one row of the contact-number list (delete button, label and editable number) and copies
 * every edit of the number field into the matching ContactNumber held by the adapter. The watcher
 * writes by the holder's current adapter position, so the adapter's list and its rows must stay in
 * the same order.
 */
package com.zalrebex.zangi.addcontact

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.core.common.ContactNumber
import com.x2one.flow.R

class NumberViewHolder(itemView: View, addContactNumbersAdapter: NumbersAdapter) : RecyclerView.ViewHolder(itemView) {

    val deleteButton: ImageView = itemView.findViewById<ImageView>(R.id.number_adapter_delete_button)!!

    val label: TextView = itemView.findViewById<TextView>(R.id.number_adapter_tv_label)!!

    val number: EditText = itemView.findViewById<EditText>(R.id.number_adapter_contact_number)!!

    init {
        number.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // -1 means the holder is not bound to any item at the moment, so the edit has no
                // row to land in and is dropped; a null list from the adapter drops it too.
                if (adapterPosition == -1)
                    return
                val contactNumbers: ArrayList<ContactNumber> = addContactNumbersAdapter.getNumbers() ?: return

                // The position indexes the adapter's list directly, so a list shorter than the
                // shown rows would throw here.
                val model = contactNumbers[adapterPosition]
                model?.number = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }
}
