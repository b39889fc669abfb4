/*
 * Builds the text that chat screens show for searches, system messages and contact names.
 * searchChatsAndContacts filters the stored conversations, matches them and the contact book
 * against a query, and returns one mixed list with section header markers. setMessageInfoText
 * turns a group event or other system message into a sentence by resolving two names through
 * findContactName. findContactName answers at once from local contacts, or else resolves the name
 * on the main executor and reports through NameCallback. The cached username is shared state that
 * decides which messages count as the current user's own.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.zalrebex.zangi.AvatarManager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.SearchTitleType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.ConversationMember;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.IContactService;
import com.zalrebex.zangi.core.common.Logger;
import com.zalrebex.zangi.core.common.PhoneNumberUtils;
import com.x2one.flow.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatMessageFormatter {
    private static final String TAG = ChatMessageFormatter.class.getCanonicalName();
    /**
     * Lazily filled cache of the current user's name; because it is public and static, any code
     * that assigns it changes how every later call classifies messages.
     */
    public static String username = null;

    /**
     * Reads the configured identity only while the cache is null, so a missing value is looked up
     * again on each call instead of being cached.
     */
    public static String getUsername(){
        if(username == null){
            username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        }
        
        return username;
    }

    /**
     * These templates are resolved once, when the class is initialised, so the application context
     * must already exist by then, and a later language change is not picked up until the process
     * restarts.
     */
    private static final String youAddedMessage = ZangiApplication.getContext().getString(R.string.member_you_added);
    private static final String addedYouMessage = ZangiApplication.getContext().getString(R.string.member_added_you);
    private static final String memberAddedMessage = ZangiApplication.getContext().getString(R.string.member_added);
    private static final String youKickedMessage = ZangiApplication.getContext().getString(R.string.member_you_kicked);
    private static final String kickedYouMessage = ZangiApplication.getContext().getString(R.string.member_kicked_you);
    private static final String memberKickedMessage = ZangiApplication.getContext().getString(R.string.member_kicked);
    private static final String youLeftMessage = ZangiApplication.getContext().getString(R.string.member_you_left);
    private static final String memberLeftMessage = ZangiApplication.getContext().getString(R.string.member_left);
    private static final String youChangedNameMessage = ZangiApplication.getContext().getString(R.string.you_changed_name);
    private static final String memberChangedNameMessage = ZangiApplication.getContext().getString(R.string.member_changed_name);
    private static final String deletedMessage = ZangiApplication.getContext().getString(R.string.deleted_message);
    private static final String youDeletedMessage = ZangiApplication.getContext().getString(R.string.you_deleted_dessage);
    private static final String youChangedAvatarMessage = ZangiApplication.getContext().getString(R.string.you_changed_avatar);
    private static final String memberChangedAvatarMessage = ZangiApplication.getContext().getString(R.string.member_changed_avatar);
    
    /**
     * An empty query returns the filtered conversations with no header markers. Otherwise the list
     * holds the optional TITLE_CHAT_CONTACTS section, the optional TITLE_OTHER_CONTACTS section,
     * the TITLE_MESSAGES marker when there are message hits, and then the messages. Callers must
     * check each element's type.
     */
    public static List<Object> searchChatsAndContacts(String query, boolean allConversations, boolean ownedGroupsOnly) {
        long startTime = System.currentTimeMillis();
        List<Object> list = new ArrayList<Object>();
        List<SmsConversation> conversations;
        if (allConversations) {
            conversations = NotificationEngine.getInstance().getStorageService().getAllConversations();
        } else {
            conversations = NotificationEngine.getInstance().getStorageService().getConversations();
        }
        // An explicit iterator lets conversations be removed during the loop without a
        // ConcurrentModificationException. The removal changes the list that the storage service
        // returned.
        Iterator<SmsConversation> iterator = conversations.iterator();
        while (iterator.hasNext()) {
            SmsConversation conversation = iterator.next();
            if (conversation.getLastMessage() != null && conversation.getLastMessage().getMsg() != null) {
                conversation.getLastMessage().getZangiMessageInfo();
            }
            // Group filtering happens only when owned groups are asked for and a username is
            // known. One-to-one conversations are never removed here.
            if (ownedGroupsOnly && getUsername() != null) {
                // List.contains relies on ConversationMember equality, so what matches depends on
                // how that class compares the name and the role.
                ConversationMember owner = new ConversationMember(getUsername(), ConversationMember.MemberRole.GROUP_OWNER);
                // drop groups the current user is not a member of
                if (conversation.isGroup() && !conversation.getGroup().getMembers().contains(owner)) {
                    iterator.remove();
                }
            }
        }
        // The filtered list is returned whole when the query is empty, so the contact search and
        // the message search are skipped.
        if (TextUtils.isEmpty(query)) {
            Logger.info(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - startTime));
            list.addAll(conversations);
            return list;
        }
        String countryCode = PhoneNumberUtils.getCurrentCountryCode();
        List<ZangiMessage> messages = NotificationEngine.getInstance().getStorageService().searchMessages(query);
        Map<String, SmsConversation> conversationsByNumber = new HashMap<String, SmsConversation>();
        List<String> matchedNumbers = new ArrayList<String>();
        List<ZangiContact> otherContacts = new ArrayList<ZangiContact>();
        List<SmsConversation> chatContacts = new ArrayList<SmsConversation>();
        String lowerQuery = query.toLowerCase();
        // Matching is case-insensitive on a name prefix or at the start of a word. For query
        // "ann", "Anna team" and "team annex" both match, but "joanne" does not, because its "ann"
        // follows a letter and not a space.
        String wordStartQuery = " " + lowerQuery;
        // Each conversation goes to one place at most: a matching group or profile name puts it
        // straight into chatContacts, and any other one-to-one chat is indexed by its number so
        // the contact pass can claim it.
        for (SmsConversation conversation : conversations) {
            if (conversation.isGroup()) {
                String groupName = conversation.getName();
                if (!TextUtils.isEmpty(groupName)) {
                    String lowerName = groupName.toLowerCase();
                    if (lowerName.startsWith(lowerQuery) || lowerName.contains(wordStartQuery)) {
                        chatContacts.add(conversation);
                    }
                }
                // Groups never enter the number map, so a contact can only link to one-to-one
                // chats.
                continue;
            }
            String number = PhoneNumberUtils.jidToNumber(conversation.getJid());
            Profile profile = NotificationEngine.getInstance().getProfileService().getProfile(number);
            if (profile != null && !TextUtils.isEmpty(profile.getDisplayName())) {
                String lowerName = profile.getDisplayName().toLowerCase();
                if (lowerName.startsWith(lowerQuery) || lowerName.contains(wordStartQuery)) {
                    chatContacts.add(conversation);
                    continue;
                }
            }
            // When two conversations share a number, the later one replaces the earlier, and only
            // the later one can appear in the results.
            conversationsByNumber.put(number, conversation);
        }
        // Contact numbers are normalised with the current country code so they can be compared
        // with the numbers taken from conversation JIDs.
        for (ZangiContact contact : NotificationEngine.getInstance().getContactService().searchContacts(query, 1, true)) {
            boolean withoutChat = true;
            for (ZangiNumber zangiNumber : contact.getNumbers()) {
                String number = PhoneNumberUtils.normalizeNumber(zangiNumber.getNumber(), countryCode, false);
                if (conversationsByNumber.containsKey(number)) {
                    // matchedNumbers keeps first-match order and drops duplicates, so a chat
                    // reached through several contacts or numbers is added only once below.
                    if (!matchedNumbers.contains(number)) {
                        matchedNumbers.add(number);
                    }
                    SmsConversation conversation = conversationsByNumber.get(number);
                    // The matched contact is attached to the shared conversation object, so a
                    // later contact that has the same number overwrites it.
                    conversation.setContact(contact);
                    conversationsByNumber.put(number, conversation);
                    withoutChat = false;
                }
            }
            // A contact goes to the second section only when none of its numbers has a
            // conversation.
            if (withoutChat) {
                otherContacts.add(contact);
            }
        }
        if (!matchedNumbers.isEmpty()) {
            for (String number : matchedNumbers) {
                chatContacts.add(conversationsByNumber.get(number));
            }
        }
        // Both sections are ordered by their elements' own compareTo, so these types must
        // implement Comparable.
        Collections.sort(chatContacts);
        Collections.sort(otherContacts);
        if (!chatContacts.isEmpty()) {
            list.add(SearchTitleType.TITLE_CHAT_CONTACTS);
            list.addAll(chatContacts);
        }
        if (!otherContacts.isEmpty()) {
            list.add(SearchTitleType.TITLE_OTHER_CONTACTS);
            list.addAll(otherContacts);
        }
        if (messages.size() > 0) {
            list.add(SearchTitleType.TITLE_MESSAGES);
        }
        // Messages come from a separate storage search on the raw query and are appended whether
        // or not the other sections are empty.
        list.addAll(messages);
        Logger.info(TAG, "SEARCH DURATION = " + (System.currentTimeMillis() - startTime));
        return list;
    }

    /**
     * The method returns quietly on a null message, context or view, and then the view keeps its
     * old text.
     */
    public static void setMessageInfoText(final Context context, final TextView textView, final ZangiMessage message) {
        if (message == null) {
            return;
        }
        if (context == null) {
            return;
        }
        if (textView == null) {
            return;
        }
        // A message counts as the user's own when it is outgoing, or when its sender string
        // contains the username.
        final boolean fromMine = !message.isIncoming() || message.getFrom().contains(getUsername());
        // user marks events whose target is the current user, judged by msgInfo containing the
        // username, and selects the "you" wording.
        final boolean user = (message.getMsgInfo() != null) ? message.getMsgInfo().contains(getUsername()) : false;
        final String from = PhoneNumberUtils.extractNumber(message.getFrom());
        final String msgInfo = PhoneNumberUtils.extractNumber(message.getMsgInfo());
        final WeakReference<TextView> weakReference = new WeakReference<TextView>(textView);
        String s;
        // For GROUP_CREATE the actor shown is the group's creator, resolved from the chat, and not
        // the raw sender.
        if (message.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE) {
            s = HtmlSpanUtils.getCreatorNumber(message.getChat(), from);
        } else {
            s = from;
        }
        // The two names are resolved in sequence. The outer callback yields the actor s, and the
        // inner one yields the target named by msgInfo. The text is built only after both names
        // are known.
        findContactName(s, message.getEmail(), null, new NameCallback() {
            @Override
            public void onFindName(final String s) {
                findContactName(msgInfo, "", null, new NameCallback() {
                    @Override
                    public void onFindName(String msgInfoName) {
                        String text = "";
                        // Two-name templates take the actor first and the target second. For
                        // example, if Ann adds Bob and neither is the user, memberAddedMessage is
                        // formatted with (Ann, Bob).
                        switch (message.getMsgType()) {
                            case JOIN_ROOM:
                                if (fromMine) {
                                    text = String.format(youAddedMessage, new Object[] { msgInfoName });
                                } else if (user) {
                                    text = String.format(addedYouMessage, new Object[] { s });
                                } else {
                                    text = String.format(memberAddedMessage, new Object[] { s, msgInfoName });
                                }
                                break;
                            case KICK_ROOM:
                                // A formatting failure is only logged, and text stays empty, so
                                // the view is cleared and not left with stale text.
                                try {
                                    if (fromMine) {
                                        text = String.format(youKickedMessage, new Object[] { msgInfoName });
                                    } else if (user) {
                                        text = String.format(kickedYouMessage, new Object[] { s });
                                    } else {
                                        text = String.format(memberKickedMessage, new Object[] { s, msgInfoName });
                                    }
                                } catch (Exception e) {
                                    Logger.error(TAG, "KICK_ROOM: " + e);
                                }
                                break;
                            case LEAVE_ROOM:
                                if (fromMine) {
                                    text = youLeftMessage;
                                } else {
                                    text = String.format(memberLeftMessage, new Object[] { msgInfoName });
                                }
                                break;
                            case CHANGE_ROOM:
                                if (fromMine) {
                                    text = youChangedNameMessage;
                                } else {
                                    text = String.format(memberChangedNameMessage, new Object[] { s });
                                }
                                break;
                            case CHANGE_ROOM_AVATAR:
                                if (fromMine) {
                                    text = youChangedAvatarMessage;
                                } else {
                                    text = String.format(memberChangedAvatarMessage, new Object[] { s });
                                }
                                break;
                            case DELETED_MSG:
                                if (fromMine) {
                                    text = youDeletedMessage;
                                } else {
                                    text = String.format(deletedMessage, new Object[] { s });
                                }
                                break;
                            case MESSAGE_TYPE_CONTACT_JOIN:
                                // Contact-join text is the message body followed by the "just
                                // joined" phrase, and no name lookup result is used.
                                text = message.getMsg() + " " + justJoinedMessage;
                                break;
                            case GROUP_CREATE:
                                text = String.format(userCreateGroupMessage, new Object[] { s });
                                break;
                            case MSG_TYPE_BALANCE:
                                text = message.getMsg();
                                break;
                            // Unhandled types show "..." and log the type so that they can be
                            // found.
                            default:
                                text = "...";
                                Logger.info(TAG, "Zangi message type ______________________________________" + message.getMsgType());
                                break;
                        }
                        // The callbacks may run on the executor thread when a lookup misses the
                        // local contacts, and views may only be touched on the main thread. The
                        // text is therefore set directly on the main thread and posted to the main
                        // handler from any other thread.
                        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
                            textView.setText(text);
                        } else {
                            final String finalText = text;
                            ZangiApplication.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText(finalText);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * These two templates are declared after the method but are still initialised during class
     * loading, before any call can reach them.
     */
    private static final String justJoinedMessage = ZangiApplication.getContext().getString(R.string.just_joined_to);
    private static final String userCreateGroupMessage = ZangiApplication.getContext().getString(R.string.user_create_group);

    /**
     * Receives the resolved name, either on the caller's thread or on an executor thread,
     * depending on which path findContactName took.
     */
    public interface NameCallback {
        void onFindName(String name);
    }

    /**
     * Entry in numbers may be "number|fallbackName". If a contact is found locally, the view and
     * callback get the name on the caller's thread before this returns. Otherwise the lookup runs
     * on the executor; the view is held only weakly (nothing is shown once it is collected), the
     * callback until it is told.
     */
    public static void findContactName(final String numbers, final String nickName, TextView view, final NameCallback callback) {
        Logger.infoParts("getContactNameAsync ", new String[]{"getContactNameAsync ----------------------------------------------------------------------------start"});
        IContactService contactService = NotificationEngine.getInstance().getContactService();
        ZangiEngine.getInstance().getProfileService();
        // the part after '|' is a fallback name for the number
        final String[] parts = numbers.split("\\|");
        final String number = PhoneNumberUtils.extractNumber(parts[0]);
        Logger.infoParts("getContactNameAsync ", "number : ", numbers, ", num : ", number);
        ZangiContact contact = null;
        // The contact service is tried first, and then a lookup by the number without '+'. A hit
        // on either one ends the method on the caller's thread.
        if (contactService.hasContact(number)) {
            contact = contactService.getContactByNumber(number);
        }
        if (contact == null && !TextUtils.isEmpty(number)) {
            contact = AvatarManager.instance.findContactByNumber(number.replace("+", ""));
        }
        if (contact != null) {
            if (view != null) {
                Logger.infoParts("getContactNameAsync ", new String[]{"case 2)  name : " + contact.getName()});
                view.setText(contact.getName());
            }
            if (callback != null) {
                Logger.infoParts("getContactNameAsync ", new String[]{"case 4)  name : " + contact.getName()});
                callback.onFindName(contact.getName());
            }
            return;
        }
        final WeakReference<TextView> viewWeakReference = new WeakReference<TextView>(view);
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                // The number without '+' is the key for both the profile lookup and the profile
                // cache, and for the stored-number lookup.
                String name = number.replace("+", "");
                Profile profile = ZangiEngine.getInstance().getProfileService().getProfile(name);
                String displayName;
                // When a profile exists, the name comes from its display name, then the '|'
                // fallback, then the number.
                if (profile != null) {
                    // The result is cached even when it is null, and this runs before the name is
                    // chosen, so a miss is recorded together with a hit.
                    ZangiEngine.getInstance().getProfileService().cacheProfile(name, profile);
                    if (TextUtils.isEmpty(profile.getDisplayName())) {
                        if (parts.length > 1) {
                            displayName = parts[1];
                        } else {
                            displayName = number;
                        }
                    } else {
                        displayName = profile.getDisplayName();
                    }
                } else {
                    ZangiEngine.getInstance().getProfileService().cacheProfile(name, null);
                    if (parts.length > 1) {
                        displayName = parts[1];
                    } else {
                        ZangiNumber zangiNumber = ZangiEngine.getInstance().getStorageService().getZangiNumber(name);
                        if (zangiNumber != null && zangiNumber.isHaveEmail()) {
                            displayName = zangiNumber.getEmail();
                        } else if (!TextUtils.isEmpty(nickName)) {
                            displayName = nickName;
                        } else {
                            displayName = number;
                        }
                    }
                }
                // The view is read from the weak reference once. It is updated only if it still
                // exists and is still shown when the posted task runs, so a recycled or hidden row
                // is left untouched.
                final TextView view1 = (TextView)viewWeakReference.get();
                if (view1 != null) {
                    final String nameForView = displayName;
                    view1.post(new Runnable() {
                        @Override
                        public void run() {
                            if (view1.isShown()) {
                                view1.setText(nameForView);
                            }
                        }
                    });
                }
                // The callback runs here on the executor thread, which is why setMessageInfoText
                // has to switch to the main thread itself.
                final NameCallback callback1 = callback;
                if (callback1 != null) {
                    callback1.onFindName(displayName);
                }
            }
        });
    }
}
