package com.zalrebex.zangi.screens

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.x2one.flow.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.AppSettings
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiConversation
import com.zalrebex.zangi.enums.ContactsMode
import com.zalrebex.zangi.interfaces.SearchListener
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

/**
 * Base of every screen fragment: the engine's services, the screen's tag and tab, messages,
 * keyboard, progress and the navigation helpers that the screens share.
 */
open class BaseScreenFragment : Fragment() {

    /** Log tag of the screen; the tag setters below replace it. */
    var TAG: String = javaClass.canonicalName ?: javaClass.name

    private var screenTab: ScreenTab? = null
    private var screenType: ScreenType? = null
    private var progressDialog: ProgressDialog? = null

    enum class ScreenTab {
        TAB_SMS_T, TAB_CONTACTS, TAB_INFO_T, GETTING_STARTED_FRAGMENT, CREDIT_WEBVIEW, MORE_T, ABOUT_T, BALANCE_FRAGMENT
    }

    enum class ScreenType {
        MULTISELECT_LIST
    }

    // ---- tag and tab ----

    fun setScreenTag(tag: String?) {
        if (tag != null) TAG = tag
    }

    fun getScreenTag(): String = TAG

    fun setTag(tag: String?) = setScreenTag(tag)

    fun setLogTag(tag: String?) = setScreenTag(tag)

    fun setScreenName(name: String?) = setScreenTag(name)

    fun setFragmentTag(tag: String?) = setScreenTag(tag)

    fun setScreenTab(tab: ScreenTab?) {
        screenTab = tab
    }

    fun setScreenType(type: ScreenType?) {
        screenType = type
    }

    /** Title of the screen; the host activity shows it when it is not 0. */
    open fun getNameResourceId(): Int = 0

    // ---- engine and services ----

    fun getEngine() = ZangiEngine.getInstance()

    @get:JvmName("engineValue")
    val engine get() = getEngine()

    @get:JvmName("notificationEngineValue")
    val notificationEngine get() = NotificationEngine.getInstance() as NotificationEngine

    fun getPreferences() = getConfigurationService()

    fun getConfigService() = getConfigurationService()

    /** The user's settings table (AppSettings), where the settings screens write them. */
    fun getUserSettings() = AppSettings

    fun getSettingsStore() = getConfigurationService()

    fun getDefaultConfigurationService() = ZangiEngine.getInstance().getDefaultConfigurationService()

    fun getAppConfig() = getDefaultConfigurationService()

    fun getRegistrationService() = ZangiEngine.getInstance().getRegistrationService()

    /** The server calls of registration: location, number checks. */
    fun getServices() = getRegistrationService()

    fun getProfileService() = ZangiEngine.getInstance().getProfileService()

    @get:JvmName("profileServiceValue")
    val profileService get() = getProfileService()

    @get:JvmName("zangiProfileServiceValue")
    val zangiProfileService get() = getProfileService()

    fun getAvatarService() = ZangiEngine.getInstance().getAvatarService()

    fun getMuteService() = ZangiEngine.getInstance().getMuteService()

    fun getRecentService() = ZangiEngine.getInstance().getRecentService()

    @get:JvmName("recentServiceValue")
    val recentService get() = getRecentService()

    @get:JvmName("contactServiceValue")
    val contactService get() = getContactService()

    fun getScreenManager() = getScreenService()

    /** Stores and sends a conversation's messages. */
    @get:JvmName("groupServiceValue")
    val groupService get() = getMessagingService()

    /** Records this screen as the one on screen while it is resumed (see [getInstance]). */
    fun getScreenStateService(): ScreenStateService = ScreenStateService(this)

    class ScreenStateService(private val screen: BaseScreenFragment) {
        fun onScreenResumed() {
            currentScreen = WeakReference(screen)
        }

        fun onScreenPaused() {
            if (currentScreen?.get() === screen) currentScreen = null
        }
    }

    // ---- the user ----

