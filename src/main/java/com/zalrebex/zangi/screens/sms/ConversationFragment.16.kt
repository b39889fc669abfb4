package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.OpenableColumns
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.interfaces.VoiceRecordCallback
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.ContactUtils
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.selection.SelectionListener
import com.zalrebex.zangi.items.EmoticonImageGetter
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationMenuState
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GiphyPreviewFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.ConversationUtils
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.HtmlSpanUtils
import com.x2one.flow.R
import java.io.File

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.ItemSelectionListener,
    ConversationListenerA,
    ConversationListenerB,
    SelectionListener.SelectionChangeListener,
    GalleryBrowserFragment.ThumbProvider,
    ConversationBottomSheet.BottomSheetListener,
    ConversationScreen.ConversationScreenDelegate,
    ExtendedBar.BarDelegate,
    ConversationToolBar.ConversationToolbarListener,
    ContactsTabFragment.ToolbarListener,
    GiphyPreviewFragment.OnDestroyListener,
    MessageScreenListener,
    GalleryFragment.Listener,
    VoiceRecordFragment.RecordListener,
    SearchToolbarView.SearchListener {

    private var isPaused: Boolean = false
    private val logTag = "ConversationFragment"

    private var conversation: SmsConversation? = null

    private var containerId: Int = 0

    private var isSearchMode: Boolean = false

    private var keyboardHeightMode: Int = 0

    private var hasPendingAction: Boolean = false

    private var contactId: Long? = null

    private var keyboardState: KeyboardAction? = null

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class BottomSheetAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    private var objectAnimator: ObjectAnimator? = null

    private var micState: ConversationMenuState? = null

    private var density: Float = 0f
    private var fileRequestCode: Int = 0
    private lateinit var bottomSheet: ConversationBottomSheet
    private var audioSource: VoiceRecordCallback? = null
    private var contactsFragment: ContactsTabFragment? = null

    private var extendedBar: ExtendedBar? = null

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }


    private lateinit var clickCallback: RefreshTask

    /**
     * The code values are not in declaration order (INFO is 2, FORWARD is 3). Use code, not
     * ordinal, when mapping buttons.
     */
    enum class MessageAction(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4), REPLY_BUTTON(5);
    }


    /**
     * Recomputes the smiley flag for the message text and sets hasLink, width and lWidth to -1. If
     * no info row exists, one is inserted and the message is saved so it links to it. Otherwise
     * the existing row is updated. refreshMessage runs last in both cases.
     */
    fun onMessageDeleted2(message: ZangiMessage) {
        val sb = StringBuilder()
        // c is true when appendSmiles found smileys in the text it wrote into sb.
        val c = ConversationUtils.appendSmiles(message.msg, sb)
        HtmlSpanUtils.appendHtml(sb, Html.fromHtml(sb.toString(), EmoticonImageGetter(resources, false), null))
        if (message.zangiMessageInfo == null) {
            val zmi = ZangiMessageInfo()
            if (c) {
                zmi.hasSmile = 1
            } else {
                zmi.hasSmile = 0
            }
            zmi.hasLink = -1
            zmi.width = -1f
            zmi.setlWidth(-1f)
            zmi.msgId = message.msgId
            getServices().insertMessageInfo(zmi)
            message.zangiMessageInfo = zmi
            getServices().saveMessage(message)
        } else {
            val zmi = message.zangiMessageInfo
            if (c) {
                zmi!!.hasSmile = 1
            } else {
                zmi!!.hasSmile = 0
            }
            zmi.hasLink = -1
            zmi.width = -1f
            zmi.setlWidth(-1f)
            getServices().updateMessageInfo(zmi)
        }
        getServices().refreshMessage(message)
    }


    private fun initVoiceCallback() {
        micState = ConversationMenuState()
        audioSource = object : VoiceRecordCallback {
            override fun onStateChanged(mode: ConversationMenuState.ButtonsState) {
                onRecordStateChanged(mode)
            }

            override fun onRecordStarted() {
                setRecordState(ConversationMenuState.MenuState.PROCESS)
                showBottomSheet()
            }

            override fun onVisualizerTick() {
                // Adapter updates are posted through scrollHandler instead of running on the
                // visualizer's calling thread.
                scrollHandler.post {
                    conversationAdapter.updatePlayItems()
                }
            }

            override fun onKeyboardStateChanged() {
                if (bottomSheet.keyboardIsOpen) {
                    // keyboardIsOpen is only ever cleared here, never set, before the keyboard is
                    // shown for the message input.
                    bottomSheet.keyboardIsOpen = !bottomSheet.keyboardIsOpen
                    showKeyboardFor(bottomSheet.messageInput)
                }
                resetBottomPanel()
            }

            override fun onPlayFinished() {
                if (bottomSheet.playVoiceFile != null) {
                    // The play icon is restored only while recording is in the PROCESS state.
                    if (menuState == ConversationMenuState.MenuState.PROCESS) {
                        bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                    }
                }
            }
        }
    }

    private fun updateVisualizer() {
        // The visualizer is rebuilt only when a record path exists and the file is on disk.
        if (getRecordService().getRecordPath() != null) {
            if (FileUtils.fileExists(getRecordService().getRecordPath())) {
                val duration = DateFormatter.formatDuration(getRecordService().getDurationOf(getRecordService().getRecordPath()))
                val recordedAmplitudeList = getRecordService().getAmplitudes()
                hideVisualizer()
                bottomSheet.showVisualizerBottomView(recordedAmplitudeList, duration)
                // With a pending action, the send button replaces the menu buttons.
                if (hasPendingAction) {
                    bottomSheet.sendTextContainer!!.visibility = View.VISIBLE
                    bottomSheet.menuBtnContainer.visibility = View.INVISIBLE
                }
                bottomSheet.sendImageVoice?.setImageResource(R.drawable.send)
            }
        }
    }

    /**
     * A String is treated as a typed number and a Long as a contact id. Any other type is ignored.
     */
    private fun openContactOrNumber(o: Any) {
        if (o is String) {
            onInputFocusLost(o)
        } else if (o is Long) {
            chooseContactNumber(o)
        }
    }

    private fun chooseContactNumber(l: Long?) {
        var zangiContact = getServices().getContact(l)
        if (zangiContact == null) {
            return
        }
        // Numbers are loaded from the device contacts when the stored contact has none.
        if (zangiContact.numbers == null || zangiContact.numbers.size == 0) {
            zangiContact = ContactUtils.loadContactNumbers(ZangiApplication.getContext(), zangiContact)
        }
        val numbers = Array(zangiContact.numbers.size) { _ -> "" }
        for ((i, item) in zangiContact.numbers.withIndex()) {
            numbers[i] = item.number
        }
        if (numbers.isEmpty()) {
            return
        }
        // With exactly one number, no chooser is shown. The contacts fragment is removed only if
        // openContact succeeds.
        if (numbers.size == 1) {
            if (openContact(numbers[0], zangiContact)) {
                removeContactsFragment()
            }
            return
        }

        val innerContact = zangiContact
        // ALL is used only when a conversation exists and allows all contacts. A null conversation
        // falls back to Zangi contacts.
        val showAllContacts = conversation?.allowsAllContacts() == true
        val contactsScope: AledtDialogAdapter.ContactsScope =
            if (showAllContacts) AledtDialogAdapter.ContactsScope.ALL else AledtDialogAdapter.ContactsScope.ZANGI_CONTACTS
        val aledtDialogAdapter = AledtDialogAdapter(activity, zangiContact, contactsScope)
        val builder = DialogUtils.createBuilder(activity)
        builder.setTitle(R.string.choose_number)
        builder.setAdapter(
            aledtDialogAdapter
        ) { _, which ->
            if (openContact(numbers[which], innerContact)) {
                hideBottomSheet()
                clearSelectionState()
            }
        }
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        // The width is applied after show(), once the dialog window has been laid out.
        alertDialog.window!!.setLayout(AppConstants.DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyStyle(alertDialog)
    }

    private fun onInputFocusLost(phone: String?) {
        if (phone == null || phone.isEmpty()) {
            return
        }
        Logger.d(logTag, "!!!!!Input focus lost$phone")
        if (phone.isEmpty()) {
            return
        }
        // hideBottomSheet is posted, so it runs after openContact and clearSelectionState have
        // returned.
        ZangiApplication.getMainHandler().post { hideBottomSheet() }
        openContact(phone, null)
        clearSelectionState()
    }

    private fun normalizeNumber(phone: String?): String? {
        if (phone == null || phone.isEmpty()) {
            return null
        }
        // The conversation is looked up by phone only when none is set yet.
        if (conversation == null) {
            conversation = getServices().getConversation(phone)
            if (conversation != null) {
                setConversation(conversation)
            }
        }
        // Group conversations keep the raw string. Others are normalized with the default region
        // and switch to search mode. Empty input returns null.
        if (conversation != null && conversation!!.hasGroupInfo()) {
            return phone
        } else {
            val str = PhoneNumberUtils.normalize(phone, PhoneNumberUtils.defaultRegion(), false)
            isSearchMode = true
            setScrolledToEnd(isSearchMode)
            return str
        }
    }

    private fun showContactsFragment() {
        // Each call creates a new ContactsTabFragment and replaces the previous reference and
        // container content.
        synchronized(this) {
            contactsFragment = ContactsTabFragment()
            contactsFragment?.setClickListener(clickCallback)
            contactsFragment?.setToolbarListener(this)
            contactsFragment?.setScreenMode(ContactsTabFragment.ContactsScreenMode.SINGLE_CHAT, null)
            val activity = activity
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                val transaction = fragmentManager?.beginTransaction()
                // The TAB_CONTACTS tag lets the fragment be found later by tag.
                transaction?.replace(R.id.conversation_background, contactsFragment, BaseScreenFragment.ScreenTab.TAB_CONTACTS.toString())?.commit()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code fall through to the superclass only.
        if (requestCode == fileRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    val uri = data?.data
                    val ext: String
                    val mimetype: String
                    // Before KitKat, the extension comes from the URI path and the MIME type from
                    // that extension. From KitKat on, the MIME type comes from the content
                    // resolver and the extension from the MIME type. Either one is "" when it
                    // can't be resolved.
                    if (!isKitKat) {
                        ext = MimeTypeMap.getFileExtensionFromUrl(uri!!.path)
                        val singleton = MimeTypeMap.getSingleton()
                        mimetype = singleton.getMimeTypeFromExtension(ext)
                    } else {
                        val mime = context!!.contentResolver
                        mimetype = mime.getType(uri!!) ?: ""
                        ext = if (mimetype.isNotEmpty()) {
                            val singleton = MimeTypeMap.getSingleton()
                            singleton.getExtensionFromMimeType(mimetype) ?: ""
                        } else {
                            ""
                        }
                    }
                    var fileName = ""
                    var size: Long = 0
                    // The query, since it only applies to a single document, will only return
                    // one row. There's no need to filter, sort, or select fields, since we want
                    // all fields for one document.
                    val cursor = context?.contentResolver?.query(uri!!, null, null, null, null)

                    if (cursor != null) {
                        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                        // When the cursor has no row, fileName stays "" and size stays 0. The size
                        // check then passes.
                        if (cursor.moveToFirst()) {
                            fileName = cursor.getString(nameIndex)
                            size = cursor.getLong(sizeIndex)
                        }
                        cursor.close()
                    } else {
                        val f = File(uri!!.path)
                        fileName = f.name
                        size = f.length()
                    }
                    val maxFileSizeMb = 300L
                    // The limit is 1024 * 1024 * 300 = 314,572,800 bytes, computed as Long. A file
                    // of exactly that size is rejected too, and nothing is sent.
                    val maxFileSizeb = 1024 * 1024 * maxFileSizeMb
                    if (size >= maxFileSizeb) {
                        showError(getString(R.string.file_size_is_too_big))
                        return
                    }
                    val uriPath = uri!!.toString()
                    // Documents from the Google Drive provider are sent straight from their
                    // content URI. The return skips FileUtils.getPath and the MIME-based dispatch
                    // below.
                    val isMediaDriveDocument = uriPath.startsWith("content://com.google.android.apps.docs.storage/")
                    var shareFileName = fileName
                    // This strips the extension from the display name, so "report.pdf" with ext
                    // "pdf" becomes "report". Nothing is stripped when either part is empty.
                    if (!TextUtils.isEmpty(shareFileName) && !TextUtils.isEmpty(ext)) {
                        if (shareFileName.endsWith(ext)) {
                            shareFileName = shareFileName.replace(".$ext", "")
                        }
                    }

                    if (isMediaDriveDocument) {
                        ConversationUtils.sendDocument(context, conversation, uri, shareFileName, ext, bottomSheet.mReplyMessage)
                        bottomSheet.deleteReplyView()
                        return
                    }

                    val path = FileUtils.getPath(uri)

                    // Only the MIME prefix picks the sender. An empty or unknown type goes to
                    // sendFile.
                    when {
                        mimetype.startsWith("image") -> {
                            ConversationUtils.sendImage(conversation, path, bottomSheet.mReplyMessage)
                        }
                        mimetype.startsWith("video") -> {
                            ConversationUtils.sendVideo(conversation, path, bottomSheet.mReplyMessage)
                        }
                        mimetype.startsWith("audio") -> {
                            ConversationUtils.sendAudio(conversation, path, shareFileName, ext, bottomSheet.mReplyMessage)
                        }
                        else -> {
                            ConversationUtils.sendFile(conversation, path, shareFileName, ext, bottomSheet.mReplyMessage)
                        }
                    }

                    // The reply view is cleared only after a send, so the next message is not sent
                    // as a reply.
                    bottomSheet.deleteReplyView()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logger.e("FILE SHARE", "Can not share the file")
                }

            }
        }
    }
}
