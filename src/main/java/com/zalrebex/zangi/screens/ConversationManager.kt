/*
 * Keeps one process-wide record of the chat screen on display, through weak references and flags,
 * and uses it to open, refresh and close conversations and to tell whether an incoming message is
 * already in view. Requests from intents, bundles or a bare jid all end in openConversation, which
 * either commits a fragment transaction itself or hands the jid to the screen service. Forwarding
 * copies the messages onto a thread-pool task. As a ServiceEventListener it turns message
 * callbacks into notifications or the quick chat window, and call signalling into tones, power
 * lock, foreground service and UI broadcasts.
 */
package com.zalrebex.zangi.screens

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.FragmentActivity
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import com.zalrebex.zangi.ContactFinder
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.BroadcastHelper
import com.zalrebex.zangi.core.common.Constants
import com.zalrebex.zangi.core.common.CurrentUser
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.NumberUtils
import com.zalrebex.zangi.core.common.PrefUtils
import com.zalrebex.zangi.core.events.SignalEvent
import com.zalrebex.zangi.core.events.UIEventType
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.util.CGRect
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.core.media.MediaType
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ServiceEventListener
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.signal.SignalState
import com.zalrebex.zangi.data.model.ChatEvent
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.screens.cache.MessageCacheHolder
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.phone.CallScreen
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ChatListFragment
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.QuickChatActivity
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.groupchat.GroupChatFragment
import com.zalrebex.zangi.utils.NotificationHelper
import com.zalrebex.zangi.utils.ViewPreloader
import com.x2one.flow.R
import org.jetbrains.anko.runOnUiThread
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

/**
 * As an object, every field below is a single copy shared by the whole process. The weak
 * references let the fragments and activities they point to be collected, so every reader goes
 * through get() and has to handle null.
 */
object ConversationManager : ServiceEventListener {

    /**
     * Log tag shared by every Logger call in this object.
     */
    internal val TAG: String = ConversationManager::class.java.canonicalName

    /**
     * Chooses the route in openConversation. While false and an activity is passed, the
     * conversation fragment is added or updated by a direct transaction. The screen-service route
     * sets it back to false. Only setFragmentReady sets it to true.
     */
    private var isFragmentReady = false
    /**
     * Written by the screen-service route of openConversation and by setPendingConversation. It is
     * never cleared by a read.
     */
    private var pendingConversation: SmsConversation? = null
    /**
     * Passed to showConversation when the fragment already sits in the requesting activity, then
     * reset to true. A false value set through setSkipNextReplace therefore lasts for one such
     * call only.
     */
    private var skipNextReplace = true

    /**
     * ForwardMessagesTask calls this once, after the whole list has been handed to forwardMessage.
     * That happens on the thread-pool thread, not the main thread.
     */
    interface ForwardCallback {
        fun onForwarded()
    }
    private var selectedConversation:SmsConversation? = null
    /**
     * Used both as the fragment tag and as the back stack entry name, so popping that entry
     * removes the fragment added with it.
     */
    private var conversationTag = "conversationViewTag"
    private var isForwarding = false
    private var isChatInForeground = false
    /**
     * One-shot handoff of the conversation to show. openConversation writes it on both routes, and
     * takeRestoredConversation reads it and clears it.
     */
    private var restoredConversation: SmsConversation? = null
    /**
     * Overwritten by every openConversation call. A call without a timestamp therefore clears the
     * one left by an earlier call.
     */
    private var pendingTimestamp: Long? = null
    private var pendingMessage: ZangiMessage? = null
    private var conversationScreenRef: WeakReference<ConversationScreen>? = null
    private var pendingNumbers: ArrayList<ZangiNumber>? = null
    private var isContactListOpen = false
    private var contactInfoRef: WeakReference<ContactInfoActivity>? = null
    private var mapPickerRef: WeakReference<MapLocationPicker>? = null
    private var fileGalleryRef: WeakReference<ZangiFileGalleryActivity>? = null
    private var groupMembersRef: WeakReference<GroupMembersActivity>? = null
    private var conversationFragmentRef: WeakReference<ConversationFragment>? = null

    /**
     * Set when openConversation commits its own fragment transaction. closeConversationScreen
     * clears it.
     */
    private var activityRef: WeakReference<FragmentActivity>? = null
    private var hostActivityRef: WeakReference<FragmentActivity>? = null
    private var chatListRef: WeakReference<ChatListFragment>? = null

    fun setSelectedConversation(conversation: SmsConversation?) {
        selectedConversation = conversation
    }

    /**
     * Returns null in three cases: no fragment was registered, the fragment was collected, or the
     * fragment exists but is no longer added to an activity. getCurrentJid, isAllowedJid,
     * updateChatBackground and updateDisplayName all rely on this result, so a detached fragment
     * counts as no open conversation.
     */
    fun getCurrentConversation(): SmsConversation? {
        if (conversationFragmentRef?.get() != null && !conversationFragmentRef!!.get()!!.isAdded) return null
        return conversationFragmentRef?.get()?.getConversation()
    }

    fun setFragmentReady(ready: Boolean) { isFragmentReady = ready }

    fun getPendingConversation(): SmsConversation? = pendingConversation

    fun setPendingConversation(conversation: SmsConversation?) { pendingConversation = conversation }

    fun setForwarding(value: Boolean) { isForwarding = value }

    fun isForwarding(): Boolean = isForwarding

    fun getCurrentJid(): String? = getCurrentConversation()?.conversationJid

    fun setChatInForeground(value: Boolean) { isChatInForeground = value }

    fun isChatInForeground(): Boolean = isChatInForeground

    /**
     * Returns true only when every gate passes. Each check on its own is enough to return false.
     * Example: a message for jid X, while conversation X is visible, the screen is on and the app
     * is in the foreground, passes. The same message during a call, with CallScreen and
     * CallingFragmentActivity both alive and the chat not shown in the call, fails.
     * onMessageNotification uses the result to mark the chat read instead of notifying.
     */
    override fun isAllowedJid(jid: String?): Boolean {
        if (getCurrentJid() == null || jid == null) return false
        if (!ZangiApplication.isDeviceScreenOn()) return false
        if (ZangiApplication.isAppInBackground()) return false
        if (CallScreen.instance != null && CallingFragmentActivity.getInstance() != null && !CallScreen.isChatShownInCall) return false
        val matched = getCurrentJid() == jid
        if (matched && conversationFragmentRef?.get()?.isConversationVisible() == true) return true
        return false
    }

    /**
     * Read-and-clear, so a second call returns null until setRestoredConversation or
     * openConversation stores another conversation.
     */
    fun takeRestoredConversation(): SmsConversation? {
        val conv = restoredConversation
        restoredConversation = null
        return conv
    }

    fun setRestoredConversation(conversation: SmsConversation?) {
        restoredConversation = conversation
    }

    fun getPendingTimestamp(): Long? = pendingTimestamp

    fun setPendingMessage(msg: ZangiMessage?) {
        pendingMessage = msg
    }

    fun getPendingMessage(): ZangiMessage? = pendingMessage

    fun getConversationScreenRef(): WeakReference<ConversationScreen>? = conversationScreenRef