    fun getUsername(): String = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "") ?: ""

    @get:JvmName("usernameValue")
    val username: String get() = getUsername()

    fun getUserPhoneNumber(): String = getUsername()

    fun getLanguageCode(): String {
        val code = getConfigurationService().getString(AppConstants.languageCodeKey, "default")
        return if (code == null || code.isEmpty() || code == "default") Locale.getDefault().language else code
    }

    /** The id this installation registers with; made once and kept in the configuration. */
    fun getDeviceIdentifier(): String {
        var udid = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null || udid.isEmpty()) {
            udid = UUID.randomUUID().toString()
            getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        return udid
    }

    fun isConnected(): Boolean = ZangiEngine.getInstance().getNetworkService().isConnected()

    fun hasProfileImage(profile: Profile?, id: String?): Boolean {
        if (id == null || id.isEmpty()) return false
        if (profile != null && (profile.img == null || profile.img.isEmpty())) return false
        return getProfileService().hasAvatar(id, true)
    }

    // ---- lifecycle ----

    override fun onResume() {
        super.onResume()
        getScreenStateService().onScreenResumed()
    }

    override fun onPause() {
        super.onPause()
        getScreenStateService().onScreenPaused()
    }

    override fun onDestroyView() {
        dismissProgressDialog()
        super.onDestroyView()
    }

    // ---- keyboard ----

    fun showKeyboard(view: View?) {
        view ?: return
        view.requestFocus()
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View?) {
        view ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyboard(activity: Activity?) {
        activity ?: return
        hideKeyboard(activity.currentFocus ?: activity.window?.decorView)
    }

    fun hideKeyboard() = hideKeyboard(activity)

    fun closeKeyboard() = hideKeyboard()

    // ---- messages ----

    fun showMessage(message: String?) {
        showTextDialog(null, message)
    }

    fun showMessage(resId: Int) = showMessage(textOf(resId))

    fun showAlertMessage(resId: Int) = showMessage(resId)

    fun showAlertMessage(message: String?) = showMessage(message)

    fun showAlertMessage(activity: Activity?, resId: Int) = showMessage(activity, resId)

    fun showErrorMessage(resId: Int) = showMessage(resId)

    fun showCustomAlert(resId: Int) = showMessage(resId)

    fun showInfoMessage(message: String?) = showMessage(message)

    fun showInfoMessage(resId: Int) = showMessage(resId)

    fun showError(message: String?) = showMessage(message)

    fun showAlert(resId: Int) = showMessage(resId)

    fun showAlert(context: Context?, resId: Int) = showMessage(context, resId)

    fun showAlertDialog(resId: Int) = showMessage(resId)

    fun showAlertDialog(messageRes: Int, titleRes: Int) = showTextDialog(textOf(titleRes), textOf(messageRes))

    fun showToast(resId: Int) = showToast(context, resId)

    fun showToast(message: String?) {
        val ctx = context ?: return
        Toast.makeText(ctx, message ?: "", Toast.LENGTH_SHORT).show()
    }

    fun showErrorToast(resId: Int) = showToast(resId)

    private fun textOf(resId: Int): String? = context?.getString(resId)

    private fun showTextDialog(title: String?, message: String?) {
        val ctx = activity ?: return
        val builder = AlertDialog.Builder(ctx)
        if (title != null) builder.setTitle(title)
        builder.setMessage(message)
        builder.setCancelable(true)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.show()
    }

    // ---- progress ----

    open fun showProgressDialog() {
        val ctx = activity ?: return
        if (progressDialog?.isShowing == true) return
        val dialog = ProgressDialog(ctx)
        dialog.isIndeterminate = true
        dialog.setCancelable(false)
        dialog.setMessage(ctx.getString(R.string.please_wait))
        dialog.show()
        progressDialog = dialog
    }

    open fun hideProgressDialog() = dismissProgressDialog()

    private fun dismissProgressDialog() {
        try {
            progressDialog?.dismiss()
        } catch (e: IllegalArgumentException) {
            // the window is already gone with its activity
        }
        progressDialog = null
    }

    // ---- navigation ----

    /** A tab with its toolbar search open takes Back to close it. */
    open fun hasBackAction(): Boolean = (this as? SearchListener)?.isSearchExpanded() == true

    open fun handleBackAction(): Boolean = (this as? SearchListener)?.collapseSearch() == true

    /** Back pressed in the host activity: closes the screen. */
    open fun onBackPressed() {
        closeScreen()
    }

    /** Takes the screen away: back-stacked screens are popped, a screen of its own activity finishes it. */
    open fun closeScreen() {
        val act = activity ?: return
        val fm = fragmentManager
        if (fm != null && fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            act.finish()
        }
    }

    /** Closes the screen put on the back stack under [name]; without such an entry, as [closeScreen]. */
    fun closeScreen(name: String?) {
        val fm = fragmentManager
        if (fm != null && name != null) {
            for (i in 0 until fm.backStackEntryCount) {
                if (fm.getBackStackEntryAt(i).name == name) {
                    fm.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    return
                }
            }
        }
        closeScreen()
    }

    fun finishScreen() = closeScreen()

    /** Opens [fragmentClass] inside [activityClass] (a host such as [BaseFragmentActivity]) for a result. */
    fun startScreenForResult(fragmentClass: Class<*>, activityClass: Class<*>, intent: Intent?, requestCode: Int) {
        val ctx = context ?: return
        val i = intent ?: Intent()
        i.setClass(ctx, activityClass)
        i.putExtra(BaseFragmentActivity.FRAGMENT_CLASS_EXTRA, fragmentClass.name)
        startActivityForResult(i, requestCode)
    }

    /** The contact's info screen; the contact is handed over through AvatarManager. */
    fun showContactInfo(contact: ZangiContact?) {
        contact ?: return
        AvatarManager.setSelectedContact(contact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /**
     * Opens the chat with [number] ([isGroup]: a group id), named [name] and pictured by [image]
     * until a contact or profile gives better ones. In the home screen the chat covers it; from
     * another activity it opens through the screen service.
     */
    fun startConversation(number: String?, image: String?, name: String?, isGroup: Boolean, isOutgoingSms: Boolean) {
        number ?: return
        val home = activity as? HomeActivity
        ConversationManager.openConversationForJid(number, home, isGroup, image, name)
    }

    fun openConversation(number: String?, image: String?, name: String?, isGroup: Boolean, isOutgoingSms: Boolean) =
            startConversation(number, image, name, isGroup, isOutgoingSms)

    fun showConversation(conversation: SmsConversation?) {
        conversation ?: return
        ConversationManager.openConversation(conversation, activity as? HomeActivity)
    }

    /** Invitation SMS to [numbers], given as ",n1,n2": the messaging app opens with them and the invitation text. */
    fun sendInvitation(numbers: String?) {
        val ctx = context ?: return
        val list = (numbers ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (list.isEmpty()) return
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + list.joinToString(";")))
        intent.putExtra("sms_body", ctx.getString(R.string.invite_sms_text))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no messaging app: " + e.message)
        }
    }

    /** Text size: the system's font scale, set in the display settings. */
    fun showFontScaleDialog() {
        val ctx = activity ?: return
        try {
            ctx.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            showMessage(R.string.font_scale_size_alert_title)
        }
    }

    fun openFontScaleSettings() = showFontScaleDialog()

    fun logAction(action: String?) {
        Log.i(TAG, action ?: "")
    }

    // ---- mute ----

    /** Mute choices for a chat; a muted chat is unmuted instead. */
    open fun showMuteDialog(conversation: ZangiConversation?) {
        conversation ?: return
        showMuteChoices(listOf(conversation))
    }

    /** Mute choices for the selected chats; when all are muted they are unmuted. */
    fun showMuteOptions(conversations: List<SmsConversation>?) {
        if (conversations == null || conversations.isEmpty()) return
        showMuteChoices(conversations)
    }

    private fun showMuteChoices(conversations: List<ZangiConversation>) {
        val allMuted = conversations.all {
            val type = getMuteService().getMuteType(it)
            type != null && type != Mute.MuteType.NOT_MUTED
        }
        if (allMuted) {
            conversations.forEach { unmuteConversation(it) }
            return
        }
        val ctx = activity ?: return
        // Entry 0 of the list is "not muted"; the choices are the others.
        val muteArray = ctx.resources.getStringArray(R.array.mute_array)
        val choices = muteArray.copyOfRange(1, muteArray.size)
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.mute_button)
        builder.setCancelable(true)
        builder.setItems(choices) { _, which ->
            val type = Mute.MuteType.fromValue(which + 1)
            conversations.forEach { getMuteService().muteConversation(it, type) }
        }
        builder.show()
    }

    fun unmuteConversation(conversation: ZangiConversation?) {
        conversation ?: return
        getMuteService().muteConversation(conversation, Mute.MuteType.NOT_MUTED)
    }

    companion object {
        private var currentScreen: WeakReference<BaseScreenFragment>? = null

        /** The screen last resumed, else a detached one (its helpers work without an activity). */
        @JvmStatic
        fun getInstance(): BaseScreenFragment = currentScreen?.get() ?: BaseScreenFragment()

        @JvmStatic
        fun getScreenService() = ZangiEngine.getInstance().getScreenService()

        @JvmStatic
        fun getConfigurationService() = ZangiEngine.getInstance().getConfigurationService()

        @JvmStatic
        fun getStorageService() = ZangiEngine.getInstance().getStorageService()

        @JvmStatic
        fun getContactService() = ZangiEngine.getInstance().getContactService()

        @JvmStatic
        fun getConversationService() = ZangiEngine.getInstance().getConversationService()

        /** The conversation store, looked up by jid. */
        @JvmStatic
        fun getInstanceStorage() = getConversationService()

        @JvmStatic
        fun getMessagingService() = ZangiEngine.getInstance().getMessagingService()

        @JvmStatic
        fun getRecordService() = ZangiEngine.getInstance().getRecordService()

        @JvmStatic
        fun showMessage(context: Context?, resId: Int) {
            context ?: return
            if (context is Activity) {
                AlertDialog.Builder(context)
                        .setMessage(resId)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
            } else {
                showToast(context, resId)
            }
        }

        @JvmStatic
        fun showInfoDialog(context: Context?, resId: Int) = showMessage(context, resId)

        @JvmStatic
        fun showToast(context: Context?, resId: Int) {
            context ?: return
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
        }

        /** The contacts who don't use the app yet, to pick and invite. */
        @JvmStatic
        fun showInviteScreen(activity: Activity?) {
            val intent = Intent()
            intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, ContactsMode.INVITE_FRIENDS)
            getScreenService().showScreen(MultiSelectContactsFragment::class.java, intent, activity, false)
        }

        @JvmStatic
        fun inviteFriends(activity: Activity?) = showInviteScreen(activity)
    }
}

/** The conversation code's name for the same base screen. */
typealias BaseScreen = BaseScreenFragment
