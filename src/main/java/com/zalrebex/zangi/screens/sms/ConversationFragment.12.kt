package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.SearchMode
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.listeners.ConversationListenerA
import com.zalrebex.zangi.listeners.ConversationListenerB
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.record.impl.RecordPlayer
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R
import java.io.File
import java.io.IOException

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener,
        ConversationListenerA, ConversationListenerB, SelectionListener.SearchListener,
        GalleryBrowserFragment.ThumbProvider, ConversationBottomSheet.Delegate, ConversationScreen.Delegate,
        ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate, ContactsTabFragment.ConversationToolbarListener,
        GiphyPreviewFragment.OnDestroyListener, MessageScreenListener, GalleryFragment.GalleryListener,
        VoiceRecordFragment.VoiceRecordListener, SearchToolbarView.SearchListener {
    private val logTag: String
    private val WITHOUT_MSG_ID: String
    private var conversation: Conversation? = null
    private var messageService: MessagingService? = null
    private var conversationScreen: ConversationScreen? = null
    private lateinit var bottomSheet: ConversationBottomSheet
    // -1 until the chat sound setting has been read, then 1 (on) or 0 (off)
    private var chatSoundSetting: Int
    private val keyboardHeightMode: Int
    private val containerId: Int
    private val hiddenHeightMode: Int
    private var appBarLayout: AppBarLayout? = null
    private var activePanelFragment: Fragment? = null
    private var inputMode: SearchMode? = null
    private var arrowNavigator: ArrowNavigator? = null
    private var isGroupChat: Boolean = false
    private var optionsMenu: Menu? = null
    private var searchMenuItem: MenuItem? = null
    private var animator: ObjectAnimator? = null
    private var isPaused: Boolean = false
    private val density: Float

    interface BooleanCallback {
        fun callback(isOn: Boolean)
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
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
     * Codes do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3), so match
     * actions by code and never by ordinal.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5)
    }

    internal enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    /**
     * Does nothing unless the user is a member of the conversation's group. It locks the emoji
     * button and input, then swaps the bottom panel between keyboard and emoji.
     */
    override fun onSendClicked() {
        if (isGroupMember(conversation?.e164Number)) {
            bottomSheet.emotionsButton?.isEnabled = false
            bottomSheet.messageInput?.isEnabled = false
            ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)
            if (isBottomViewVisible()) {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                bottomSheet.emotionsButton!!.setPadding(DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(6))
            } else {
                showPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                bottomSheet.emotionsButton!!.setPadding(-1, DimensionUtils.dpToPx(6), DimensionUtils.dpToPx(11), DimensionUtils.dpToPx(8))
                // Focus goes to the input only for conversations not yet marked read.
                if (conversation != null && !conversation!!.isMarkedRead) {
                    bottomSheet.messageInput?.requestFocus()
                }
            }
        }
    }

    /**
     * The gif panel opens only from the HIDE state; from any other state the whole bottom panel
     * toggles instead.
     */
    override fun onGifButtonClick() {
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.HIDE) {
            toggleGifPanel()
        } else {
            toggleBottomPanel()
        }
    }

    override fun onAudioWaveStart(v: AudioWaveView) {
        getRecordService().togglePlayback(getRecordService().filePath, WITHOUT_MSG_ID, v as View)
    }

    override fun onAudioWaveSeek(v: AudioWaveView) {
        getRecordService().seekTo(getRecordService().filePath, WITHOUT_MSG_ID, v as View, v.progress.toInt())
    }

    override fun setAudioWave(v: AudioWaveView) {
        try {
            val sfile = getRecordService().filePath
            val f = File(sfile)
            if (bottomSheet.playVoiceFile != null) {
                if (getRecordService().isPlaying) {
                    bottomSheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
                } else {
                    bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            }
            getRecordService().togglePlayback(f.absolutePath, WITHOUT_MSG_ID, v as View)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Playback is stopped only while IN_PLAY, but the record UI is reset in every state.
     */
    override fun onVoicePlayComplete() {
        if (getRecordService().playState == RecordPlayer.PlayState.IN_PLAY) {
            getRecordService().stopPlaying()
        }
        resetVoiceRecordUi()
    }

    override fun onSearchToggle(on: Boolean) {
        messageService?.updateState(on, conversation?.conversationJid)
    }

    /**
     * In DATE search mode the arrows run the other way, so up moves the navigator down.
     */
    override fun onArrowUpClick() {
        Logger.logAll("CHAT_SEARCH ", "arrowUpClick ")
        if (arrowNavigator != null) {
            if (inputMode == SearchMode.DATE) {
                arrowNavigator?.moveDown()
            } else {
                arrowNavigator?.moveUp()
            }
        }
    }

    /**
     * Mirrors onArrowUpClick: in DATE mode down moves the navigator up.
     */
    override fun onArrowDownClick() {
        Logger.logAll("CHAT_SEARCH ", "arrowDownClick ")
        if (arrowNavigator != null) {
            if (inputMode == SearchMode.DATE) {
                arrowNavigator?.moveUp()
            } else {
                arrowNavigator?.moveDown()
            }
        }
    }

    override fun restoreIncompleteText() {
        // While the gif panel is open the typed text is saved instead of restored
        if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE &&
                bottomSheet.gifState != ConversationBottomSheet.GifState.REVERTED) {
            if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW &&
                    bottomSheet.gifLastState == ConversationBottomSheet.GifState.NONE) {
                // Text is saved only on the first open of the gif panel (last state NONE), so a
                // later state change does not overwrite it.
                saveIncompleteText(conversation, if (bottomSheet.messageInput != null) bottomSheet.messageInput!!.text else "")
            }
            return
        }
        // buildTitle returns "" when the fragment is not added or the conversation has no jid, so
        // nothing is restored then.
        val incompleteText = buildTitle(conversation)

        if (context == null) return

        val ss2 = SpannableStringBuilder()
        if (HtmlSpanUtils.buildSpannable(incompleteText, ss2, context!!.resources)) {
            DimensionUtils.setText(bottomSheet.messageInput, ss2, null, TextView.BufferType.SPANNABLE)
            try {
                bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // An empty draft leaves the previous unsendedText in place rather than clearing it.
            if (incompleteText != "") {
                bottomSheet.unsendedText = incompleteText
            }
            bottomSheet.messageInput!!.setSelection(incompleteText.length)
        }

        if (activePanelFragment is ChatSmilesFragment) {
            if (bottomSheet.gifState == ConversationBottomSheet.GifState.REVERTED) {
                // The panel is checked again when the delayed task runs, because it may have been
                // replaced during the 1000 ms wait.
                ZangiApplication.getMainHandler().postDelayed({
                    if (activePanelFragment is ChatSmilesFragment) {
                        (activePanelFragment as ChatSmilesFragment).refresh()
                    }
                }, 1000)
            }
        }
    }

    private fun buildTitle(conversation: Conversation?): String {
        if (!isAdded) {
            return ""
        }

        if (conversation != null && !TextUtils.isEmpty(conversation.conversationJid)) {
            val incompleteText = conversation.incompleteText ?: ""

            Logger.log(logTag, "__setIncompleteText__  GET  jid = " + conversation.conversationJid + " setIncompleteText = " + incompleteText)

            val ss2 = SpannableStringBuilder()
            if (HtmlSpanUtils.buildSpannable(incompleteText, ss2, resources)) {
                DimensionUtils.setText(bottomSheet.messageInput, ss2, null, TextView.BufferType.SPANNABLE)
                try {
                    bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                if (incompleteText !== "") {
                    bottomSheet.unsendedText = incompleteText
                }

                bottomSheet.messageInput?.setSelection(incompleteText.length)
            }
            return incompleteText
        } else {
            return ""
        }
    }

    /**
     * Drafts are kept per conversation jid; a conversation without a jid never stores one.
     */
    private fun saveIncompleteText(conversation: Conversation?, newText: CharSequence?) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationJid)) {
            return
        }
        // A null text is stored as "". TextUtils.equals(null, "") is false, so a null draft is
        // still written once as "".
        val incompleteText = newText?.toString() ?: ""
        val old = conversation.incompleteText
        val isEquals = TextUtils.equals(old, incompleteText)
        // The service is only called when the draft actually changed, which avoids a write on
        // every restore.
        if (!isEquals) {
            conversation.incompleteText = incompleteText
            Logger.log(logTag, "__setIncompleteText__  SET  jid = " + conversation.conversationJid + " setIncompleteText = " + incompleteText)
            messageService?.updateIncompleteText(conversation, incompleteText)
        }
    }

    /**
     * Throws if conversationScreen is still null.
     */
    override fun getGifsLayout(): GifLinearLayout? {
        return conversationScreen!!.gifsLinearLayout
    }

    override fun onShowGifLayout() {
        conversationScreen?.showGifLayout()
    }

    /**
     * The first matching mode wins. Values matching none of the three play no sound, and nothing
     * plays when chat sound is off.
     */
    private fun handleSoundOption(option: Int) {
        if (!isChatSoundEnabled()) return

        if (option == keyboardHeightMode) {
            Engine.getInstance().soundService.playSentSound()
        } else if (option == containerId) {
            Engine.getInstance().soundService.playReceivedSound()
        } else if (option == hiddenHeightMode) {
            Engine.getInstance().soundService.playNotificationSound()
        }
    }

    /**
     * The setting is read once with a default of on and then cached. Later config changes are not
     * seen until chatSoundSetting is reset to -1.
     */
    fun isChatSoundEnabled(): Boolean {
        if (chatSoundSetting == -1) {
            chatSoundSetting = if (getConfigurationService().getBoolean("com.x2one.flow.CHAT_SOUND", true)) 1 else 0
        }

        return chatSoundSetting == 1
    }

    /**
     * Reverses openGifFragment: it turns forward mode back on and shows the app bar that was
     * hidden for the preview.
     */
    override fun onDestroyed() {
        setForwardMode(true)
        if (appBarLayout != null) {
            appBarLayout!!.show()
        }
    }

    private fun openGifFragment(giphyResult: GiphyResult) {
        val fr = GiphyPreviewFragment()
        fr.setListener(this)

        if (appBarLayout != null) {
            appBarLayout!!.hide()
        }

        // The reply target is stored before the preview opens so that a gif sent from the preview
        // can still use it.
        ConversationManager.setPendingMessage(bottomSheet.mReplyMessage)

        val bundle = Bundle()
        // The result goes into the arguments as well as the setter. Fragment arguments are kept if
        // the system recreates the fragment, while the setter value is not.
        bundle.putSerializable("giphyResult", giphyResult)
        fr.arguments = bundle
        fr.setGiphyResult(giphyResult)
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.main_layout, fr)
                ?.addToBackStack("")
                ?.commit()
        // Forward mode is switched off 500 ms after the commit is queued, and onDestroyed switches
        // it back on.
        Handler().postDelayed({ setForwardMode(false) }, 500)
    }
}
