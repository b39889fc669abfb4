package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.utils.video.VideoConverter
import com.zalrebex.zangi.handlers.MessageHandler
import com.zalrebex.zangi.interfaces.ChatListener
import com.zalrebex.zangi.interfaces.GalleryListener
import com.zalrebex.zangi.interfaces.ItemClickListener
import com.zalrebex.zangi.interfaces.MediaListener
import com.zalrebex.zangi.mediabrowser.MediaBrowser
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenCallback
import com.zalrebex.zangi.screens.ScreenHelper
import com.zalrebex.zangi.screens.contacts.ActionBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactListFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R
import java.util.ArrayList

/**
 * Chat screen fragment that drives the message input, the attachment menu and the panel area below
 * it, which shows one attachment fragment at a time.
 */
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener, ChatListener,
        MediaListener, MessageHandler.Callback, MediaBrowser.ThumbProvider, ConversationBottomSheet.ConversationBottomSheetListener,
        ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ConversationToolbarListener, ExtendedBar.BarDelegate,
        ContactListFragment.OnDestroyListener, GifsFragment.Listener, ScreenCallback, GalleryFragment.GalleryActionListener,
        VoiceRecordFragment.VoiceListener, SearchBar.SearchListener {
    private var messageHandler: MessageHandler? = null
    private var rootLayout: RelativeLayout? = null
    private var panelAnimator: ObjectAnimator? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingAction = false
    private var keyboardState: KeyboardAction? = null
    private var contactsPresenter: GalleryListener? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var attachmentType: AttachmentType? = null
    private var isCameraActionRunning = false
    private var isInitialized = false
    private var isRestored = false
    private var conversationScreen: ConversationScreen? = null
    private var conversation: SmsConversation? = null
    private var activePanelFragment: Fragment? = null
    private val logTag: String
    private val SENDID: Int
    private val HIDE: Int
    private val SEND: Int
    private val fileRequestCode: Int
    private var gifPanelOpen = false
    private var inputState: InputState? = null
    private var screenMode: ScreenHelper.Mode? = null
    private val onKeyListener: View.OnKeyListener

    interface ResultCallback {
        fun callback(result: Boolean)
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

    /**
     * Tells animatePanel what to do with the panel view once showPanel has chosen the next
     * attachment type.
     */
    private enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Each action is identified by its id, not by its ordinal, so the ids need not follow
     * declaration order.
     */
    enum class MessageAction(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    // Opens or closes the attachment menu of the bottom sheet
    private fun onGalleryClick() {
        // hasPendingAction is flipped in both branches, so it tracks whether the attachment menu
        // is currently open.
        if (hasPendingAction) {
            bottomSheet.sendTextContainer?.visibility = View.VISIBLE
            if (isBottomViewVisible()) {
                when (keyboardState) {
                    KeyboardAction.OPEN_EMOTIONS -> {
                        showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                        if (!conversation!!.isMarkedRead) {
                            bottomSheet.messageInput?.requestFocus()
                        }
                    }
                    KeyboardAction.OPEN_KEYBOARD -> {
                        gifPanelOpen = false
                        addKeyboardListener()
                        showPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                        showKeyboard(bottomSheet.messageInput)
                    }
                    KeyboardAction.CLOSE -> showPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
                }
            } else if (isChatSoundEnabled()) {
                Engine.getInstance().getSoundService().playSound(R.raw.close_panel)
                Engine.getInstance().getSoundService().release()
            }
            hasPendingAction = !hasPendingAction
            bottomSheet.startLeftAnimation()
        } else if (isGroupMember(conversation!!.e164Number)) {
            bottomSheet.sendTextContainer?.visibility = View.INVISIBLE
            if (!isBottomViewVisible()) {
                // keyboardState records what was on screen before the menu opened, so the next
                // click can put it back.
                keyboardState = if (bottomSheet.keyboardIsOpen) {
                    KeyboardAction.OPEN_KEYBOARD
                } else {
                    KeyboardAction.OPEN_KEYBOARD
                }
            } else {
                keyboardState = KeyboardAction.OPEN_EMOTIONS
            }
            setKeyboardMode(false)
            hasPendingAction = !hasPendingAction
            if (bottomSheet.isEditMode) {
                conversationAdapter.notifyDataSetChanged()
            }
            if (canHandleBackPress()) {
                // With SOFT_INPUT_ADJUST_NOTHING the window is not resized by the keyboard while
                // the gallery panel takes the bottom area.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                bottomSheet.menuBtnContainer
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
            }

            bottomSheet.startRightAnimation()
        }
    }

    // Switches the bottom panel to the given type, creating its fragment on first use
    private fun showPanel(view: View?, type: AttachmentType) {
        // childFragmentManager can throw while the fragment is detached, so this returns early and
        // the call is also wrapped in a catch.
        if (!isAdded) {
            return
        }
        var fragmentManager: FragmentManager? = null
        try {
            fragmentManager = childFragmentManager
        } catch (e: Exception) {
            Logger.error(logTag, e.message)
        }

        if (fragmentManager == null) {
            return
        }

        // The keyboard listener stays registered only while KEYBOARD is the selected type.
        if (type != AttachmentType.KEYBOARD) {
            removeKeyboardListener()
        }

        val ft = fragmentManager.beginTransaction()
        // Panel fragments are tagged with the enum name, so an existing one is found and reused
        // instead of being created again.
        var fr = fragmentManager.findFragmentByTag(type.name)

        if (fr != null && fr is GalleryFragment) {
            fr.refresh()
        }

        val needsInflation = fr == null
        var lastAction = BottomSheetAction.NONE
        // A reused fragment skips creation and only updates the menu index to match the current
        // keyboard and panel state.
        if (!needsInflation) {
            if (!isBottomViewVisible() && !bottomSheet.keyboardIsOpen) {
                setBottomMenuIndex(SENDID)
            } else if (attachmentType == AttachmentType.GALLERY && isBottomViewVisible() && (type == AttachmentType.HIDE_ALL || type == AttachmentType.GALLERY)) {
                setBottomMenuIndex(SEND)
            } else {
                setBottomMenuIndex(HIDE)
            }
        } else {
            when (type) {
                AttachmentType.EMOTIONS -> {
                    setBottomMenuIndex(if (bottomSheet.keyboardIsOpen) HIDE else SENDID)
                    fr = Fragment.instantiate(activity, ChatSmilesFragment::class.java.name)
                    (fr as ChatSmilesFragment).listener = object : ChatSmilesFragment.Listener {
                        override fun onSmileySelected(code: String?) {
                            if (code == null) {
                                return
                            }
                            // A pending reply goes to ConversationManager before the smiley
                            // message is sent.
                            if (bottomSheet.mReplyMessage != null) {
                                ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                            }
                            sendMessage(3, null, "", 0, "", code, 0.0, 0.0)
                        }

                        override fun onBackspaceClick() {
                            // Backspace is sent as a single ACTION_DOWN KEYCODE_DEL event, so the
                            // input deletes text as if that key were pressed.
                            val keyEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
                            bottomSheet.messageInput!!.dispatchKeyEvent(keyEvent)
                        }

                        override fun onSmileyInserted(smiley: SpannableStringBuilder) {
                            val input = bottomSheet.messageInput
                            DimensionUtils.insertText(input, smiley, null)

                            if (input != null) {
                                // Focus is requested in a posted runnable, which runs after the
                                // inserted text has been handled.
                                input.post { input.requestFocus() }
                            }
                        }

                        override fun onGifSelected(giphyResult: GiphyResult) {
                            sendGif(giphyResult)
                        }

                        override fun onGifPanelStateChanged(smileId: Int) {
                            // Any id other than 2 closes an open gif panel and puts focus back on
                            // the input.
                            if (smileId != 2 && bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                                bottomSheet.revertToHideState()
                                bottomSheet.removeGifPanel()
                                bottomSheet.messageInput!!.requestFocus()
                            }
                        }
                    }
                    // The emoji panel takes the keyboard's place, so the keyboard is marked
                    // closed.
                    bottomSheet.keyboardIsOpen = false
                }
                AttachmentType.GALLERY -> {
                    setBottomMenuIndex(if (bottomSheet.keyboardIsOpen || isBottomViewVisible()) HIDE else SENDID)
                    fr = Fragment.instantiate(activity, GalleryFragment::class.java.name)
                    val galleryFragment = fr as GalleryFragment?
                    contactsPresenter = galleryFragment
                    galleryFragment!!.setListener(this)
                }
                AttachmentType.CAMERA -> {
                    // Before leaving the chat for the camera, the reply is handed to
                    // ConversationManager and the reply view is removed.
                    if (bottomSheet.mReplyMessage != null) {
                        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                    }
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    val actionBottomSheet = ActionBottomSheet()
                    actionBottomSheet.setTitleEnabled(false)
                    val logos = ArrayList<BottomSheetAdapter.Item>()
                    logos.add(BottomSheetAdapter.Item(R.drawable.ic_action_photo, R.string.take_photo_title))
                    logos.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, R.string.take_video_title))
                    actionBottomSheet.setAdapter(BottomSheetAdapter(activity, logos))
                    actionBottomSheet.setClickListener(object : ItemClickListener {
                        override fun onClick(position: Int) {
                            isCameraActionRunning = checkCameraAction()
                            when (position) {
                                // The call-button state is checked again on click because it can
                                // change while the sheet is open.
                                0 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    closeBottomSheet()
                                    takePhoto()
                                }
                                1 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    // Video recording is refused with a toast while VideoConverter
                                    // is still busy.
                                    if (!VideoConverter.getInstance().isInProgress()) {
                                        closeBottomSheet()
                                        recordVideo()
                                    } else {
                                        showToast(R.string.is_on_another_process)
                                    }
                                }
                            }
                        }
                    })
                    if (!CallingFragmentActivity.chatScreenButtonsState) {
                        actionBottomSheet.show(childFragmentManager, type.name)
                    } else {
                        BaseScreenFragment.showMessage(context, R.string.camera_is_not_available_video_call)
                    }
                }
                AttachmentType.LOCATION -> {
                    if (bottomSheet.mReplyMessage != null) {
                        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                    }
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    // The location picker opens 100 ms later through a Handler instead of
                    // immediately.
                    Handler().postDelayed({ openLocationPicker() }, 100L)
                }
                AttachmentType.CONTACT -> {
                    closeBottomSheet()
                    openContactPicker()
                }
                AttachmentType.FILE_TRANSFER -> {
                    closeBottomSheet()
                    setBottomMenuIndex(HIDE)
                    // ACTION_OPEN_DOCUMENT needs KitKat or later; older systems use
                    // ACTION_GET_CONTENT.
                    val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent(Intent.ACTION_OPEN_DOCUMENT)
                    } else {
                        Intent(Intent.ACTION_GET_CONTENT)
                    }

                    // Any MIME type is accepted, only openable content is offered, and remote
                    // documents are allowed. The result comes back under fileRequestCode.
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
                    startActivityForResult(intent, fileRequestCode)
                }
                AttachmentType.VOICE_RECORD -> {
                    fr = Fragment.instantiate(activity, VoiceRecordFragment::class.java.name)
                    (fr as VoiceRecordFragment).setListener(this)
                }
                AttachmentType.KEYBOARD -> {
                    gifPanelOpen = false
                    addKeyboardListener()
                    // When the panel is visible, the keyboard replaces it, and the emotions button
                    // stays disabled until something enables it again.
                    if (isBottomViewVisible()) {
                        bottomSheet.messageInput!!.setOnTouchListener(null)
                        bottomSheet.emotionsButton!!.isEnabled = false

                        showKeyboard(bottomSheet.messageInput)
                        setBottomMenuIndex(HIDE)
                    } else if (!bottomSheet.keyboardIsOpen) {
                        setBottomMenuIndex(SENDID)
                    }
                    if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW) {
                        toggleGifPanel()
                    }
                }
                AttachmentType.HIDE_ALL -> {
                    if (bottomSheet.keyboardIsOpen) {
                        hideKeyboard(bottomSheet.messageInput)
                    }
                    if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                        bottomSheet.rotateOpenMenuContainerBtn(ConversationBottomSheet.MenuState.CLOSE, false)
                    }
                    setBottomMenuIndex(SEND)
                }
            }
        }

        // attachmentType still holds the previous type here; it is only updated once the
        // transaction is committed.
        val sameType = attachmentType != null && attachmentType == type
        val isShown = view != null && view.visibility == View.VISIBLE
        val isCreated = fr != null

        // Summary of the cases: a new type with the panel hidden shows it; the same type with the
        // panel hidden shows it again; a new type with the panel shown swaps content without
        // animation (KEYBOARD opens the keyboard); the same type with the panel shown toggles it
        // off.
        if (!sameType && !isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = BottomSheetAction.SHOW
        } else if (sameType && !isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = BottomSheetAction.SHOW
        } else if (!sameType && isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, true)
            lastAction = if (type == AttachmentType.KEYBOARD) BottomSheetAction.OPEN_KEYBOARD else BottomSheetAction.DO_NOTHING
        } else if (sameType && isShown) {
            updateAttachmentButtons(attachmentType, false)
            updateAttachmentButtons(type, false)
            lastAction = BottomSheetAction.HIDE
        }

        // The previous panel is hidden first, so the holder never shows two panels at once.
        if (activePanelFragment != null) {
            ft.hide(activePanelFragment!!)
        }

        // Types that start an activity or a dialog leave fr null, so nothing is added to the
        // holder for them.
        if (isCreated) {
            if (needsInflation) {
                ft.add(R.id.bottom_view_fragment_holder, fr!!, type.name)
            }
            ft.show(fr!!)
            activePanelFragment = fr
            animatePanel(view, lastAction)
        } else if (isShown) {
            animatePanel(view, if (lastAction == BottomSheetAction.OPEN_KEYBOARD) lastAction else BottomSheetAction.HIDE)
        }
        // commitAllowingStateLoss lets this run even after state has been saved, at the cost of
        // the change not being restored.
        ft.commitAllowingStateLoss()
        this.attachmentType = type
    }

}
