/*
 * Feeds a RecyclerView of editable email rows from a caller-supplied list of ContactEmail, which
 * may be null, building each row as an EmailsAdapterView inside an EmailViewHolder. Binding copies
 * the email and its resolved label into the holder and passes delete and label taps to the
 * listener with the row position. removeEmail and setEmailLabel change that list in place and then
 * notify the RecyclerView.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.zalrebex.zangi.addcontact.ContactLabels.ContactLabelType
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R

class EmailsAdapter(private val contactEmails: ArrayList<ContactEmail>?, private val context: Context, private var fromEdit: Boolean) : RecyclerView.Adapter<EmailViewHolder>() {

    var listener: AddContactActionListener? = null
    /**
     * Highest position that has played the fade-in; starting at -1 lets row 0 animate on its first
     * bind.
     */
    private var lastAnimatedPosition = -1

    fun getEmails(): ArrayList<ContactEmail>? {
        return contactEmails
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val view = EmailsAdapterView(context, fromEdit)
        return EmailViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        // A null list gives an item count of 0, so bind is never reached with it.
        val contactEmail = contactEmails!![position]
        animateItemIn(holder.itemView, position)
        holder.email.setText(contactEmail.email)
        holder.label.setText(DimensionUtils.getLabel(contactEmail.label, context))
        holder.deleteButton.setOnClickListener {
            listener?.onClick(position, holder.deleteButton)
        }
        holder.label.setOnClickListener {
            listener?.onClick(position, holder.label)
        }
    }

    override fun getItemCount(): Int {
        return contactEmails?.size ?: 0
    }

    fun removeEmail(position: Int) {
        contactEmails?.removeAt(position)
        // Keeps the watermark in step with the shorter list: with rows 0-3 shown it drops from 3
        // to 2, so the full rebind plays no fade.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    private fun animateItemIn(itemView: View, position: Int) {
        if (position > lastAnimatedPosition) {
            itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha_swipe))
            lastAnimatedPosition = position
        }
    }

    fun setEmailLabel(position: Int, labelType: ContactLabelType) {
        contactEmails!![position].label = ContactLabelType.toLabel(labelType)
        notifyItemChanged(position)
    }
}
