package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.conversation.storage.ConversationDao;
import com.zalrebex.zangi.core.model.sms.GroupChatInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;

/**
 * Finds the group a chat id belongs to.
 */
public class GroupManager {

    private static GroupManager instance;

    private final ConversationDao conversations = new ConversationDao(ZangiApplication.getContext());

    private GroupManager() {
    }

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /** The stored group of the jid, or null when the jid is no group chat. */
    public GroupChatInfo getGroup(String jid) {
        SmsConversation conversation = jid == null ? null : conversations.getConversationByJid(jid);
        return conversation != null && conversation.hasGroupInfo() ? conversation.getGroupInfo() : null;
    }
}