    fun setPendingNumbers(numbers: ArrayList<ZangiNumber>?) {
        pendingNumbers = numbers
    }

    fun getPendingNumbers(): ArrayList<ZangiNumber>? = pendingNumbers

    /**
     * setContactListOpen, isContactListOpen and the needsRefresh property all read and write the
     * same isContactListOpen field. Setting any one of them changes what the others report.
     */
    fun setContactListOpen(value: Boolean) { isContactListOpen = value }

    /** The open conversation reloads its messages when it resumes (the contactListOpen flag). */
    var needsRefresh: Boolean
        get() = isContactListOpen
        set(value) { isContactListOpen = value }

    var selectedMessage: ZangiMessage? = null

    fun isContactListOpen(): Boolean = isContactListOpen

    fun setContactInfoRef(ref: WeakReference<ContactInfoActivity>?) { contactInfoRef = ref }

    fun getContactInfoRef(): WeakReference<ContactInfoActivity>? = contactInfoRef

    fun setMapPickerRef(ref: WeakReference<MapLocationPicker>?) { mapPickerRef = ref }

    fun getMapPickerRef(): WeakReference<MapLocationPicker>? = mapPickerRef

    fun setFileGalleryRef(ref: WeakReference<ZangiFileGalleryActivity>?) {
        fileGalleryRef = ref
    }

    fun getFileGalleryRef(): WeakReference<ZangiFileGalleryActivity>? = fileGalleryRef

    fun setGroupMembersRef(ref: WeakReference<GroupMembersActivity>?) {
        groupMembersRef = ref
    }

    fun getGroupMembersRef(): WeakReference<GroupMembersActivity>? = groupMembersRef

    fun getConversationFragmentRef(): WeakReference<ConversationFragment>? = conversationFragmentRef

    fun setConversationFragmentRef(ref: WeakReference<ConversationFragment>?) {
        conversationFragmentRef = ref
    }

    fun setHostActivityRef(ref: WeakReference<FragmentActivity>?) { hostActivityRef = ref }

    fun getHostActivityRef(): WeakReference<FragmentActivity>? = hostActivityRef

    fun setChatListRef(ref: WeakReference<ChatListFragment>?) {
        chatListRef = ref
    }

    /**
     * Works in three steps. First, if the requested jid is already open in the same activity, it
     * either returns at once (when the fragment is not ready) or reloads the fragment and carries
     * on. Second, it fills the display name from the contact list, or else from a cached or
     * freshly fetched profile. Third, it shows the conversation: through a direct fragment
     * transaction when an activity is given and the fragment is not ready, and through the screen
     * service otherwise.
     */
    fun openConversation(conversation: SmsConversation?, activity: FragmentActivity? = null, containerId: Int? = null, timestamp: Long? = null, isOutgoingSms: Boolean = false) {
        val current = getCurrentConversation()
        if (current != null) {
            if (conversation?.conversationJid == getCurrentConversation()!!.conversationJid && activity != null) {
                if (conversationFragmentRef?.get()?.activity == activity) {
                    // Returning here leaves the chat marked as not in the foreground and skips the
                    // name lookup and routing below.
                    if (!isFragmentReady) {
                        isChatInForeground = false
                        return
                    }
                    conversationFragmentRef?.get()?.reloadConversation()
                }
            }
        }

        // A null conversation is looked up under an empty jid. Every write below uses a safe call,
        // so such a lookup changes nothing.
        val contactData = ContactFinder.findContact(conversation?.conversationJid ?: "")
        if (contactData == null) {
            // The cached profile is tried first. getProfile is called only on a cache miss, and
            // its result is cached under the same jid, so the next open of this conversation finds
            // it in the cache.
            var p = Engine.getInstance().getProfileService().getCachedProfile(conversation?.conversationJid ?: "")
            if (p == null) {
                p = Engine.getInstance().getProfileService().getProfile(conversation?.conversationJid ?: "")
            }
            if (p != null) {
                Engine.getInstance().getProfileService().cacheProfile(conversation?.conversationJid ?: "", p)
                conversation?.displayName = p.displayName
            }
        } else {
            // A contact match takes precedence over any profile. Its name without the number
            // replaces whatever displayName the caller set.
            conversation?.displayName = contactData.displayNameWithoutNumber
        }

        // With no container given, the fragment is placed in R.id.drawer_layout.
        val layoutId = containerId ?: R.id.drawer_layout

        if (conversation != null) {
            // Only flips the flag from false to true. A conversation already marked stays as it
            // is.
            if (!conversation.isToggledForResume) {
                conversation.setIsToggledForResume(true)
            }
        }

        pendingTimestamp = timestamp

        // The direct route. If the fragment already lives in this activity, it is told to show the
        // new conversation in place and no transaction is made.
        if (activity != null && !isFragmentReady) {
            if (activity == conversationFragmentRef?.get()?.activity) {
                conversationFragmentRef?.get()?.showConversation(conversation, skipNextReplace)
                skipNextReplace = true
                return
            }

            // On this route the jid is not put into the arguments. The new fragment gets its
            // conversation through the restored-conversation handoff set just below.
            val args = Bundle()
            args.putBoolean("com.x2one.flow.is_outgoing_sms", isOutgoingSms)
            activityRef = WeakReference(activity)
            setRestoredConversation(conversation)

            val conversationFragment = ConversationFragment().apply {
                arguments = args
            }
            val ft = activity.supportFragmentManager.beginTransaction()
            // The slide-in animation is applied only when the host is HomeActivity. Other hosts
            // replace the fragment without animation.
            if (activity is HomeActivity) {
                ft.setCustomAnimations(R.anim.to_top_short, 0)
            }
            ft.replace(layoutId, conversationFragment, conversationTag)

            ft.addToBackStack(conversationTag)
            // commitAllowingStateLoss does not throw if the activity has already saved its state.
            // In that case the transaction can be lost when the activity is restored.
            ft.commitAllowingStateLoss()
            return
        }

        // The screen-service route. Readiness is reset, so the next openConversation with an
        // activity takes the direct route until setFragmentReady(true) is called. Both the pending
        // and the restored conversation are stored.
        isFragmentReady = false
        pendingConversation = conversation
        setRestoredConversation(conversation)

        val args = Bundle()
        args.putBoolean("com.x2one.flow.is_outgoing_sms", isOutgoingSms)
        // Unlike the direct route, here the jid travels in the arguments together with the
        // outgoing-SMS flag.
        args.putString("com.x2one.flow.c_jid", conversation?.conversationJid)

        Engine.getInstance().getScreenService().showScreen(ConversationFragment::class.java, args)
    }

    /**
     * Returns silently if the fragment was collected or is no longer attached to an activity. In
     * that case the references below are left as they were. The references are cleared only after
     * the remove transaction has been committed.
     */
    fun closeConversationScreen() {
        val ref = conversationFragmentRef?.get() ?: return
        val host = ref.activity ?: return
        val fm = host.supportFragmentManager ?: return
        val tx = fm.beginTransaction() ?: return
        tx.setCustomAnimations(R.anim.to_top_short, 0)
        tx.remove(ref)
        tx.commitAllowingStateLoss()

        conversationScreenRef = null
        setConversationFragmentRef(null)
        hostActivityRef = null
        activityRef = null
    }

