package com.zalrebex.zangi.core.model.mute

/** The contact screen's name for a conversation's mute info: the conversation ContactInfo. */
typealias MuteInfo = com.zalrebex.zangi.core.model.contact.ContactInfo
