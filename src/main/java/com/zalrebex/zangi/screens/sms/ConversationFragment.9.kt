package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.enums.InputState
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.interfaces.ConversationListenerA
import com.zalrebex.zangi.interfaces.ConversationListenerB
import com.zalrebex.zangi.listeners.SelectionListener
import com.zalrebex.zangi.mediabrowser.ThumbProvider
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.MessageScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsScreen
import com.zalrebex.zangi.screens.gifs.GifScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbarView
import com.zalrebex.zangi.utils.DimensionUtils
import com.x2one.flow.R
import java.util.ArrayList
import java.util.Calendar

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.ItemSelectionListener
        , ConversationListenerA, ConversationListenerB, SelectionListener.SearchListener
        , ThumbProvider, ConversationBottomSheet.BottomSheetListener
        , ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarListener, ExtendedBar.BarDelegate
        , ContactsScreen.ConversationToolbarListener, GifScreen.OnDestroyListener, MessageScreenListener
        , GalleryFragment.GalleryListener, MessageActionsView.ActionListener, SearchToolbarView.SearchListener {

    private lateinit var pendingRunnable: Runnable
    private var arrowNavigator:ArrowNavigator? = null

    private var draftEnabled = false
    private var isGroupLoading = false
    private lateinit var conversationAdapter: ConversationAdapter
    private var searchWidget: SearchToolbarView? = null

    private var contactsAdapter: FilterableContactsAdapter? = null

    private lateinit var bottomSheet:ConversationBottomSheet

    private var inputMode:InputState? = null

    private var animator: ObjectAnimator? = null
    private var countDownTimer:CountDownTimer? = null

    private var lastDownTime = 0L
    private var isVideoCall:Boolean = false

    private var bottomSheetFirst:Boolean = false
    private var conversationScreen:ConversationScreen? = null
    private var conversation: SmsConversation? = null
    private var searchMenuItem2: MenuItem? = null

    private lateinit var uiHandler: Handler

    private var searchPosition = 0

    interface BooleanCallback {
        fun callback(value: Boolean)
    }

    // Requires the conversation to have group info, because the list is dereferenced with !! on
    // the executor thread. Names are resolved off the main thread, and the list is handed to the
    // main thread only after the loop finishes.
    fun loadGroupContacts() {
        val contactNameList = ArrayList<Pair<String, String>>()
        val groupChatMembers = conversation?.getGroupInfo()?.getActiveMembers()
        ZangiApplication.getMainExecutor().execute(Runnable {
            for (i in groupChatMembers!!.indices) {
                val groupChatMember = groupChatMembers[i]

                var name: String
                // A member whose jid contains the own username is labelled with me_text. Others
                // use the contact name, then the profile first name, then an empty string.
                if (!groupChatMember.getMemberJid().contains(getUsername())) {
                    val contact = contactService.getContact(groupChatMember.getMemberJid())
                    if (contact == null) {
                        val profile = profileService.getProfile(DimensionUtils.jidToNumber(groupChatMember.getMemberJid()))
                        name = if (profile != null && profile.firstName != null) {
                            profile.firstName
                        } else {
                            ""
                        }
                    } else {
                        name = contact.name
                    }
                } else {
                    name = resources.getString(R.string.me_text)
                }
                val number = DimensionUtils.jidToNumber(groupChatMember.getMemberJid())
                val pair = Pair(name, number)
                contactNameList.add(pair)
            }
            ZangiApplication.getMainHandler().post(Runnable {
                // The fragment may have been detached while the executor ran, so there would be no
                // context to build the adapter with.
                if (context == null) {
                    return@Runnable
                }
                contactsAdapter = FilterableContactsAdapter(context, contactNameList, getScreen()?.getContactFilterListView())
                contactsAdapter!!.setDelegate(this@ConversationFragment)


                getScreen()?.getContactFilterListView()?.setAdapter(contactsAdapter)
            })
        })
    }

    // setTheme only affects views inflated after this call.
    private fun applySearchTheme() {
        val ctx = activity
        ctx?.setTheme(R.style.SearchChatTheme)
    }

    private fun startSearch() {


        val searchCallback = object : SearchCallback {
            override fun onResultsLoaded(list: List<ZangiMessage>?) {
                setMessages(list, true)
                when (inputMode) {
                    InputState.CONTACTS -> {
                        // The pair holds (name, number) as built in loadGroupContacts. The number
                        // is shown when the name is empty.
                        if (searchedContact!!.first.isNotEmpty()) {

                            searchFilterText = SpannableString(searchedContact?.first)
                        } else {
                            searchFilterText = SpannableString(searchedContact?.second)
                        }
                    }
                    InputState.DATE -> {
                        val c = Calendar.getInstance()
                        c.timeInMillis = searchedDate!!
                        val year = c.get(Calendar.YEAR)
                        // Calendar.MONTH is zero-based. The text is year.month.day with no zero
                        // padding, so March shows as 3.
                        val month = c.get(Calendar.MONTH) + 1
                        val day = c.get(Calendar.DAY_OF_MONTH)
                        searchFilterText = SpannableString("$year.$month.$day")
                    }
                }
                // The filter label and the query share one edit text. The label is white and the
                // query uses the search colour, and input is then disabled so the combined text
                // cannot be edited.
                if (inputMode == InputState.CONTACTS || inputMode == InputState.DATE) {
                    searchFilterText.setSpan(ForegroundColorSpan(Color.WHITE), 0, searchFilterText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    searchWidget?.getEditText()?.setText(searchFilterText)
                    if (searchQueryText != null) {
                        searchQueryText!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color))
                                , 0, searchQueryText!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    searchWidget?.getEditText()?.append(searchQueryText)
                    searchWidget?.getEditText()?.isCursorVisible = false
                    searchWidget?.getEditText()?.enableInput(false)
                }
            }

            // pos counts from the newest result, while the label counts from the oldest: with
            // resultSize 5, pos 0 shows "5 of 5" and pos 4 shows "1 of 5".
            override fun goToMessage(l: Long, pos: Int, resultSize: Int) {
                val position = resultSize - pos
                setSearchMessageId(l)
                selectionListener?.setSelectedMessage(l)
                // Buttons are re-enabled only when stepping one away from an end, because only the
                // end positions disable them.
                if (pos == 0) {
                    bottomSheet.disableSearchDownButton(inputMode)
                } else if (pos == 1) {
                    bottomSheet.enableSaerchDownButton(inputMode)
                }
                if (pos == resultSize - 1) {
                    bottomSheet.disableSearchUpButton(inputMode)
                } else if (pos == resultSize - 2) {
                    bottomSheet.enableSearchUpButton(inputMode)
                }
                bottomSheet.showSearchResultInfoText("" + position + " of " + resultSize)
                Logger.log("CHAT_SEARCH ", "goToMessage", "" + position + " of " + resultSize)
                scrollToSearchedMessage = true
                conversationAdapter.notifyDataSetChanged()
                selectionListener?.scrollToMessage(l)
            }

            override fun onSearchKeyChanged(searchKey: String) {
                bottomSheet.showSearchResultInfoText("")
                conversationAdapter.setSearchKey(searchKey, inputMode)
            }

            // A miss resets to message mode and clears the key, so no stale highlight stays in the
            // adapter.
            override fun onNotFound() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                bottomSheet.disableSearchArrowButtons()
                inputMode = InputState.MESSAGE
                arrowNavigator?.search("", true, inputMode)
                setSearchMessageId(-1)
                conversationAdapter.setSearchKey("", inputMode)
                bottomSheet.disableSearchArrowButtons()
                conversationAdapter.notifyDataSetChanged()
                bottomSheet.showSearchResultInfoText(context!!.getString(R.string.no_results))
            }

            // With more than one hit, only the arrow leading away from the first result is
            // enabled. Date search moves down, while message and contact search move up.
            override fun onFound(pos: Int) {
                Logger.log("CHAT_SEARCH ", "onFound", pos.toString())
                bottomSheet.showSearchResultInfoText("" + pos)
                if (pos > 1) {
                    when (inputMode) {
                        InputState.DATE -> bottomSheet.enableSearchArrowDownButton()
                        InputState.MESSAGE,
                        InputState.CONTACTS -> bottomSheet.enableSearchArrowUpButton()
                    }
                }
            }
        }
        arrowNavigator = SearchHelper(context, conversation?.getConversationId(), searchCallback)
        postSearchRunnable()
        showSearchBar()

    }

    private fun focusMessageInput2() {
        closeBottomPanel(false)
        handleMessageInput(bottomSheet.getMessageInput())
    }

    // Removing before re-posting keeps at most one pending run, so rapid calls collapse into one
    // run 300 ms after the last call. pendingRunnable must be assigned before the first call, or
    // the lateinit access throws.
    private fun postSearchRunnable() {
        uiHandler.removeCallbacks(pendingRunnable)
        uiHandler.postDelayed(pendingRunnable, 300L)
    }

    private fun showSearchBar() {
        bottomSheet.setVisibility(View.VISIBLE)
        if (conversationScreen != null) {
            conversationScreen!!.isVisibleKickBottomLayout(false)
        }
        bottomSheet.bottomSearchView?.setVisibility(View.VISIBLE)
        // Raises the search view above its siblings so the bottom sheet's other children do not
        // cover it.
        bottomSheet.bottomSearchView?.bringToFront()
    }

    override fun onSearchChanged(query: String, previousLength: Int) {
        Logger.log("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + inputMode)
        // True when the query shrinks to one character (for example "ab" to "a", previousLength
        // 2). A single character typed into an empty field (previousLength 0) is not a search and
        // returns early, so searching starts at two characters.
        val queryInputDetect = query.length == 1 && previousLength >= query.length
        if (query.length == 1 && !queryInputDetect) {
            return
        }
        // Clearing the field or deleting down to one character drops any contact or date filter
        // back to plain message search, which then runs with an empty key.
        if (query.length == 0 || queryInputDetect) {
            inputMode = InputState.MESSAGE
        }
        when (inputMode) {
            InputState.MESSAGE ->
                if (arrowNavigator != null) {
                    if (bottomSheet.get_bottomSearchView() != null) {
                        ViewUtils.hideKeyboard(bottomSheet.get_bottomSearchView()!!)
                    }
                    arrowNavigator?.search(if (queryInputDetect) "" else query, true, inputMode)
                }
            InputState.CONTACTS -> {
                conversationScreen?.getContactFilterListView()?.setVisibility(View.VISIBLE)
                if (contactsAdapter != null) {
                    contactsAdapter?.getFilter()?.filter(query)
                }
            }
        }


        if (query.isNotEmpty() && !queryInputDetect) {
            searchWidget?.getClearView()?.setVisibility(View.VISIBLE)
            setSearching(true)
        } else {
            if (searchWidget?.getClearView() != null) {
                searchWidget?.getClearView()!!.setVisibility(View.GONE)
            }
            setSearchMessageId(-1)
            conversationAdapter.setSearchKey("", inputMode)
            bottomSheet?.disableSearchArrowButtons()
            conversationAdapter.notifyDataSetChanged()

            postSearchRunnable()
        }
    }

    override fun onSearchSubmit() {
        Logger.log("CHAT_SEARCH ", "onSearchButtonClik ")
        arrowNavigator?.findNext()
    }

    fun onGalleryClick(view: View?) {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE. The cast yields null rather
        // than throwing if the service is unavailable.
        val imm = activity?.getSystemService("input_method") as? InputMethodManager
        // showSoftInput only acts on the view that has focus, so focus is requested first.
        view?.requestFocus()
        imm?.showSoftInput(view, 0)
        bottomSheet.setKeyboardIsOpen(true)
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

    enum class MessageAction
    (val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);
    }

}
