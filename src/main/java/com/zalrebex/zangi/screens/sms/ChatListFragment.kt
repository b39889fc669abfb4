package com.zalrebex.zangi.screens.sms

/**
 * The chats list as ConversationManager names it: the chats tab, SmsTabFragment.
 */
typealias ChatListFragment = SmsTabFragment
