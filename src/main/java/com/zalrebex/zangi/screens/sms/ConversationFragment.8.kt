package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.text.Spannable
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.RelativeLayout
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessageService
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryManager
import com.zalrebex.zangi.list.SelectionListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.listeners.ConversationEventListener
import com.x2one.flow.R
import java.util.Calendar
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, MessageEventListener, ConversationEventListener, SelectionListener.SearchListener, GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.Delegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.Listener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener, GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.Listener, VoiceRecordFragment.Listener, SearchToolbarView.SearchListener {

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardState {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class BottomPanel {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * value is the button's identifier, not its position; declaration order differs (INFO is 2,
     * FORWARD is 3).
     */
    enum class MessageActionButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    val logTag: String

    private var goToMessageId: Long = 0

    private val handler2 = Handler()
    private var hasPendingAction: Boolean = false

    var conversation: SmsConversation? = null
    private var messageService: MessageService? = null
    private var conversationScreen: ConversationScreen? = null
    private var conversationList: SelectionListener? = null
    private var bottomLayout: RelativeLayout? = null
    private var keyboardState: KeyboardState? = null

    private val dateSetListener: DatePickerDialog.OnDateSetListener
    private val cancelListener: DialogInterface.OnCancelListener
    private val showListener: DialogInterface.OnShowListener

    /**
     * Runs only for this conversation's JID. The message is looked up by msgId2 on the calling
     * thread, and then replaces the item keyed by msgId1 on the main thread. If any lookup is
     * null, the event is dropped.
     */
    override fun onContactUpdated(oldJID: String?, msgId1: String, msgId2: String) {
        if (oldJID == null) {
            return
        }
        if (conversation?.getConversationJid() == null) {
            return
        }
        if (conversation?.getConversationJid() != oldJID) {
            return
        }
        val message = messageService?.getMessageById(msgId2)
        if (message == null) {
            return
        }
        val newMessage = message
        // Adapter changes must happen on the main thread, so the replacement is posted there.
        ZangiApplication.getMainHandler().post(object : Runnable {
            override fun run() {
                this@ConversationFragment.replaceMessage(msgId1, newMessage)
            }
        })
    }

    fun deleteMessage(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val adapter = conversationAdapter
        adapter.deleteSelectedMessage(message)
    }

    override fun onMessageUpdated(message: ZangiMessage?, jid: String) {
        if (conversation?.getConversationJid() != jid) {
            return
        }
        Logger.d(
            logTag,
            "updateConversationWithMessage -> message will give activity -> " + (message?.msgId ?: "null")
        )
        // If the fragment has no activity, the update is dropped. A null message is still passed
        // on to updateItem.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                Logger.d(
                    logTag,
                    "updateConversationWithMessage -> updateItem message -> " + (message?.msgId ?: "null")
                )
                updateItem(message)
            }
        })
    }

    override fun onAvatarLoaded(message: String?) {
        if (activity != null) {
            activity!!.runOnUiThread {
                lastHighlight = conversation?.getDisplayTitle()
                conversationAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Removing the observer stops EventCenter from calling back into a fragment whose views are
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        this.unregisterObserver()
        GalleryManager.getInstance().clear()
        clearDynamicWidthCache()
    }

    private fun unregisterObserver() {
        EventCenter.removeObserver(this)
    }

    private var refreshTimer: Timer? = null

    /**
     * Safe to call repeatedly. Nulling the field lets a new timer be created later.
     */
    private fun cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer!!.cancel()
            refreshTimer!!.purge()
            refreshTimer = null
        }
    }

    private fun hideNotStoredInfoView() {
        conversationScreen?.hideNotStoredInfo()
    }

    /**
     * The flag picks which container becomes visible. Nothing is hidden here.
     */
    private fun setEmptyInfoVisible(value: Boolean) {
        if (value) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    private lateinit var conversationAdapter: ConversationAdapter

    override fun onScrollButtonClick() {
        // count is one past the last index, so this scrolls to the end.
        conversationList?.listView?.smoothScrollToPosition(conversationAdapter.count)
        conversationAdapter.notifyDataSetChanged(true)
    }

    override fun onStoredInfoClick() {
        val uri = Uri.parse(getString(R.string.security_link))
        val browser = Intent(Intent.ACTION_VIEW, uri)
        startActivity(browser)
    }

    /**
     * The input mode is set to DATE before the dialog opens, so the date listener runs in that
     * mode. The picker starts at today's date.
     */
    override fun onEmptyStateAction() {
        this.inputMode = InputState.DATE
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // The dialog is its own click listener, so the relabelled positive button still delivers
        // the chosen date to dateSetListener.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date) as CharSequence, datePickerDialog)
        datePickerDialog.setOnShowListener(showListener)
        datePickerDialog.setOnCancelListener(cancelListener)
        datePickerDialog.show()
    }

    private var anchorView: View? = null

    override fun onContactFilterShown() {
        if (conversation != null && conversation!!.isGroup()) {
            loadGroupContacts()
        }
    }

    override fun onKickBottomClick() {
        val ab = DialogUtils.createAlertDialogBuilder(context)
        ab.setMessage(getString(R.string.deleted_from_group_text))
        ab.setCancelable(true)
        val cancel = getString(R.string.cancel)
        ab.setNegativeButton(cancel.toUpperCase() as CharSequence, DialogInterface.OnClickListener { _, _ -> })

        val act = getString(R.string.deleted_from_group_button_action_text)
        // The deletion event reads the JID before deleteConversation runs, and the screen is
        // closed before the conversation is deleted.
        ab.setPositiveButton(act.toUpperCase() as CharSequence, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                EventCenter.postEvent(EventCenter.EventName.CONVERSATION_DELETED, conversation?.getConversationJid())
                closeScreen("Converstionview")
                messageService?.deleteConversation(conversation)
                closeChildFragment()
            }
        })

        val dialog = ab.create()
        dialog.show()
        // Sized after show() so the dialog's own layout pass does not override it. The height
        // wraps the content.
        dialog.window!!.setLayout(AppConstants.counter, WindowManager.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }

    private var contactFilterActive: Boolean = false

    private var searchPanelsHidden: Boolean = false

    override fun onGiphyLongPress(giphyResult: GiphyResult) {
        openGifFragment(giphyResult)
    }

    /**
     * Removing first lets a repeat call re-add the same view without addView failing because it is
     * already a child here. Re-adding also places it last, so it draws above its siblings.
     */
    public fun onSearchViewAttached(searchView: View) {
        anchorView = searchView
        bottomLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        bottomLayout!!.addView(searchView)
    }

    private var arrowNavigator: ArrowNavigator? = null

    /**
     * Ignored until arrowNavigator exists. The first character of the number is dropped, e.g.
     * "a12345" is searched as "12345". A non-null number must have at least one character, or
     * substring throws.
     */
    override fun onItemSelected(contact: Any) {
        if (arrowNavigator == null) {
            return
        }

        // Unchecked cast: a Pair is assumed to hold Strings, with the number in second. Any other
        // selection searches with a null number.
        nameAndNumber = if (contact is Pair<*, *>) contact as Pair<String, String>? else null
        val mdn = if (nameAndNumber == null) null else nameAndNumber!!.second
        conversationScreen?.contactFilterListView?.visibility = View.GONE
        arrowNavigator?.search(mdn?.substring(1, mdn.length), true, inputMode)
    }

    private var inputMode: InputState? = null

    private var nameAndNumber: Pair<String, String>? = null
    private var searchWidget: SearchToolbarView? = null

    public fun hideSearchView(view: View?) {
        view?.visibility = View.GONE
        bottomLayout!!.removeView(view)
    }


    private var menuItem: MenuItem? = null

    /**
     * Returns true whenever a menu item exists, even if it was already collapsed.
     */
    fun collapseSearchMenu(): Boolean {
        if (menuItem != null) {
            menuItem?.collapseActionView()
            menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    fun isSearchMenuExpanded(): Boolean {
        if (menuItem != null) {
            return menuItem != null && menuItem!!.isActionViewExpanded
        }
        return false
    }

    private var isBlocked = false

    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener


    private var lastHighlight: Spannable? = null

    private var highlightSpan: Spannable? = null

    /**
     * The old filter list is destroyed before the contact filter is shown. The search-by-contact
     * layout appears only for group conversations.
     */
    override fun onGifsHidden() {
        conversationScreen?.destroyOldContactFilterListView()
        setAttachmentMenuVisible(false)
        inputMode = InputState.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        val isGroup = conversation != null && conversation!!.isGroup()
        conversationScreen?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
    }

    /**
     * Acts only while the search layout is visible. It returns false when there is nothing to
     * close. An empty key in MESSAGE mode clears the adapter's search highlighting, and -1 clears
     * the searched message.
     */
    fun closeSearch(): Boolean {
        if (searchWidget != null && searchWidget!!.getLayout().visibility == View.VISIBLE) {
            contactFilterActive = false
            resetBottomSheet()
            hideSearchView(searchWidget?.getLayout())
            setAttachmentMenuVisible(true)
            setSearchedMessageId(-1)
            inputMode = InputState.MESSAGE
            conversationAdapter.setSearchKey("", inputMode)
            conversationAdapter.notifyDataSetChanged()
            activity?.setTheme(R.style.AppTheme)
            return true
        }
        return false
    }

    private fun resetBottomSheet() {
        val members = conversation?.getGroupInfo()?.getMembers()

        // Members who are not the group owner lose the input bar
        if (members != null && !members.contains(ConversationMember(currentUserId(), ConversationMember.MemberRole.GROUP_OWNER))) {
            // INVISIBLE keeps the sheet's space in the layout, unlike GONE.
            bottomSheet.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet.searchResultInfo?.text = ""
        bottomSheet.bottomSearchView?.visibility = View.GONE
    }

    private val hideSearchTask: Runnable

    /**
     * A pending hideSearchTask is cancelled first so a delayed hide cannot fire later. Passing
     * true hides the search layout and the contact filter list; passing false changes no
     * visibility here.
     */
    private fun setAttachmentMenuVisible(visible: Boolean) {
        handler2.removeCallbacks(hideSearchTask)
        searchPanelsHidden = visible
        if (searchPanelsHidden) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }

    private lateinit var bottomSheet: ConversationBottomSheet

    private var countDownTimer: CountDownTimer? = null
    private var animator: ObjectAnimator? = null
}
