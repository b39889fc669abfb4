package com.zalrebex.zangi.core.model.sms

/** The group screen's name for the conversation model. */
typealias ZangiConversation = SmsConversation

/** The group screen's name for the group model. */
typealias ZangiGroup = GroupChatInfo
