package com.zalrebex.zangi.addcontact

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.x2one.flow.R

/**
 * Binds one editable e-mail row; each keystroke writes into the adapter's e-mail list at this
 * holder's position.
 */
class EmailViewHolder(itemView: View, adapter: EmailsAdapter) : RecyclerView.ViewHolder(itemView) {

    val deleteButton: ImageView = itemView.findViewById<ImageView>(R.id.email_adapter_delete_button)!!

    val label: TextView = itemView.findViewById<TextView>(R.id.email_adapter_tv_label)!!

    val email: EditText = itemView.findViewById<EditText>(R.id.email_adapter_contact_number)!!

    init {
        email.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (adapterPosition == RecyclerView.NO_POSITION) return
                val emails = adapter.getEmails() ?: return
                emails[adapterPosition].email = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
    }
}