    /**
     * An intent without extras, or a null intent, opens nothing and clears no notifications.
     */
    fun openConversationFromIntent(intent: Intent?, activity: FragmentActivity?, layoutId: Int?) {
        intent?.extras?.let { bundle ->
            openConversationFromBundle(bundle, activity, layoutId)
        }
    }

    /**
     * A jid from a MsgNotification takes precedence over the plain jid extra. When a live
     * conversation fragment is registered, the conversation is opened at once: the stored
     * conversation if there is one, else a group conversation built from the notification, else
     * through openConversationForJid. Otherwise a conversation is found or built here.
     * Notifications are cleared on every path after a non-null bundle, including when no jid was
     * found.
     */
    fun openConversationFromBundle(bundle: Bundle?, activity: FragmentActivity?, layoutId: Int?) {
        if (bundle == null) return

        val msgNotification = bundle.getParcelable<Parcelable>(Constants.MSG_NOTIFICATION) as? MsgNotification
        val jid = bundle.getString("com.x2one.flow.c_jid", null)
        val name = bundle.getString(Constants.CONVERSATION_NAME, null)
        val finalJid = if (msgNotification != null) msgNotification.getJid() else jid
        if (finalJid != null) {
            val preOpenConversation: SmsConversation? = Engine.getInstance().getConversationService().getConversation(finalJid)
            // True only while the weak reference is set and its fragment has not been collected.
            val shouldOpenDirectly = getConversationFragmentRef() != null && getConversationFragmentRef()?.get() != null
            if (shouldOpenDirectly) {
                if (preOpenConversation != null) {
                    preOpenConversation.setIsToggledForResume(true)
                    openConversation(preOpenConversation, activity, layoutId)
                    NotificationHelper.clearNotifications()
                    return
                }
                if (msgNotification != null && msgNotification.isGroup()) {
                    val newConversation = SmsConversation()
                    newConversation.setIsToggledForResume(true)
                    newConversation.setIsGroup(msgNotification.isGroup())
                    newConversation.conversationJid = msgNotification.getJid()
                    newConversation.setImage(msgNotification.getImage())
                    newConversation.setName(msgNotification.getName())
                    // Passing no activity sends this group conversation through the screen-service
                    // route of openConversation.
                    openConversation(newConversation, null)
                    NotificationHelper.clearNotifications()
                    return
                }
                openConversationForJid(finalJid, activity, false, null, name, null)
                NotificationHelper.clearNotifications()
                return
            }
            var msgConversation = Engine.getInstance().getConversationService().getConversation(finalJid)

            // The normalized number is used for the contact lookup. The conversation keeps the raw
            // jid either way.
            val msgJid = NumberUtils.normalizeNumber(finalJid)

            // A new conversation is built only when none is stored under the raw jid. With a known
            // contact it is filled from the contact and the normalized number. Otherwise the raw
            // jid is its E.164 number, and the name and image come from the notification or,
            // without one, from the normalized number.
            if (msgConversation == null) {
                msgConversation = SmsConversation()
                val contactNumber = Engine.getInstance().getContactService().getContactByNumber(msgJid)
                if (contactNumber != null) {
                    msgConversation.setGroupAndContact(contactNumber, msgJid)
                    msgConversation.conversationJid = finalJid
                } else {
                    msgConversation.setIsToggledForResume(true)
                    msgConversation.setE164Number(finalJid)
                    msgConversation.conversationJid = finalJid
                    if (msgNotification != null) {
                        msgConversation.setImage(msgNotification.getImage())
                        msgConversation.setName(msgNotification.getName())
                    } else {
                        msgConversation.setImage(msgJid)
                        msgConversation.setName(msgJid)
                    }
                }
            }
            // The display number is matched case-insensitively in the default locale. A match
            // renames the conversation to the fixed name below and marks it as an emergency
            // conversation before it is opened.
            if (msgConversation.displayNumber.lowercase(Locale.getDefault()).contains("flow")) {
                msgConversation.setName("Flow")
                msgConversation.setEmergency(true)
            }
            openConversation(msgConversation, activity, layoutId)
        }
        NotificationHelper.clearNotifications()
    }

    /**
     * The stored conversation is looked up with every "+" removed from the jid. For example,
     * "+15550100" is looked up as "15550100". A new group conversation, or a new one-to-one
     * conversation, keeps the jid exactly as given. A null jid passes a null conversation on to
     * openConversation.
     */
    fun openConversationForJid(jid: String?, activity: FragmentActivity? = null, isGroupChat: Boolean = false, image: String? = null, name: String? = null, layoutId: Int? = null) {
        var conversation: SmsConversation? = null
        if (jid != null) {
            conversation = Engine.getInstance().getConversationService()?.getConversation(jid.replace("+", ""))
            if (conversation != null) {
                conversation.setIsToggledForResume(true)
            } else if (isGroupChat) {
                val groupConversation = SmsConversation()
                groupConversation.setIsToggledForResume(true)
                groupConversation.setIsGroup(isGroupChat)
                groupConversation.conversationJid = jid
                groupConversation.setImage(image)
                groupConversation.setName(name)
                conversation = groupConversation
            } else {
                conversation = SmsConversation()
                val contact = BaseScreen.getContactService().getContact(jid)
                if (contact == null) {
                    // Without a contact, the number is formatted with the current country code. If
                    // formatting returns null, the raw jid is shown.
                    conversation.setDisplayNumber(NumberUtils.formatNumber(jid, NumberUtils.getCountryCode(), false) ?: jid)
                } else {
                    conversation.setGroupAndContact(contact, jid)
                }
                conversation.conversationJid = jid
                conversation.setIsToggledForResume(true)
            }
            if (conversation != null) {
                // This name, even when null, replaces any name set above. openConversation then
                // recomputes displayName from the contact or profile lookup, so this value stays
                // only when neither lookup finds anything.
                conversation.displayName = name
            }
        }
        openConversation(conversation, activity, layoutId)
    }

    /**
     * This and the next two setters pass the value straight on to the registered conversation
     * fragment. With no live fragment they do nothing, and the value is not stored for later.
     */
    fun setScreenBottomPadding(h: Int) {
        conversationFragmentRef?.get()?.setBottomPadding(h)
    }

    fun setChatScreenButtonsEnabled(enabled: Boolean) {
        conversationFragmentRef?.get()?.setChatScreenButtonsEnabled(enabled)
    }

    fun setChatInputEnabled(enabled: Boolean) {
        conversationFragmentRef?.get()?.setChatInputEnabled(enabled)
    }

    /**
     * Does nothing when getCurrentConversation returns null, for example while the fragment is
     * detached.
     */
    fun updateChatBackground(backgroundOldPath: String, backgroundName: String?) {
        if (getCurrentConversation() != null) {
            ZangiMainApplication.updateChatBackground(getCurrentConversation(), backgroundOldPath, backgroundName)
        }
    }

