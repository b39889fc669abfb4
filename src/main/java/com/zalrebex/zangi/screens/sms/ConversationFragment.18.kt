package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.Html
import android.view.View
import android.widget.AbsListView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.ZangiStringUtils
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.items.EmoticonImageGetter
import com.zalrebex.zangi.launcher.ActivityLauncher
import com.zalrebex.zangi.list.SelectionListener
import com.zalrebex.zangi.listeners.ConversationEventListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.record.impl.RecordServiceImpl
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.ConversationUtils
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.utils.HtmlSpanUtils

/**
 * Screen for a single conversation. It implements the listener interfaces for the toolbar, bottom
 * sheet, gallery, voice record, search, selection and message events, so those components call
 * back into this fragment.
 */
class ConversationFragment : BaseScreenFragment(), ContactsTabFragment.ConversationToolbarListener, GalleryFragment.GalleryListener, MessageScreenListener, GalleryBrowserFragment.ThumbProvider, FilterableContactsAdapter.ItemSelectionListener, VoiceRecordFragment.VoiceRecordListener, ConversationScreen.ConversationScreenDelegate, SearchToolbarView.SearchListener, ConversationToolBar.ToolBarDelegate, SelectionListener.ItemListener, MessageEventListener, ExtendedBar.BarDelegate, ConversationBottomSheet.BottomSheetDelegate, GiphyPreviewFragment.OnDestroyListener, ConversationEventListener {
    private lateinit var conversationAdapter: ConversationAdapter

    private var searchWidget: SearchToolbarView? = null

    private var conversation: Conversation? = null

    private var conversationList: SelectionListener? = null

    private lateinit var bottomSheet: ConversationBottomSheet

    private var conversationScreen: ConversationScreen? = null

    private var isPaused: Boolean = false

    private var inputMode: InputState? = null

    private val density: Float

    private var countDownTimer: CountDownTimer? = null
    private var isRtl: Boolean = false

    private var animationView: LottieAnimationView? = null

    private val touchListener: View.OnTouchListener
    private val cancelListener: DialogInterface.OnCancelListener
    private val logTag: String = ConversationFragment::class.java.canonicalName

    /**
     * With initReply true, the reply preview text is rebuilt first. The reply view is then shown,
     * and the input focused, in both cases, so false only re-shows the preview already set.
     */
    fun showReplyView(initReply: Boolean, dataObject: ZangiMessage) {
        if (initReply) {
            // Only an explicit hasSmile of 0 skips emoticon handling. A missing zangiMessageInfo
            // is treated as possibly containing smileys.
            if (dataObject.zangiMessageInfo == null || dataObject.zangiMessageInfo.hasSmile != 0) {
                // Spans the adapter has already rendered for this msgId are reused instead of
                // parsing the text again.
                if (conversationAdapter.smiliesMap.containsKey(dataObject.msgId)) {
                    if (bottomSheet != null) {
                        bottomSheet.initReplyView(context!!, dataObject, conversationAdapter.smiliesMap!![dataObject.msgId]!!)
                    }
                } else {
                    val message = dataObject.msg
                    val smileBuilder = StringBuilder()
                    // When buildSmileHtml returns false, the raw message text is used as the
                    // preview.
                    if (ConversationUtils.buildSmileHtml(message, smileBuilder)) {
                        val html = smileBuilder.toString()
                        val s = Html.fromHtml(html, EmoticonImageGetter(context!!.resources, false), null)
                        HtmlSpanUtils.applySpans(smileBuilder, s)
                        if (bottomSheet != null) {
                            bottomSheet.initReplyView(context!!, dataObject, s ?: ZangiStringUtils.emptyValue())
                        }
                    } else {
                        if (bottomSheet != null) {
                            bottomSheet.initReplyView(context!!, dataObject, message)
                        }
                    }
                }
            } else {
                if (bottomSheet != null) {
                    bottomSheet.initReplyView(context!!, dataObject, dataObject.msg)
                }
            }
        }

        if (bottomSheet != null) {
            bottomSheet.setReplyViewShow(true)
            bottomSheet.setKeyboardIsOpen(true)
            hideKeyboard(bottomSheet.messageInput)
            bottomSheet.messageInput?.requestFocus()
        }
    }

