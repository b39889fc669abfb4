/*
 * Binds one row of a per-conversation cache list: a name, the cache size and an avatar. bindSize
 * handles the loading state and resolves the conversation from its jid. bindConversation fills the
 * name and avatar, choosing among a contact avatar, a group avatar, a plain number avatar and the
 * app icon.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.screens.images.AvatarLoader
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.ConversationUtils
import com.x2one.flow.R

class CacheSizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatar: ImageView = itemView.findViewById<View>(R.id.cache_avatar) as ImageView
    private val name: TextView = itemView.findViewById<View>(R.id.cache_name) as TextView
    private val size: TextView = itemView.findViewById<View>(R.id.cache_size) as TextView
    private val progress: ProgressBar = itemView.findViewById<View>(R.id.cache_progress_adapter) as ProgressBar
    private val groupIcon: ImageView = itemView.findViewById<View>(R.id.cache_group_icon) as ImageView


    /**
     * A null conversationSize is the loading state. Every view it touches is reset so a recycled
     * row does not keep the previous conversation's name or avatar.
     */
    fun bindSize(context: Context, conversationSize: ConversationSize?, avatarLoader: AvatarLoader) {
        if (conversationSize == null) {
            size.visibility = View.GONE
            progress.visibility = View.VISIBLE
            name.text = ""
            avatar.setImageResource(R.drawable.chat_default_avatar)
            // Clears the tag along with the image so nothing from the previous binding stays
            // attached to the avatar view.
            avatar.tag = null
        } else {
            size.visibility = View.VISIBLE
            progress.visibility = View.GONE
            // The size record carries only a jid, so the full conversation is fetched from the
            // message service to get its name and avatar data.
            val conversation = ZangiEngine.getInstance().getMessageService().getConversation(conversationSize.getJid())
            // The raw total is turned into display text by PhoneNumberUtils.formatSize.
            size.setText(PhoneNumberUtils.formatSize(conversationSize.getTotal()))

            bindConversation(context, conversation, avatar, name, groupIcon, avatarLoader)
        }
    }

    /**
     * Takes the target views as parameters instead of using the fields directly, though bindSize
     * passes this holder's own views.
     */
    fun bindConversation(context: Context, conversation: SmsConversation, avatar: ImageView, name: TextView, groupIcon: ImageView, avatarLoader: AvatarLoader) {
        name.text = ConversationUtils.getConversationName(context, conversation)
        // Hidden first on every bind so a recycled row never keeps the icon; only the group branch
        // below turns it on again.
        groupIcon.visibility = View.GONE

        // Avatar choice, in order: a matching contact, then group info, then a plain number
        // avatar. A loaded conversation skips all of these and shows the app icon.
        if (!conversation.isLoaded) {
            val contact = NotificationEngine.getInstance().contactService.getContact(conversation.displayNumber)
            if (contact != null) {
                avatarLoader.load(contact, avatar, R.drawable.chat_default_avatar)
                // Stores the found contact on the conversation object, so later code using the
                // same object can read it without a new lookup.
                conversation.contact = contact
            } else if (conversation.hasGroupInfo()) {
                showIconWithMargin(name, groupIcon)
                // Group branch: passes hasGroupInfo() (true here) and uses the contact-style
                // default avatar.
                AvatarImageLoader.loadAvatar(ServiceRegistry.getContext(),
                        avatar,
                        conversation.getE164Number(),
                        conversation.getDisplayNumber(),
                        conversation.hasGroupInfo(),
                        R.drawable.default_contact_avatar,
                        null)
            } else {
                // No contact and no group info: falls back to a number-based avatar with group set
                // to false and the chat default image.
                AvatarImageLoader.loadAvatar(
                        ServiceRegistry.getContext(),
                        avatar,
                        conversation.getE164Number(),
                        conversation.getDisplayNumber(),
                        false,
                        R.drawable.chat_default_avatar,
                        null
                )
            }
        } else {
            avatar.setImageResource(R.drawable.zangi_icon)
            avatar.tag = null
        }
    }

}