    /**
     * A null name returns before anything else happens, refresh included. A non-null name updates
     * the open conversation only when its jid matches. The refresh task is posted to the main
     * handler in every case that gets past the null check.
     */
    fun updateDisplayName(name: String?, jid: String?) {
        if (name == null) return
        if (jid != null) {
            if (getCurrentConversation()?.conversationJid == jid) {
                getCurrentConversation()?.setContactName(name)
            }
        }
        ZangiApplication.getMainHandler().post(SmsRefreshTask)
    }

    /**
     * The fragment is looked up when the posted block runs on the main thread, not when it is
     * posted. A fragment cleared in between therefore receives nothing.
     */
    fun postEventType(type: ChatEvent.Type) {
        ZangiApplication.getMainHandler().post { conversationFragmentRef?.get()?.onChatEvent(type) }
    }

    /**
     * Each call posts its own task carrying the message, so updates posted one after another run
     * in posting order on the main handler.
     */
    fun postMessageUpdate(message: ZangiMessage) {
        ZangiApplication.getMainHandler().post(MessageUpdateTask(message))
    }

    fun postConversationRefresh() {
        ZangiApplication.getMainHandler().post(ConversationRefreshTask)
    }

    /**
     * Runs refresh on the calling thread. postConversationRefresh does the same through the main
     * handler.
     */
    fun refreshConversationScreen() {
        conversationFragmentRef?.get()?.refresh()
    }

    /**
     * A null id is ignored and nothing is logged.
     */
    fun onProfileChanged(profileId: String?) {
        if (profileId == null) {
            return
        }

        Logger.debug(TAG, "PROFILE -> profileChanged + $profileId")

        conversationFragmentRef?.get()?.onProfileChanged(profileId)
    }

    fun notifyNumberChanged(number: String) {
        conversationFragmentRef?.get()?.onNumberChanged(number)
    }

    fun isChatScreenButtonsEnabled(): Boolean {
        return CallingFragmentActivity.chatScreenButtonsState
    }

    /**
     * Starts true and is cleared by the first initConversationViews call. Nothing shown here sets
     * it back to true.
     */
    private var isEngineInitPending = true

    // Builds each conversation view once, on the first call only.
    fun initConversationViews() {
        if (!isEngineInitPending) return
        isEngineInitPending = false
        // The views are built on the application context, and the objects are not kept here. Only
        // the bottom sheet is reused, as an argument to ConversationScreen.
        ConversationFragment()
        val bottomSheet = ConversationBottomSheet(ZangiApplication.getContext(), false)
        ConversationAdapter(ZangiApplication.getContext(), null, null)
        ConversationToolBar(ZangiApplication.getContext())
        ConversationScreen(ZangiApplication.getContext(), false, bottomSheet)
        ViewPreloader.preload(ZangiApplication.getContext(), null, null, null, false, 0, null)
    }

    /**
     * Finishes each screen that currently exposes a live static instance. Screens without one are
     * skipped. HomeActivity is asked to scroll to the chat screen only after all of them have been
     * finished.
     */
    fun closeAllScreens() {
        ScreenDialerActivity.sInstance?.get()?.finish()
        ContactsTabFragment.instance.get()?.closeScreen()
        ApplicationGalleryBrowser.sInstance?.finish()
        ContactInfoActivity.instance?.get()?.finish()
        SharedMediaActivity.sInstance?.finish()
        TakePhotoActivity.getInstance()?.finish()
        EmptyActivity.instance?.get()?.finish()
        ZangiFileGalleryActivity.finishInstance()
        GroupChatFragment.instance?.get()?.activity?.finish()

        HomeActivity.getInstance()?.scrollToChatScreen()
    }

    fun updateMapLocation(lat: Double, lon: Double) {
        conversationFragmentRef?.get()?.sendLocation(lon, lat)
    }

    fun setSearchView(searchView: View) {
        conversationFragmentRef?.get()?.onSearchViewAttached(searchView)
    }

    @JvmOverloads
    fun forwardMessages(jid: String, zangiMessageList: List<ZangiMessage>, isGroup: Boolean, forwardCallback: ForwardCallback? = null) {
        Logger.debug(TAG, "FORWARD -> forwardMessage START")

        val messages = ArrayList<ZangiMessage>()
        messages.addAll(zangiMessageList)

        AsyncTask.THREAD_POOL_EXECUTOR.execute(com.zalrebex.zangi.screens.ForwardMessagesTask(messages, jid, isGroup, forwardCallback))
    }

    /**
     * A null message or null jid is logged and dropped. The message is chosen by its type ordinal.
     * Ordinals without a case fall into the empty else branch and are not sent. The GIF, sticker
     * and location branches hand pendingMessage to the sender and then clear it, so within one
     * batch only the first of them receives it.
     */
    internal fun forwardMessage(jid: String?, zangiMessage: ZangiMessage?, isGroup: Boolean) {

            if (zangiMessage == null) {
                Logger.warn(TAG, "FORWARD -> forwardMessage/ zangiMessage is a null")
                return
            }

            if (jid == null) {
                Logger.warn(TAG, "FORWARD -> forwardMessage/ jid is a null")
                return
            }

            Logger.debug(TAG, "FORWARD -> forwardMessage/ jid is a " + jid)

            when (zangiMessage.msgTypeOrdinal) {
                // text
                0 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_TEXT")

                    BaseScreen.getMessagingService().sendTextMessage(jid, zangiMessage.msg, zangiMessage.email, isGroup, null, null, false)
                }
                // image, video
                1, 2 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_VIDEO, MESSAGE_TYPE_IMAGE")

                    // A GIF is sent as a GiphyResult built from the message's extra, with zero
                    // sizes and a zero frame. The method then returns, so the generic media copy
                    // below is skipped.
                    if (zangiMessage.isGif) {
                        val extra = zangiMessage.getExtra()
                        val gifUrl = GifModel.getGifUrl(extra)
                        val previewUrl = GifModel.getPreviewUrl(extra)

                        val giphyResult = GiphyResult(extra, gifUrl, previewUrl, 0f, 0f, CGRect.zero())
                        Engine.getInstance().getGifService().sendGif(giphyResult, jid, isGroup, false, pendingMessage)
                        pendingMessage = null
                        return
                    }

                    // A fresh outgoing message is built instead of resending the original. Its id
                    // is "msgId" followed by the current time in milliseconds: at time
                    // 1700000000000 the id is "msgId1700000000000". The caption travels as the
                    // file description, and the type ordinal is copied, so an image stays an image
                    // and a video stays a video.
                    val z = ZangiMessage()
                    val currentTime = System.currentTimeMillis()
                    z.time = (currentTime)
                    z.msgId = ("msgId" + currentTime.toString())
                    z.to = (jid)
                    z.setChat(jid)
                    // The group base type is set only for group targets. Otherwise the base type
                    // is whatever ZangiMessage starts with.
                    if (isGroup) {
                        z.baseType = ZangiMessage.MessageBaseType.GROUP_CHAT
                    }
                    z.isGroup = (isGroup)
                    z.fileDescription = (zangiMessage.msg)
                    z.from = (CurrentUser.getNumber())
                    z.filePath = (zangiMessage.filePath)
                    z.setExt(zangiMessage.ext)
                    z.setMsgTypeByInt(zangiMessage.msgTypeOrdinal)

                    z.isIncoming = false
                    BaseScreen.getMessagingService().sendMediaMessage(z, null)
                }
                // sticker
                5 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_STICKER")

