package com.zalrebex.zangi.screens.chatlist

import com.zalrebex.zangi.core.model.sms.SmsConversation

/**
 * A chat the app itself keeps in the chats list (not one with a user). A list holding only this
 * chat counts as having no messages.
 */
class SystemConversationItem : SmsConversation()