    /**
     * A blocked number never starts a call back. The user is offered the unblock dialog instead.
     */
    fun callBackNumber(zangiNumber: String) {
        if (Engine.getInstance().blockService.findBlockNumber(zangiNumber) == null) {
            showCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen, conversationScreen?.callBackProgressBar)

            // The progress is shown before the attempt. When showCallBackProgressFor returns
            // false, it is taken down again at once.
            if (!showCallBackProgressFor(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)) {
                hideCallBackProgress()
            }
        } else {
            ActivityLauncher.showUnblockDialog(activity, zangiNumber, null)
        }
    }

    /**
     * Hides the progress layout, re-enables the home tabs and re-enables the conversation screen
     * view.
     */
    protected fun hideCallBackProgress() {
        conversationScreen?.callBackProgressLayout?.visibility = View.GONE
        HomeActivity.tabLayout.isEnabled = true
        setScreenView(conversationScreen, true)
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class AttachmentType {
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

    private enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Ids do not follow declaration order: INFO_BUTTON is 2 and FORWARD_BUTTON is 3. Match on id,
     * not on ordinal.
     */
    enum class ActionButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    interface BooleanCallback {
        fun callback(value: Boolean)
    }

    /**
     * Work is posted to the UI thread. The activity is checked again inside the runnable because
     * the fragment may detach before it runs.
     */
    override fun onMessageFailed(message: ZangiMessage) {
        val act = activity
        if (act != null) {
            act.runOnUiThread(Runnable {
                if (activity != null) {
                    // The pending reply is cleared in both the bottom sheet and ActivityTracker,
                    // so neither keeps the reply of the failed message.
                    if (bottomSheet.mReplyView != null) {
                        bottomSheet.deleteReplyView()
                        bottomSheet.setMReplyMessage(null)
                        ConversationManager.ActivityTracker.setReplyMessage(null)
                    }
                    conversationAdapter.addItem(message)
                }
            })
        }
    }

    private fun attachScrollListener() {
        // No listener is attached when the list or its list view is null.
        if (conversationList != null && conversationList?.listView != null) {
            conversationList!!.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    conversationAdapter.setScrollStete(scrollState)
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // The scroll-down button is shown only while the list is away from its end and nothing is being recorded
                    if (firstVisibleItem + visibleItemCount > totalItemCount - bottomThreshold) {
                        getConversationScreen()?.scrollButton?.visibility = View.GONE
                        isScrolledUp = false
                    } else if (firstVisibleItem + visibleItemCount <= totalItemCount - bottomThreshold) {
                        isScrolledUp = true
                        // isScrolledUp is still set while recording. Only the button stays hidden.
                        if (getRecordService().state != RecordServiceImpl.RecordState.RECORDING) {
                            getConversationScreen()?.scrollButton?.visibility = View.VISIBLE
                        }
                    }
                    // The footer shows the date of the first visible message
                    if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && conversationAdapter.count > firstVisibleItem) {
                        val favoriteItem = conversationAdapter.getItem(firstVisibleItem)
                        val footerDate = DateFormatter.format(favoriteItem.time!!)
                        if (lastFooterDate != footerDate) {
                            if (getConversationScreen()?.dateFooterView != null) {
                                getConversationScreen()?.dateFooterView?.text = footerDate
                                // The first date after a reset is stored but left hidden. The
                                // footer becomes visible only when a later scroll reaches a
                                // different date.
                                if (lastFooterDate.length != 0) {
                                    getConversationScreen()?.dateFooterView!!.visibility = View.VISIBLE
                                } else {
                                    getConversationScreen()?.dateFooterView!!.visibility = View.GONE
                                }
                                lastFooterDate = footerDate
                            }
                        }
                    } else if (firstVisibleItem == 0) {
                        if (getConversationScreen()?.dateFooterView != null) {
                            getConversationScreen()?.dateFooterView!!.visibility = View.INVISIBLE
                            getConversationScreen()?.dateFooterView!!.text = ""
                            lastFooterDate = ""
                        }
                    }
                }
            })
        }

    }

    /**
     * Plays the GIFs when isForward is true and stops them when false. Only rows that currently
     * have a view are touched. A null list view makes the !! throw, and the catch then skips the
     * whole pass.
     */
    fun setForwardMode(isForward: Boolean) {
        try {
            val first = conversationList?.listView?.firstVisiblePosition!!
            for (i in conversationAdapter.count - 1 downTo 0) {
                if (conversationAdapter.getItem(i).isGif()) {
                    // Child views are indexed from the first visible position. getChildAt gives
                    // null for rows that are off screen.
                    val view = conversationList!!.listView.getChildAt(i - first)
                    if (view != null) {
                        if (conversationAdapter.getItem(i).isIncoming()) {
                            if (isForward) {
                                (view.tag as ConversationAdapter.ImageIncomingViewHolder).playGif()
                            } else {
                                (view.tag as ConversationAdapter.ImageIncomingViewHolder).stopGif()
                            }
                        } else {
                            if (isForward) {
                                (view.tag as ConversationAdapter.ImageOutgoingViewHolder).playGif()
                            } else {
                                (view.tag as ConversationAdapter.ImageOutgoingViewHolder).stopGif()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * A null message changes nothing and is only logged.
     */
    fun onMessageRead2(message: ZangiMessage?) {
        if (message != null) {
            conversationAdapter.updateItem(message)
        } else {
            Logger.d(logTag, "!!!!!Update Message is null")
        }
    }

    private fun replaceMessage(id: String, message: ZangiMessage) {
        clearDynamicWidthCache()
        conversationAdapter.replaceMessage(id, message)
        Logger.d(logTag, "!!!!!Replace Message ")
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageInput() {
        // The touch listener is always set. The focus listener below is set only when the
        // conversation or its conversationJid is null.
        bottomSheet.messageInput?.setOnTouchListener(touchListener)

        if (conversation != null && conversation?.conversationJid != null) {
            return
        }

        // This is a one-shot listener: it removes itself the first time the input gains focus
        // while the bottom panel is visible.
        bottomSheet.messageInput!!.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus && isBottomViewVisible()) {
                hideBottomPanel()
                bottomSheet.messageInput!!.setOnFocusChangeListener(null)
            }
        })
    }
}