                    BaseScreen.getMessagingService().sendSticker(jid, zangiMessage.msgInfo, isGroup, pendingMessage)
                    pendingMessage = null
                }
                // location
                3 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_LOCATION")
                    BaseScreen.getMessagingService().sendLocation(jid, zangiMessage.msgInfo, isGroup, "", pendingMessage)
                    pendingMessage = null
                }
                // contact
                25 -> {
                    Logger.warn(TAG, "FORWARD -> CONTACT")

                    BaseScreen.getMessagingService().sendContact(jid, zangiMessage, null, null, isGroup, null)
                }
                // balance transfer
                29 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_BALANCE")
                    // The amount comes from configuration and defaults to an empty string. It is
                    // joined to msgInfo without a separator: amount "12" and msgInfo "ab" give
                    // "12ab". That joined value goes both into the formatted text and to
                    // sendBalanceMessage.
                    val amount = BaseScreen.getConfigurationService().getString("last_balance_transfer_amount", "")

                    val text = String.format(ZangiMainApplication.getContext().resources.getString(R.string.balance_transfer_text), *arrayOf(amount + zangiMessage.msgInfo, zangiMessage.msg))
                    BaseScreen.getMessagingService().sendBalanceMessage(jid, text, amount + zangiMessage.msgInfo)
                    // The source message's text and info are blanked after sending. This changes
                    // the object the caller passed in.
                    zangiMessage.msg = ("")
                    zangiMessage.msgInfo = ("")
                }
                // file
                6 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_FILE")
                    val message = ZangiMessage()
                    message.to = (jid)
                    message.setChat(jid)
                    message.isIncoming = false
                    if (isGroup) {
                        message.baseType = ZangiMessage.MessageBaseType.GROUP_CHAT
                    }
                    message.isGroup = (isGroup)
                    val localPath: String?
                    if (zangiMessage.isIncoming) {
                        localPath = StoragePaths.FILES_DIR + zangiMessage.getZangiFileInfo()!!.getFileName() + "." + zangiMessage.getZangiFileInfo()!!.getFileType()
                    } else {
                        localPath = zangiMessage.filePath
                    }
                    message.filePath = (localPath)
                    val currentTime = System.currentTimeMillis()
                    message.time = (currentTime)
                    // The message text carries the full file name, and the type is set to 6, the
                    // same ordinal this case matched.
                    message.msg = (zangiMessage.getZangiFileInfo()!!.getFullFileName())
                    message.msgInfo = (zangiMessage.msgInfo)
                    message.msgId = ("msgId" + currentTime.toString())
                    message.setMsgTypeByInt(6)
                    BaseScreen.getMessagingService().sendFile(message, null)
                }
                // voice
                4 -> {
                    Logger.warn(TAG, "FORWARD -> MESSAGE_TYPE_VOICE")
                    // Unlike the image and video copy, the voice copy also carries msg, msgInfo
                    // and zangiMessageInfo from the source message.
                    val z = ZangiMessage()
                    val currentTime = System.currentTimeMillis()
                    z.time = (currentTime)
                    z.msgId = ("msgId" + currentTime.toString())
                    z.to = (jid)
                    z.setChat(jid)
                    z.msg = (zangiMessage.msg)
                    z.msgInfo = (zangiMessage.msgInfo)
                    z.fileDescription = (zangiMessage.msg)
                    z.from = (CurrentUser.getNumber())
                    z.filePath = (zangiMessage.filePath)
                    z.setMsgTypeByInt(zangiMessage.msgTypeOrdinal)
                    z.isIncoming = false
                    z.zangiMessageInfo = (zangiMessage.zangiMessageInfo)
                    if (isGroup) {
                        z.baseType = ZangiMessage.MessageBaseType.GROUP_CHAT
                    }
                    z.isGroup = (isGroup)
                    BaseScreen.getMessagingService().sendVoice(z, null)
                }
                else -> {
                }
            }

    }

    fun refreshChatList() {
        chatListRef?.get()?.refreshList()
    }

    /** A contact's picture changed: the open conversation and the chats list show it anew. */
    fun refreshAvatar(number: String?) {
        onProfileChanged(number)
        refreshChatList()
    }

    /**
     * Evicts the message with this id from the message cache. A null id or a missing cache does
     * nothing.
     */
    override fun onContactUpdated(msgId: String?) {
        if (msgId == null) return
        Logger.info(TAG, "CACHE_onReceive msgId = " + msgId)
        val cache = MessageCacheHolder.getCache()
        if (cache != null) {
            cache.removeFromCache(msgId)
            Logger.info(TAG, "CACHE_onReceive removeFromCache msgId = " + msgId)
        }
    }

    /**
     * When the chat is already in view, it is only marked read: no badge, no notification.
     * Otherwise the badge is updated before the mute check, so muted chats still update it.
     * Unmuted chats get a notification, with the voice icon when the text equals the localized
     * audio-message string. The quick chat window is then considered, and every path from here on
     * ends by calling initConversationViews.
     */
    override fun onMessageNotification(notification: MsgNotification, zangiMessage: ZangiMessage?) {
        if (isAllowedJid(notification.getJid())) {
            Engine.getInstance().getConversationService().markAsRead(notification.getJid())
            return
        }
        ZangiMainApplication.setAppIconBadge(ZangiMainApplication.getContext())

        val settings = ZangiEngine.getInstance().getConversationSettingsService().getSettings(notification.getJid())
        if (settings != null && settings.isMuted() == true) {
            return
        }
        if (notification.getText() == ZangiMainApplication.getContext().getString(R.string.send_audio_message)) {
            Engine.getInstance().showMessageNotification(R.drawable.voice_icn_notification, notification)
        } else {
            Engine.getInstance().showMessageNotification(R.drawable.message_icon_notifi, notification)
        }
        // With quick chat disabled, or while the phone is ringing or in a call, no quick chat
        // window is opened.
        if (!PrefUtils.getBoolean(Constants.QUICK_CHAT_ENABLED, false)) {
            initConversationViews()
            return
        }

        val telephonyManager = ZangiMainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING || telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            initConversationViews()
            return
        }

        val am = ZangiMainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the top task is requested. With no task reported, the quick chat window is not
        // opened.
        val tasks = am.getRunningTasks(1)
        if (tasks == null || tasks.isEmpty()) {
            initConversationViews()
            return
        }
        val runningActivity = tasks[0].baseActivity
        val keyguardManager = ZangiMainApplication.getContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        var quickLastUnread = Engine.getInstance().getConfigurationService().getString(Constants.QUICK_CHAT_LAST_JID, "")
        Logger.debug("QUICK_CHAT_ACTIVITY", quickLastUnread)
        val isQuickChatOpened = QuickChatActivity.isQuickChatOpened
        // A stored last jid is kept only while the quick chat window is open. Otherwise it is
        // cleared, both in configuration and locally. A value one character long counts as empty
        // here, the same as in the check below.
        if (!isQuickChatOpened && quickLastUnread.length > 1) {
            Engine.getInstance().getConfigurationService().putString(Constants.QUICK_CHAT_LAST_JID, "", true)
            quickLastUnread = ""
        }

        if (zangiMessage != null) {
            // While the quick chat window is open for another chat, a message from this chat does
            // not open a second window.
            if (isQuickChatOpened && quickLastUnread.length > 1 && quickLastUnread != zangiMessage.chat) {
                initConversationViews()
                return
            }
            // True when the top task is unknown, the quick chat window is already open, the top
            // task belongs to another package, or the keyguard restricts input. Only then is the
            // window launched.
            val isScreenLocked = runningActivity == null || isQuickChatOpened || runningActivity.packageName != ZangiMainApplication.getContext().packageName || keyguardManager.inKeyguardRestrictedInputMode()
            // Launches only when no calling activity exists and more than 50 ms have passed since
            // the last launch. lastQuickChatTime starts at -1, so the first launch always passes
            // this time check. Two messages 30 ms apart open the window once.
            if (CallingFragmentActivity.getInstance() == null && System.currentTimeMillis() - lastQuickChatTime > 50) {
                if (isScreenLocked) {
                    val intent = Intent(ZangiMainApplication.getContext(), QuickChatActivity::class.java)
                    // NEW_TASK is needed because the start comes from the application context, not
                    // from an activity. SINGLE_TOP delivers the intent to an instance already on
                    // top instead of creating another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    intent.putExtra("com.x2one.flow.QUICK_SMS_VALUE", zangiMessage.msgId)
                    ZangiMainApplication.getContext().startActivity(intent)
                    lastQuickChatTime = System.currentTimeMillis()
                }
            }
        }
        initConversationViews()
    }

    /**
     * Time in milliseconds of the last quick chat launch. Only onMessageNotification reads and
     * writes it.
     */
    private var lastQuickChatTime = -1L

    /**
     * Moves the engine call onto the UI thread. With a null application context the event is
     * dropped.
     */
    override fun onRegistrationEvent(args: ZangiRegistrationEventArgs?) {
        val context = ZangiApplication.getContext()
        context?.runOnUiThread {
            Engine.getInstance().onRegistrationEvent(args)
        }
    }

    /**
     * The event is wrapped in an InviteEventAction and run on the UI thread. With a null
     * application context it is dropped.
     */
    override fun onInviteEventPosted(args: ZangiInviteEventArgs?, ctxId: Int) {
        val context = ZangiApplication.getContext()
        context?.runOnUiThread(InviteEventAction(args))
    }

    /**
     * Drives the call side of each signalling event. A missing session gets a full teardown with
     * the drop tone but no broadcast. Ending events release the session, stop tones and call
     * audio, play an end tone, reset audio, release the power lock and stop the foreground service
     * before broadcasting. Other events only adjust tones or the notification, then broadcast the
     * matching UI event.
     */
    fun handleInviteEvent(args: ZangiInviteEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "!!!!!Invalid event args")
            return
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId())
        val avSession = SignalState.getSession(args.getSessionId())
        if (avSession == null) {
            Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")

            Engine.getInstance().getSoundService().stopRingTone()
            Engine.getInstance().getSoundService().stopRingBackTone()
            Engine.getInstance().getCallAudioService().stopCallAudio()
            Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
            Engine.getInstance().getSoundService().playTone()
            Engine.getInstance().getSoundService().stopHoldTone()
            Engine.getInstance().getSoundService().resetAudio()

            ZangiMainApplication.releasePowerLock()
            stopForegroundService()
            return
        }

        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + avSession)
        val callType = args.getMediaType()
        Logger.warn(TAG, "!!!!!Native invite: " + args.getEventType())
        val event = args.getEventType()
        when (event) {
            SignalEvent.CONNECTED -> {
                // The ringback is stopped if it plays, together with the call audio started
                // alongside it; otherwise only the call audio is stopped.
                if (avSession.isRingBackPlaying()) {
                    Engine.getInstance().getSoundService().stopRingBackTone()
                    Engine.getInstance().getCallAudioService().stopCallAudio()
                } else {
                    Engine.getInstance().getCallAudioService().stopCallAudio()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CONNECTED, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                if (MediaType.isAudioVideo(callType)) {
                    stopForegroundService()
                    val title = ZangiApplication.getContext().getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.call_notification_icon, title)
                }
            }
            SignalEvent.INCOMING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + avSession.getSessionId())
                if (MediaType.isAudioVideo(callType)) {
                    Logger.debug(TAG, "Native Incoming !!!!!!!!!!" + avSession)
                    // The session id and call-screen action are put into the main activity
                    // arguments, and other screens are hidden, before IncomingCallTask is
                    // submitted. The call screen it starts can then read them.
                    MainZangiActivity.getArguments().putString("com.x2one.flow.AV_SESSION_ID", args.getSessionId())
                    MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, 0)
                    Engine.getInstance().getScreenService().hideScreens()
                    ZangiApplication.getMainExecutor().submit(IncomingCallTask)
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INCOMING, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                }

            }
            SignalEvent.OUTGOING, SignalEvent.INPROGRESS -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + avSession.getSessionId())
                if (MediaType.isAudioVideo(callType)) {
                    // Acts only while the session reports that the outgoing call has not started.
                    // Repeated OUTGOING or INPROGRESS events after that change nothing here.
                    if (!avSession.isOutgoingStarted()) {
                        Engine.getInstance().getSoundService().stopRingTone()
                        Engine.getInstance().getSoundService().startRingBackTone()
                        Engine.getInstance().getCallAudioService().startCallAudio()
                        ZangiMainApplication.acquirePowerLock()
                        val title = ZangiApplication.getContext().getString(R.string.string_call_outgoing)
                        startForegroundService(19833892, R.drawable.call_notification_icon, title)
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + avSession.getSessionId())
                        broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.OUTGOING, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                    }
                }
            }
            SignalEvent.RINGING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + avSession.getSessionId())
                Logger.debug(TAG, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.debug(TAG, "!!!!!Ringing stop" + System.currentTimeMillis())

                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.RINGING, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.INFO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + avSession.getSessionId())
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INFO, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.OTHER, SignalEvent.UNAVAILABLE, SignalEvent.SERVER_FAILURE -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + avSession.getSessionId())
                // The teardown applies only to audio or video calls. The broadcast below is sent
                // for every media type, with the UI event matching the signal event: UNAVAILABLE
                // to UNAVAILABLE, OTHER to OTHER, and SERVER_FAILURE to SERVER_FAILURE.
                if (MediaType.isAudioVideo(callType)) {
                    SignalState.releaseSession(avSession)
                    Engine.getInstance().getCallAudioService().stopCallAudio()
                    Engine.getInstance().getSoundService().stopRingBackTone()
                    Engine.getInstance().getSoundService().stopHoldTone()
                    Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                    Engine.getInstance().getSoundService().playTone()
                    Engine.getInstance().getSoundService().resetAudio()
                    clearMainActivityFlag()
                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                }

                if (args.getEventType() == SignalEvent.UNAVAILABLE) {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.UNAVAILABLE, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                } else if (args.getEventType() == SignalEvent.OTHER) {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.OTHER, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                } else {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.SERVER_FAILURE, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                }
            }
            SignalEvent.NO_AUDIO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + avSession.getSessionId())
                // Unlike the UNAVAILABLE group, NO_AUDIO tears the call down whatever the media
                // type.
                SignalState.releaseSession(avSession)
                Engine.getInstance().getSoundService().stopRingTone()
                Engine.getInstance().getSoundService().stopRingBackTone()
                Engine.getInstance().getCallAudioService().stopCallAudio()
                Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                Engine.getInstance().getSoundService().playTone()
                Engine.getInstance().getSoundService().stopHoldTone()
                Engine.getInstance().getSoundService().resetAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()

                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NO_AUDIO, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.AUDIO -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + avSession.getSessionId())
                // The session is kept. Only the ringtone and call audio are stopped before the
                // broadcast.
                Engine.getInstance().getSoundService().stopRingTone()
                Engine.getInstance().getCallAudioService().stopCallAudio()
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.AUDIO, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.NOT_FOUND -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + avSession.getSessionId())
                    // As with UNAVAILABLE, only audio or video calls are torn down, but the
                    // broadcast goes out for every media type.
                    if (MediaType.isAudioVideo(callType)) {
                        SignalState.releaseSession(avSession)
                        Engine.getInstance().getCallAudioService().stopCallAudio()
                        Engine.getInstance().getSoundService().stopRingBackTone()
                        Engine.getInstance().getSoundService().stopHoldTone()
                        Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                        Engine.getInstance().getSoundService().playTone()
                        Engine.getInstance().getSoundService().resetAudio()
                        clearMainActivityFlag()
                        ZangiMainApplication.releasePowerLock()
                        stopForegroundService()
                    }
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NOT_FOUND, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.INCOMPLETEADDRESS -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + avSession.getSessionId())
                    SignalState.releaseSession(avSession)
                    Engine.getInstance().getSoundService().stopRingTone()
                    Engine.getInstance().getSoundService().stopRingBackTone()
                    Engine.getInstance().getCallAudioService().stopCallAudio()
                    Engine.getInstance().getSoundService().stopHoldTone()
                    // The drop tone is skipped when the session has its end tone muted. The rest
                    // of the teardown runs either way.
                    if (!avSession.isEndToneMuted()) {
                        Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                        Engine.getInstance().getSoundService().playTone()
                    }
                    Engine.getInstance().getSoundService().resetAudio()

                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INCOMPLETEADDRESS, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.REMOTE_HOLD -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + avSession.getSessionId())
                    // The hold tone plays only when this side is not holding the call itself.
                    // LOCAL_RESUME_OK below starts it again if the remote side is still holding
                    // once the local hold ends.
                    if (!avSession.isLocalHeld()) {
                        Engine.getInstance().getSoundService().prepareHoldTone(R.raw.hold)
                        Engine.getInstance().getSoundService().playHoldTone()
                    }
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REMOTE_HOLD, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.REMOTE_RESUME -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + avSession.getSessionId())
                    Engine.getInstance().getSoundService().stopHoldTone()
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REMOTE_RESUME, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.LOCAL_HOLD_OK -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + avSession.getSessionId())
                    Engine.getInstance().getSoundService().stopHoldTone()
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.LOCAL_HOLD_OK, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            // Same teardown as the failure cases, but with the hang-up tone instead of the drop
            // tone, and skipped when the end tone is muted.
            SignalEvent.TERMWAIT, SignalEvent.TERMINATED -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + avSession.getSessionId())
                    SignalState.releaseSession(avSession)
                    Engine.getInstance().getSoundService().stopRingTone()
                    Engine.getInstance().getSoundService().stopRingBackTone()
                    Engine.getInstance().getCallAudioService().stopCallAudio()
                    Engine.getInstance().getSoundService().stopHoldTone()

                    if (!avSession.isEndToneMuted()) {
                        Engine.getInstance().getSoundService().prepareTone(R.raw.hang_up)
                        Engine.getInstance().getSoundService().playTone()
                    }
                    Engine.getInstance().getSoundService().resetAudio()

                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.TERMINATED, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.LOCAL_RESUME_OK -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + avSession.getSessionId())
                    if (avSession.isRemoteHeld()) {
                        Engine.getInstance().getSoundService().prepareHoldTone(R.raw.hold)
                        Engine.getInstance().getSoundService().playHoldTone()
                    }
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.LOCAL_RESUME_OK, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.BUSY -> {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + avSession.getSessionId())
                    // The session is released and the power lock and foreground service are
                    // dropped for every media type. The busy tone plays only for audio or video
                    // calls.
                    SignalState.releaseSession(avSession)
                    if (MediaType.isAudioVideo(callType)) {
                        Engine.getInstance().getCallAudioService().stopCallAudio()
                        Engine.getInstance().getSoundService().stopRingBackTone()
                        Engine.getInstance().getSoundService().playBusyTone()
                    }
                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.BUSY, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.NOCREDIT -> {
                // The no-credit screen is shown before the call is torn down.
                Engine.getInstance().showNoCreditScreen()
                Engine.getInstance().getCallAudioService().stopCallAudio()
                SignalState.releaseSession(avSession)
                Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                Engine.getInstance().getSoundService().playTone()
                Engine.getInstance().getSoundService().stopHoldTone()
                Engine.getInstance().getSoundService().resetAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NOCREDIT, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.POOR_CONNECTION -> {
                val currentSession = SignalState.getSession(args.getSessionId())
                // Poor connection is not reported while the call is held locally.
                if (!currentSession!!.isLocalHeld()) {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.POOR_CONNECTION, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                }
            }
            SignalEvent.VIDEO_ON -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getExtra())
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.VIDEO_ON, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }

            SignalEvent.RESULT_CALL -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + avSession.getSessionId())
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.RESULT_CALL, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
            }
            SignalEvent.REQUEST_TIME_OUT -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + avSession.getSessionId())
                if (MediaType.isAudioVideo(callType)) {
                    SignalState.releaseSession(avSession)

                    Engine.getInstance().getCallAudioService().stopCallAudio()
                    Engine.getInstance().getSoundService().stopRingBackTone()
                    Engine.getInstance().getSoundService().stopHoldTone()
                    Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                    Engine.getInstance().getSoundService().playTone()
                    Engine.getInstance().getSoundService().resetAudio()
                    clearMainActivityFlag()
                    ZangiMainApplication.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REQUEST_TIME_OUT, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.CLOSE_ANSWERING -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + avSession.getSessionId())
                SignalState.releaseSession(avSession)

                Engine.getInstance().getSoundService().stopRingBackTone()
                Engine.getInstance().getCallAudioService().stopCallAudio()

                Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                Engine.getInstance().getSoundService().playTone()
                Engine.getInstance().getSoundService().stopHoldTone()
                Engine.getInstance().getSoundService().resetAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()

                // The UI event type tells the two directions apart. An outgoing session reports
                // CLOSE_ANSWERING_OUTGOING, any other session CLOSE_ANSWERING_INCOMING.
                if (avSession.isOutgoing()) {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_ANSWERING_OUTGOING, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                } else {
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_ANSWERING_INCOMING, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                }

            }
            SignalEvent.FAILED -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + avSession.getSessionId())
                SignalState.releaseSession(avSession)

                Engine.getInstance().getSoundService().stopRingTone()
                Engine.getInstance().getSoundService().stopRingBackTone()

                Engine.getInstance().getCallAudioService().stopCallAudio()
                Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                Engine.getInstance().getSoundService().playTone()
                Engine.getInstance().getSoundService().stopHoldTone()

                Engine.getInstance().getSoundService().resetAudio()

                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.FAILED, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            SignalEvent.CLOSE_CALL_RESULT -> {
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + avSession.getSessionId())
                SignalState.releaseSession(avSession)

                Engine.getInstance().getSoundService().stopRingBackTone()
                Engine.getInstance().getCallAudioService().stopCallAudio()

                Engine.getInstance().getSoundService().prepareTone(R.raw.call_drop)
                Engine.getInstance().getSoundService().playTone()
                Engine.getInstance().getSoundService().stopHoldTone()
                Engine.getInstance().getSoundService().resetAudio()
                ZangiMainApplication.releasePowerLock()
                stopForegroundService()
                broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_CALL_RESULT, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))

            }
            // Switches an audio or video call to the in-call notification without sending any UI
            // event.
            SignalEvent.EARLY_MEDIA -> {
                    if (MediaType.isAudioVideo(callType)) {
                        stopForegroundService()
                        val title = ZangiApplication.getContext().getString(R.string.string_incall)
                        startForegroundService(19833898, R.drawable.call_notification_icon, title)
                    }
            }
            SignalEvent.MEDIA_UPDATED -> {
                val currentSession = SignalState.getSession(args.getSessionId())
                Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!" + currentSession!!)
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + avSession.getSessionId())
                // Media updates are not broadcast while the call is held locally.
                if (!currentSession.isLocalHeld()) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + avSession.getSessionId())
                    broadcastUiEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.MEDIA_UPDATED, avSession.getRemoteNumber(), args.getExtra(), avSession.getCallId()))
                }
            }
            else -> {
            }
        }
    }

    /**
     * Drops FLAG_DISMISS_KEYGUARD from the main activity's window, if there is one, so the lock
     * screen is no longer dismissed for it. Only the audio or video teardowns of the UNAVAILABLE
     * group, NOT_FOUND and REQUEST_TIME_OUT call it.
     */
    private fun clearMainActivityFlag() {
        Engine.getInstance().getMainActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    fun setSkipNextReplace(value: Boolean) {
        skipNextReplace = value
    }

    /**
     * Makes start and stop idempotent. start(A) followed by start(B) keeps A's notification, and
     * stop after stop calls the engine only once.
     */
    private var isForegroundServiceStarted = false
    fun startForegroundService(notificationId: Int, iconRes: Int, notoficationText: String) {
        if (!isForegroundServiceStarted) {
            Logger.debug(TAG, "startOnForegroundService OK")
            isForegroundServiceStarted = true
            Engine.getInstance().startForegroundService(notificationId, iconRes, notoficationText)
        }
    }

    fun stopForegroundService() {
        if (isForegroundServiceStarted) {
            Logger.debug(TAG, "stopOnForegroundService OK")
            isForegroundServiceStarted = false
            Engine.getInstance().stopForegroundService()
        }
    }

    /**
     * Wraps the arguments in an intent extra under EXTRA_ARGS and sends it with the UI event
     * action through BroadcastHelper.
     */
    private fun broadcastUiEvent(uiEventArgs: ZangiUIEventArgs) {
        val i = Intent()
        i.putExtra(ZangiUIEventArgs.EXTRA_ARGS, uiEventArgs)
        BroadcastHelper.sendBroadcast(BroadcastHelper.Action.ACTION_UI_EVENT, i)
    }

    /**
     * Null arguments are logged and ignored. Otherwise the engine handles the change, and the
     * arguments are not passed on.
     */
    override fun onNetworkChanged(args: ZangiNetworkChangeEventArgs?) {
        if (args == null) {
            Logger.warn(TAG, "Invalid event args")
            return
        }
        Engine.getInstance().handleNetworkChange()
    }

    /**
     * The error is passed to the engine on the UI thread. With a null application context it is
     * dropped.
     */
    override fun onServiceError(error: String?, errorType: String?, errorReason: String?) {
        val context = ZangiApplication.getContext()
        context?.runOnUiThread {
            Engine.getInstance().onServiceError(error, errorType, errorReason)
        }
    }

    fun isDetailsOpenable(from: String?): Boolean {
        return true
    }

    /**
     * Run through the main executor by the INCOMING case of handleInviteEvent. CLEAR_TOP brings an
     * existing CallingFragmentActivity to the front and finishes the activities above it. NEW_TASK
     * allows starting it from the application context.
     */
    private object IncomingCallTask : Runnable {

        override fun run() {
            val intent = Intent(ZangiApplication.getContext(), CallingFragmentActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ZangiApplication.getContext().startActivity(intent)
            // The other half of the incoming call: power lock, foreground service and ringing.
            com.zalrebex.zangi.screens.IncomingCallTask.run()
        }
    }

    /**
     * Updates the conversation fragment first, then the chat list, then the package-level
     * MessageUpdateTask. An exception is printed and stops the later steps, but it is not rethrown
     * onto the main handler.
     */
    private class MessageUpdateTask(private val zangiMessage: ZangiMessage) : Runnable {

        override fun run() {
            try {
                conversationFragmentRef?.get()?.onMessageUpdated(zangiMessage, zangiMessage.chat)
                chatListRef?.get()?.onMessageUpdated(zangiMessage)
                com.zalrebex.zangi.screens.MessageUpdateTask(zangiMessage).run()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Refreshes the conversation, the chat list and then the package-level SmsRefreshTask, in that
     * order, with no exception handling. A failure in one step skips the steps after it.
     */
    private object SmsRefreshTask : Runnable {
        override fun run() {
            conversationFragmentRef?.get()?.refresh()
            chatListRef?.get()?.refreshList()
            com.zalrebex.zangi.screens.SmsRefreshTask.run()
        }
    }

    /**
     * Posted by postConversationRefresh. It refreshes only the conversation fragment, not the chat
     * list.
     */
    private object ConversationRefreshTask : Runnable {
        override fun run() {
            conversationFragmentRef?.get()?.refresh()
        }
    }

    /**
     * Forwards the messages in list order through forwardMessage, then empties the list it was
     * given and calls the callback, on whichever thread runs it.
     */
    private class ForwardMessagesTask(private val messageList: ArrayList<ZangiMessage>, private val conversation: String, private val isGroup: Boolean, private val callback: ForwardCallback?) : Runnable {

        override fun run() {
            for (zangiMessage in messageList) {
                forwardMessage(conversation, zangiMessage, isGroup)
            }
            messageList.clear()
            callback?.onForwarded()
        }
    }
}
