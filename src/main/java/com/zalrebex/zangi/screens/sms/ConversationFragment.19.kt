package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface
import android.graphics.Rect
import android.os.AsyncTask
import android.os.CountDownTimer
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.text.Spannable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.ImageView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.conversations.SelectionListener
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.ConversationMember
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.listeners.ConversationListenerA
import com.zalrebex.zangi.listeners.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.AnimationLock
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.mediabrowser.ImageZoomAnimation
import com.zalrebex.zangi.mediabrowser.MediaBrowserItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.x2one.flow.R
import java.lang.ref.WeakReference

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ConversationListenerA, ConversationListenerB, SelectionListener.SelectionChangeListener, GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.SheetListener, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener, GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.Listener, VoiceRecordFragment.Listener, SearchToolbarView.SearchListener {
	private var extendedBar: ExtendedBar? = null
	private val imageCaptions = HashMap<ImageView, String>()
	private lateinit var conversationAdapter: ConversationAdapter
	private var appBarLayout: AppBarLayout? = null
	private var mediaBrowser: GalleryBrowserFragment? = null
	private var conversationList: SelectionListener? = null
	private lateinit var bottomSheet: ConversationBottomSheet

	private var highlightSpan: Spannable? = null
	private var lastMessageId: Long? = null

	private var countDownTimer: CountDownTimer? = null

	private var toolBar: ConversationToolBar? = null

	private var conversationScreen: ConversationScreen? = null

	private var isResumed: Boolean = false
	private var menuReady: Boolean = false
	private var isRtl: Boolean = false

	/**
	 * Id 0 closes the menu. Ids that match no MessageAction code are ignored.
	 */
	override fun buttonsClick(buttonId: Int) {
		if (buttonId == 0) {
			conversationAdapter.onMenuCloseButtonClick()
		} else if (buttonId == MessageAction.COPY_BUTTON.code) {
			conversationAdapter.onMenuCopyButtonClick()
		} else if (buttonId == MessageAction.INFO_BUTTON.code) {
			conversationAdapter.onMenuInfoButtonClick()
		} else if (buttonId == MessageAction.REPLY_BUTTON.code) {
			conversationAdapter.onMenuReplyButtonClick()
		} else if (buttonId == MessageAction.FORWARD_BUTTON.code) {
			// Forwarding also drops any message being edited in the bottom sheet.
			conversationAdapter.onMenuForwardButtonClick()
			bottomSheet.setEditedMessage(null)
		} else if (buttonId == MessageAction.DELETE_BUTTON.code) {
			conversationAdapter.onMenuDeleteButtonClick()
		}
	}

	/**
	 * Codes are the button ids the extended bar reports back. 0 is kept for the close button, so
	 * no action may use it. Dispatch goes by code, not ordinal, so declaration order does not
	 * matter.
	 */
	enum class MessageAction(val code: Int) {
		COPY_BUTTON(1),
		FORWARD_BUTTON(3),
		INFO_BUTTON(2),
		DELETE_BUTTON(4),
		REPLY_BUTTON(5)
	}

	fun setBlocked(blocked: Boolean) {
		if (appBarLayout == null) return
		requireExtendedBar().isShowInfoOrCopyOrReplyButton(blocked, MessageAction.INFO_BUTTON.code)
	}

	fun setCopyButtonVisible(visible: Boolean) {
		if (appBarLayout == null) return
		requireExtendedBar().isShowInfoOrCopyOrReplyButton(visible, MessageAction.COPY_BUTTON.code)
	}

	fun setReplyButtonVisible(visible: Boolean) {
		if (appBarLayout == null) return
		requireExtendedBar().isShowInfoOrCopyOrReplyButton(visible, MessageAction.REPLY_BUTTON.code)
	}

	override fun setToolbarSubtitle(status: ConversationToolBar.OnlineStatus?, o: Any?) {
		// Both values are required, otherwise the shown status stays as it is.
		if (status == null || o == null) return
        toolBar?.setOnlineStatus(status, o)
    }

	override fun setToolbarTitle(title: String?) {
		// A null or empty title hides the title view instead of showing blank text.
		if (title == null || title.isEmpty() || context == null) {
            toolBar?.titleView?.visibility = View.GONE
			return
		}
        toolBar?.setConversationTitle(title)
        toolBar?.titleView?.visibility = View.VISIBLE
		// isRtl is refreshed only when a title is shown.
		isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
	}

	/**
	 * Deselecting and then selecting the same id makes the list reapply its selection. The id is
	 * cleared so a second call does nothing.
	 */
	fun clearPendingMessageId() {
		if (lastMessageId != null) {
			conversationList?.deselectId(lastMessageId!!)
			conversationList?.selectId(lastMessageId!!)
			lastMessageId = null
		}
	}

	/**
	 * Each step can consume the back press and stop here: media browser first, then search, then
	 * this screen's own panels. The contacts fragment is removed and the press passed to the
	 * activity only when none of them handled it.
	 */
	fun closeChildFragment() {
		val activity = activity ?: return
		if (hideMediaBrowserIfShown(activity)) return
		if (closeSearch()) return
		if (handleBackPress()) return

		removeContactsFragment()

		activity.onBackPressed()
		activity.invalidateOptionsMenu()
		ConversationManager.setConversationFragmentRef(null)
		// Failure to remove the list fragment is only logged, because the activity has already
		// handled back by this point.
		try {
			val transaction = childFragmentManager.beginTransaction()
			transaction.remove(conversationList as Fragment?)
			transaction.commit()
		} catch (e: Exception) {
			Logger.error(logTag, "Can't delete swipeRefreshConversationListFragment")
		}

	}

	/**
	 * More than one back stack entry means something is stacked above this screen. The press is
	 * consumed even while AnimationLock is held, so a second press during the close animation
	 * starts no second animation.
	 */
	fun hideMediaBrowserIfShown(activity: FragmentActivity?): Boolean {
		if (activity == null) return false

		val fm = activity.supportFragmentManager
		if (fm.backStackEntryCount > 1) {
			if (!AnimationLock.locked) {
				AnimationLock.locked = true
				if (mediaBrowser != null) {
                    ImageZoomAnimation.startCloseAnimation(mediaBrowser as MediaBrowserItem, conversationScreen!!, false)
                }
				mediaBrowser = null
			}
			return true
		}
		return false
	}

	/**
	 * Priority is pending action, then open keyboard, then visible bottom view. canHandleBackPress
	 * repeats these checks without side effects, so the two must stay in sync.
	 */
	fun handleBackPress(): Boolean {
        val r = Rect()

        conversationScreen?.getWindowVisibleDisplayFrame(r)

		if (hasPendingAction) {
			toggleBottomPanel()

			hideKeyboard(bottomSheet.messageInput)
			bottomSheet.messageInput?.clearFocus()
			bottomSheet.setKeyboardIsOpen(false)
			return true
		}

		if (bottomSheet.keyboardIsOpen) {
			hideKeyboard(bottomSheet.messageInput)
			bottomSheet.messageInput?.clearFocus()
			bottomSheet.setKeyboardIsOpen(false)
			return true
		}

		if (isBottomViewVisible()) {
			resetBottomPanel()

			bottomSheet.messageInput?.clearFocus()
			bottomSheet.setKeyboardIsOpen(false)
			return true
		}

		return false
	}

	fun canHandleBackPress(): Boolean {
        val r = Rect()
        conversationScreen?.getWindowVisibleDisplayFrame(r)

		if (hasPendingAction) return true

		if (bottomSheet.keyboardIsOpen) {
			return true
		}

		if (isBottomViewVisible()) {
			return true
		}

		return false
	}

    fun isTopOfBackStack(): Boolean {
        val fragmentActivity: FragmentActivity? = activity;
        fragmentActivity?.run {
            val fragmentManager = this.supportFragmentManager ?: return false
            // The top entry's name is used as a fragment tag, so this matches only when the
            // fragment was added under the same name as its back stack entry.
            val fragmentEntry = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
            val fragment = fragmentManager.findFragmentByTag(fragmentEntry.name)

            // A paused fragment is never reported as on top, even when it is the top entry.
            return fragment == this@ConversationFragment && this@ConversationFragment.isResumed
        }

        return false;
    }

    override fun onConnectionLost() {
        // Without group info nothing changes. The kick layout is hidden only when the current user
        // is an active member with the owner role.
        val members = conversation?.groupInfo?.activeMembers ?: return
        if (members.contains(ConversationMember(currentUserNumber(), ConversationMember.MemberRole.GROUP_OWNER))) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        } else {
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
    }

    private var isPaused: Boolean = false;

    override fun onScroll2(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    private enum class BottomSheetAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    enum class MenuId {
		CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
	}

	private enum class AttachmentType {
		EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
	}

	enum class KeyboardAction {
		OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
	}

	override fun onBackPressed2() {}

    override fun onMessageResent(message: ZangiMessage) {
        // The work is moved to the UI thread. It is dropped when the fragment has no activity.
        activity?.runOnUiThread { onMessageRead2(message) }
    }

    /**
     * Linear scan over the captions. If several views share a path, HashMap iteration order
     * decides which one is returned. Returns null when nothing matches.
     */
    override fun findThumbView(localPath: String?): ImageView? {
        var imageView: ImageView? = null;
        var currImageCaption: String? = null
        var iterator = imageCaptions.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            currImageCaption = entry.value
            if (currImageCaption == localPath) {
                imageView = entry.key
                break
            }
        }
        return imageView
    }

	override fun resetTransition() {
		menuReady = false
	}

    override fun onDestroy() {
        super.onDestroy()

        AppConstants.conversationScreenClosed = true
        cancelRefreshTimer()
        unregisterObserver()

        ConversationManager.setPendingMessage(null)
    }

    interface BooleanCallback {
        fun callback(result: Boolean)
    }

    companion object

	private var scrollOffset: Float = 0f

    private var hasPendingAction: Boolean = false
    private var inputMode: InputState? = null

    private val logTag: String

    private val showListener: DialogInterface.OnShowListener

    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
	private val handler: LooperHandler

	private val keyListener: View.OnKeyListener

	private val handler2: Handler

	private var conversation: SmsConversation? = null

    /**
     * A weak reference keeps a running task from holding the fragment alive after it closes.
     */
    private class MessageUpdateTask constructor(ref: ConversationFragment): AsyncTask<ZangiMessage, Void, ZangiMessage?>() {
		private val screenRef: WeakReference<ConversationFragment?>

		init {
			screenRef = WeakReference(ref)
		}

		override fun doInBackground(vararg message: ZangiMessage?): ZangiMessage? {
			return processMessage(*message)
		}

		override fun onPostExecute(result: ZangiMessage?) {
			onMessageProcessed(result)
		}

		protected fun processMessage(vararg messages: ZangiMessage?): ZangiMessage? {
			// Only the first argument is processed. Null is returned when the fragment is gone or
			// no longer added.
			val m = messages[0]
			val screen = screenRef?.get()
			if (screen == null || !screen.isAdded() || m == null) {
				return null
			}
			screen.conversationAdapter.getDynamicWidthMap().remove(m.getMsgId())
            screen.onMessageDeleted2(m)
			return m
		}

		/**
		 * Runs on the UI thread. updateItem is called even when processing returned null.
		 */
		protected fun onMessageProcessed(message: ZangiMessage?) {
			val screen = screenRef?.get()
			val v = screenRef?.get()

            v?.let{
                it.conversationAdapter?.updateItem(message)
            }

			screen?.let{
                it.conversationAdapter?.notifyDataSetChanged()
            }
		}
	}

}
