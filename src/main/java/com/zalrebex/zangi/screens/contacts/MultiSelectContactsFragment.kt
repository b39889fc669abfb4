/*
 * Shows a contact list where the user checks several entries and then applies one action to all of
 * them. The action depends on a ContactsMode read from the hosting activity's intent: block
 * numbers, add favorites, add members to the current conversation, send invitations, or open
 * SendSmsActivity for a gift invite. onCreateView reads the intent extras, connects the vertical
 * contact list and a horizontal strip of picked items, loads contacts for the mode, and installs
 * the click listeners. Each pick is kept in step across selectedItems, selectedContacts, the
 * item's isChecked flag and selectedCount. allItems keeps every loaded item, while displayedItems
 * holds what the current search shows.
 */
package com.zalrebex.zangi.screens.contacts

import android.annotation.SuppressLint
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ContactListAdapter
import com.zalrebex.zangi.adapter.SelectedContactsAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.enums.ContactFilterType
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.services.impl.ZangiContactService
import com.zalrebex.zangi.enums.ContactsMode
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactsSearchFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.SendSmsActivity
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.SmsSender
import com.x2one.flow.R

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Implements SelectedContactsAdapter.Listener, so removals made in the horizontal strip come back
 * through onItemRemoved. The SmsSender.SmsSendListener callback has an empty body.
 */
class MultiSelectContactsFragment : BaseScreenFragment(), SelectedContactsAdapter.Listener, SmsSender.SmsSendListener {
    /**
     * Assigned in onCreateView. Any access before that throws
     * UninitializedPropertyAccessException. It shows the picked items and is hidden whenever no
     * item is picked.
     */
    lateinit var horizontalRecyclerView: RecyclerView
    /**
     * The strip's horizontal manager. The list click handler uses it to scroll the strip to the
     * newest pick.
     */
    var layoutManager: LinearLayoutManager? = null
        private set

    private var selectedContactsAdapter: SelectedContactsAdapter? = null
    private var contactListAdapter: ContactListAdapter? = null

    /**
     * Contacts of the picked items. It is reset to an empty list in each onCreateView. The
     * background loader reads it to pre-check items whose contact is already picked.
     */
    var selectedContacts: MutableList<ZangiContact>? = null
        private set

    /**
     * Items the list currently shows. It stays null until a load builds it, and filterContacts
     * replaces its content with a subset of allItems.
     */
    private var displayedItems: MutableList<MultiSelectListItem>? = null
    /**
     * The same list instance is passed to SelectedContactsAdapter and to every setItems call.
     * Items are kept in the order they were picked.
     */
    private var selectedItems: MutableList<MultiSelectListItem>? = null
    private var recyclerView: RecyclerView? = null
    private var progressLayout: FrameLayout? = null
    /**
     * The contact-loading task. It is cancelled before each new load and in onDestroy.
     */
    private var loadTask: AsyncTask<*, *, *>? = null
    private var zangiNumbers = mutableListOf<ZangiNumber>()

    /**
     * Count of checked items. Every toggle path uses it to enable or disable the floating button,
     * and loadContactsForFilter also adds items that were pre-checked as existing favorites.
     */
    private var selectedCount: Int = 0
    private var multiSelectEnabled: Boolean = false
    /**
     * Set in onDestroy so that a load finishing afterwards leaves the fields and views untouched.
     */
    private var destroyed: Boolean = false
    /**
     * Every item loaded for this screen. It is only ever appended to, so filterContacts and the
     * action task can reach items that the current search hides.
     */
    private var allItems: MutableList<MultiSelectListItem> = mutableListOf()
    /**
     * The gift-invite action needs at least this many valid numbers. The value comes from the
     * intent in onCreateView.
     */
    private var minInvitationCount: Int = -1
    private var invitationGiftCode: String? = null
    private var invitationGiftMessageId: String? = null

    var floatingActionButton: FloatingActionButton? = null
        private set
    /**
     * Used when the intent carries no mode.
     */
    private var contactsMode: ContactsMode = ContactsMode.BLOCK_CONTACTS
    private var toolbar: Toolbar? = null
    /**
     * The action task started by the floating button. A new click cancels a previous task that has
     * not been cancelled yet.
     */
    var currentTask: AsyncTask<*, *, *>? = null

    /**
     * Maps a contact's extId to the number chosen in showContactNumberDialog, for contacts with
     * more than one number. The INVITE_FRIENDS action reads it when building the invitation
     * string.
     */
    val numbersByExtId: MutableMap<Long, String> = HashMap()

    /**
     * Runs at construction, before any view exists. TAG is a companion value and is therefore
     * ready by this point.
     */
    init {
        setScreenTag(TAG)
        setScreenType(BaseScreenFragment.ScreenType.MULTISELECT_LIST)
    }

    /**
     * Read once when the fragment is constructed and reused by the block action to format numbers.
     */
    private val zipCode = ZangiEngineUtils.getZipCode()
    /**
     * Inflates the search menu and strips the side margins and padding from the search field.
     * Typed text is routed by mode: with multi-select on, the adapter's own Filter handles it;
     * otherwise filterContacts does. Both callbacks return false so the SearchView keeps its
     * default handling.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.multyselect_list_menu, menu)
        // Needs an attached activity and a menu holding R.id.search with a SearchView action view.
        // The unchecked cast here and the !! on the next line throw otherwise.
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchView = (menu?.findItem(R.id.search)?.actionView as? SearchView)!!
        searchView.maxWidth = Integer.MAX_VALUE
        val searchAutoComplete = searchView.findViewById<SearchView.SearchAutoComplete?>(R.id.search_src_text)
        val frameLayout = searchView.findViewById<LinearLayout?>(R.id.search_edit_frame)
        // The edit frame's params get zero left and right margins while keeping top and bottom,
        // and are then reused as the text field's params.
        val layoutParams = frameLayout?.layoutParams as LinearLayout.LayoutParams?
        layoutParams?.setMargins(0, layoutParams.topMargin, 0, layoutParams.bottomMargin)
        searchAutoComplete?.layoutParams = layoutParams
        searchAutoComplete?.setPadding(0, searchAutoComplete.paddingTop, 0, searchAutoComplete.paddingBottom)
        searchAutoComplete?.setTextColor(resources.getColor(R.color.color_white))
        searchAutoComplete?.setHintTextColor(resources.getColor(R.color.search_view_text_color))
        searchAutoComplete?.setHint(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(searchKey: String): Boolean {
                // multiSelectEnabled becomes true only in CONVERSTAION_CONTACTS mode, inside
                // onCreateView. In every other mode, each branch of the when below calls
                // filterContacts.
                if (multiSelectEnabled) {
                    contactListAdapter?.getFilter()?.filter(searchKey)
                } else {
                    when (contactsMode) {
                        ContactsMode.BLOCK_CONTACTS -> filterContacts(searchKey)
                        ContactsMode.ADD_TO_FAVORITES_All -> filterContacts(searchKey)
                        ContactsMode.CONVERSTAION_CONTACTS -> filterContacts(searchKey)
                        ContactsMode.ADD_TO_FAVORITES_ZANGI -> filterContacts(searchKey)
                        ContactsMode.INVITE_FRIENDS -> filterContacts(searchKey)
                        ContactsMode.INVITE_FRIENDS_FOR_GET_GIFT -> filterContacts(searchKey)
                    }
                }

                return false
            }
        })
        // Links the SearchView to the searchable configuration of the hosting activity's
        // component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        setHasOptionsMenu(true)
        val mView = inflater.inflate(R.layout.multi_select_list_fragment, group, false)
        selectedContacts = mutableListOf()
        toolbar = activity?.findViewById(R.id.toolbar) as Toolbar?
        recyclerView = mView.findViewById<RecyclerView>(R.id.recycler_view_send_contact)
        horizontalRecyclerView = mView.findViewById<RecyclerView>(R.id.recycler_view_send_contact_horizontal)!!
        floatingActionButton = mView.findViewById<FloatingActionButton>(R.id.multi_select_functional_button)
        progressLayout = mView.findViewById<FrameLayout>(R.id.progress_layout)
        // getIntExtra gives -1 when the extra is missing, and the elvis gives 0 when there is no
        // activity.
        minInvitationCount = activity?.intent?.getIntExtra(AppConstants.minInvitationCountKey, -1) ?: 0
        invitationGiftCode =  activity?.intent?.getStringExtra(AppConstants.invitationGiftCodeKey)
        invitationGiftMessageId =  activity?.intent?.getStringExtra(AppConstants.invitationGiftMessageIdKey)
        contactListAdapter = ContactListAdapter(activity as Context)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.adapter = (contactListAdapter as RecyclerView.Adapter<*>)
        // The mode is read under loadOnlyNotZangiContactsKey. A missing extra, or a missing
        // activity, falls back to BLOCK_CONTACTS.
        contactsMode = activity?.intent?.getSerializableExtra(AppConstants.loadOnlyNotZangiContactsKey) as ContactsMode? ?: ContactsMode.BLOCK_CONTACTS
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        selectedItems = mutableListOf()
        horizontalRecyclerView.layoutManager = layoutManager
        // 6dp of side padding together with clipToPadding false lets strip items scroll into the
        // padded edges.
        horizontalRecyclerView.setPadding(ViewUtils.dpToPx(6), 0, ViewUtils.dpToPx(6), 0)
        horizontalRecyclerView.clipToPadding = false
        horizontalRecyclerView.itemAnimator = DefaultItemAnimator()
        // Without a context no strip adapter is created. Every later setItems call on it is a safe
        // call and does nothing.
        if (context != null) {
            selectedContactsAdapter = SelectedContactsAdapter(context!!, selectedItems!!)
            // The adapter receives only a weak reference to this fragment as its listener.
            selectedContactsAdapter?.setListener(WeakReference<SelectedContactsAdapter.Listener>(this))
        }
        horizontalRecyclerView.adapter = selectedContactsAdapter
        // The favorites modes load synchronously through loadContactsForFilter. The other modes go
        // through loadContactsForMode, which uses a background task except in
        // CONVERSTAION_CONTACTS.
        when (contactsMode) {
            ContactsMode.BLOCK_CONTACTS -> loadContactsForMode(contactsMode, ContactFilterType.ALL, null)
            ContactsMode.ADD_TO_FAVORITES_All -> loadContactsForFilter(ContactFilterType.ALL)
            ContactsMode.ADD_TO_FAVORITES_ZANGI -> loadContactsForFilter(ContactFilterType.ZANGI)
            // In this mode the button is disabled and hidden, and multi-select is switched on. As
            // a result, a list tap opens the search screen instead of toggling a pick.
            ContactsMode.CONVERSTAION_CONTACTS -> {
                floatingActionButton?.isEnabled = false
                floatingActionButton?.isClickable = false
                multiSelectEnabled = true
                contactListAdapter?.setMultiSelect(multiSelectEnabled)
                contactListAdapter?.getFilter()?.filter("")
                floatingActionButton?.visibility = View.GONE
                loadContactsForMode(contactsMode, ContactFilterType.ALL, null)
            }
            ContactsMode.INVITE_FRIENDS -> loadContactsForMode(contactsMode, ContactFilterType.NON_ZANGI, null)
            ContactsMode.INVITE_FRIENDS_FOR_GET_GIFT -> loadContactsForMode(contactsMode, ContactFilterType.ZANGI, null)
        }
        // cancel(false) only flags the older task. Its doInBackground keeps running, and AsyncTask
        // then skips that task's onPostExecute.
        floatingActionButton?.setOnClickListener { clickedView ->
            if (currentTask != null && currentTask?.isCancelled != true) {
                currentTask?.cancel(false)
            }
            currentTask =object : AsyncTask<Void, Void, Boolean>() {
                // Showing progress and disabling the button blocks repeated taps while the action
                // runs.
                override fun onPreExecute() {
                    super.onPreExecute()
                    progressLayout?.visibility = View.VISIBLE
                    floatingActionButton?.isEnabled = false
                }

                override fun doInBackground(vararg params: Void?): Boolean {
                    // A null list means no load has produced items yet. Returning false re-enables
                    // the button.
                    if (displayedItems == null) return false
                    // Checked items hidden by a search stay in allItems, so the modes filtered by
                    // filterContacts read the full list.
                    val displayedItems = if (contactsMode == ContactsMode.CONVERSTAION_CONTACTS) this@MultiSelectContactsFragment.displayedItems else allItems
                    // Runs on the executor thread. Any UI work inside a branch is posted to the
                    // main thread through clickedView.post.
                    when (contactsMode) {
                        ContactsMode.BLOCK_CONTACTS -> {
                            // Only checked items that carry a zangiNumber are used, and numbers
                            // that formatNumber turns into null are skipped. The remaining numbers
                            // are blocked in one call.
                            val blockList = ArrayList<String>()
                            for (i in 0 until displayedItems!!.size) {
                                if (displayedItems!![i].isChecked && displayedItems!![i].zangiNumber != null) {
                                    val zn = displayedItems!![i].zangiNumber
                                    val n = ZangiEngineUtils.formatNumber(zn!!.number, zipCode, false)
                                    if (n != null) blockList.add(n)
                                }
                            }
                            getEngine().getFavoriteService().blockNumbers(blockList, zipCode)
                        }
                        // Both favorites modes store their picks with the same id, 1.
                        ContactsMode.ADD_TO_FAVORITES_All -> addFavorites(displayedItems, 1)
                        ContactsMode.ADD_TO_FAVORITES_ZANGI -> addFavorites(displayedItems, 1)
                        ContactsMode.CONVERSTAION_CONTACTS -> {

                            // Every checked item must carry a zangiNumber here because of the !!.
                            // A member is added only when the number is non-null and a current
                            // conversation exists, and each addMember call passes the contact name
                            // along with that conversation's jid and group flag.
                            for (i in 0 until displayedItems!!.size) {
                                if (displayedItems!![i].isChecked) {
                                    val number = displayedItems!![i].zangiNumber!!.number
                                    val conatct_name: String? = displayedItems!![i].zangiNumber!!.name
                                    if (number != null) {
                                        if (ConversationManager.getCurrentConversation() != null)
                                            getEngine().getContactsService().addMember(ConversationManager.getCurrentConversation()!!.getConversationJid(), null, null, conatct_name, ConversationManager.getCurrentConversation()!!.hasGroupInfo(), null)

                                    }
                                }
                            }

                        }
                        // Formats each checked item's number with the current zip code. Numbers
                        // that format to non-null go into two parallel lists: the formatted
                        // strings and their ZangiNumber objects.
                        ContactsMode.INVITE_FRIENDS_FOR_GET_GIFT -> {
                            val validNumbers = ArrayList<String>()
                            val afterValidationList = ArrayList<ZangiNumber>()

                            for (item in displayedItems!!) {
                                val isItemChecked = item.isChecked
                                if (isItemChecked) {
                                    val n = ZangiEngineUtils.formatNumber(item.zangiNumber!!.number, ZangiEngineUtils.getZipCode(), false)
                                    if (n != null) {
                                        validNumbers.add(n)
                                        afterValidationList.add(item.zangiNumber!!)
                                    }
                                }
                            }
                            // With minInvitationCount 3, two valid numbers show the minimum-count
                            // message and three open SendSmsActivity. A count of 0 or -1 lets any
                            // total pass, even zero.
                            if (validNumbers.size >= minInvitationCount) {
                                clickedView.post {
                                    val intent = Intent(activity, SendSmsActivity::class.java)
                                    // The list's toString gives "[111, 222]". Removing the
                                    // brackets and spaces turns that into "111,222", which is sent
                                    // alongside the two array-list extras.
                                    intent.putExtra("com.x2one.flow.NUMBERS_LIST_INVITE", validNumbers.toString().replace("[", "").replace("]", "").replace(" ", ""))
                                    intent.putParcelableArrayListExtra("com.x2one.flow.NUMBERS_ARRAY_LIST_INVITE", afterValidationList)
                                    intent.putStringArrayListExtra("com.x2one.flow.PHONE_NUMBERS_ARRAY_LIST_INVITE", validNumbers)
                                    intent.putExtra("com.x2one.flow.GIFT_COUNT_INVITE", invitationGiftCode)
                                    intent.putExtra("com.x2one.flow.GIFT_MESSAGE_ID", invitationGiftMessageId)
                                    activity!!.startActivity(intent)
                                }
                            } else {
                                clickedView.post {
                                    val message = String.format(Locale.getDefault(), getString(R.string.min_invitation_count), minInvitationCount)
                                    DialogUtils.showMessage(context, message, true)
                                }
                                // Returning false hides the progress and re-enables the button, so
                                // the user can pick more contacts and try again.
                                return false
                            }
                        }
                        // Builds a string in which every number is preceded by a comma, so two
                        // picks give ",111,222". A contact with several numbers contributes only
                        // if one was chosen in the dialog. A contact with no numbers contributes
                        // nothing.
                        ContactsMode.INVITE_FRIENDS -> {
                            var contacts = ""
                            for (i in 0 until displayedItems!!.size) {
                                if (displayedItems!![i].isChecked) {
                                    val contact = displayedItems!![i].contact
                                    if (contact!!.numbers != null && contact.numbers.size > 1) {
                                        val contact_number = numbersByExtId[contact.extId]
                                        if (contact_number != null) contacts += ("," + contact_number)
                                    } else if (contact.numbers != null && contact.numbers.size == 1) {
                                        val contact_number = contact.numbers[0]
                                        contacts += ("," + contact_number.number)
                                    }
                                }
                            }
                            sendInvitation(contacts)
                        }
                    }
                    return true
                }

                // A true result finishes the screen. A false or null result restores the button
                // and hides the progress.
                override fun onPostExecute(aBoolean: Boolean?) {
                    super.onPostExecute(aBoolean)
                    if(aBoolean == true)
                        finishScreen()
                    else{
                        progressLayout?.visibility = View.GONE
                        floatingActionButton?.isEnabled = true
                    }
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutor())
        }
        // In multi-select mode, the tap hides the menu and toolbar, stores the tapped contact in
        // AvatarManager and opens the search screen. onResume shows the toolbar again when this
        // screen returns.
        contactListAdapter?.setOnItemClickListener {view, position ->
            if (multiSelectEnabled) {
                setHasOptionsMenu(false)
                if (toolbar != null)
                    ViewUtils.hideView(toolbar!!)
                AvatarManager.setSelectedContact(displayedItems!![position].contact)

                openContactsSearch()
            } else {
                // Outside multi-select mode, a tap toggles the item's pick.
                if (displayedItems == null) return@setOnItemClickListener
                val item = displayedItems!![position]

                when(contactsMode){
                    ContactsMode.INVITE_FRIENDS -> {
                        // In INVITE_FRIENDS, a contact with several numbers is toggled by the
                        // dialog after a number is chosen, not here.
                        if (item.contact!!.numbers != null && item.contact!!.numbers.size > 1) {
                            showContactNumberDialog(item, floatingActionButton!!, view)
                            return@setOnItemClickListener
                        }
                    }
                    else -> {}
                }
                // Unchecking removes the item from the strip. When the strip becomes empty, both
                // the strip and the button are hidden.
                if (item.isChecked) {
                    if (selectedItems != null) {
                        if (selectedItems?.contains(item)!!) {
                            selectedItems?.remove(item)
                            if (selectedItems != null && selectedItems!!.size == 0) {
                                horizontalRecyclerView.visibility = View.GONE
                                floatingActionButton?.visibility = View.GONE
                            } else selectedContactsAdapter?.setItems(selectedItems!!)
                        }
                    }
                    view.isChecked = false
                    item.isChecked = false
                    selectedCount--
                    selectedContacts?.remove(item.contact)
                } else {
                    if (floatingActionButton != null && floatingActionButton?.visibility == View.GONE) {
                        floatingActionButton?.visibility = View.VISIBLE
                    }
                    horizontalRecyclerView.visibility = View.VISIBLE
                    selectedItems?.add(item)
                    if (selectedItems != null) {
                        selectedContactsAdapter?.setItems(selectedItems!!)
                        // Refreshes the last strip position and scrolls to it with a 2px offset,
                        // so the new pick comes into view.
                        selectedContactsAdapter?.notifyItemChanged(selectedItems?.size!! - 1)
                        layoutManager?.scrollToPositionWithOffset(selectedItems?.size!! - 1, 2)
                    }
                    view.isChecked = true
                    item.isChecked = true
                    selectedContacts?.add(item.contact!!)
                    selectedCount++
                }
                // The button is active exactly when selectedCount is above zero.
                if (selectedCount > 0) {
                    floatingActionButton?.isClickable = true
                    floatingActionButton?.isEnabled = true
                } else {
                    floatingActionButton?.isClickable = false
                    floatingActionButton?.isEnabled = false
                }
                when (contactsMode) {
                    ContactsMode.INVITE_FRIENDS_FOR_GET_GIFT -> {
                        selectedCount
                        minInvitationCount
                    }
                    else -> {}
                }
                // Redraws the whole list so every row's checkbox matches its item.
                contactListAdapter!!.notifyDataSetChanged()
            }
        }
        return mView
    }

    @SuppressLint("SetTextI18n")
    fun showContactNumberDialog(bean: MultiSelectListItem, actionButton: FloatingActionButton, view: CheckBox) {
        val builder = DialogUtils.createAlertDialogBuilder(context)


        builder.setAdapter(AledtDialogAdapter(context, bean.contact, AledtDialogAdapter.ListMode.ALL),
                DialogInterface.OnClickListener { _, which ->
                    numbersByExtId[bean.contact!!.extId] = bean.contact!!.numbers[which].number
                    if (bean.isChecked) {
                        if (selectedItems != null) {
                            if (selectedItems?.contains(bean)!!) {
                                selectedItems?.remove(bean)
                                if (selectedItems != null && selectedItems!!.size == 0) {
                                    horizontalRecyclerView.visibility = View.INVISIBLE
                                    actionButton.visibility = View.GONE
                                } else selectedContactsAdapter?.setItems(selectedItems!!)
                            }
                        }
                        view.isChecked = false
                        bean.isChecked = false
                        selectedCount--
                        selectedContacts?.remove(bean.contact)
                    } else {
                        if(actionButton.visibility == View.GONE){
                            actionButton.visibility = View.VISIBLE
                        }
                        horizontalRecyclerView.visibility = View.VISIBLE
                        selectedItems?.add(bean)
                        selectedContactsAdapter?.setItems(selectedItems!!)
                        view.isChecked = true
                        bean.isChecked = true
                        selectedContacts?.add(bean.contact!!)
                        selectedCount++
                    }
                    if (selectedCount > 0) {
                        actionButton.isClickable = true
                        actionButton.isEnabled = true
                    } else {
                        actionButton.isClickable = false
                        actionButton.isEnabled = false
                    }
                    contactListAdapter!!.notifyDataSetChanged()
                })
            // The dialog must be shown before its window is resized, so setLayout comes after
            // show.
            val dialog = builder.create()
            dialog.show()
             val window = dialog.window
             // The window width comes from AppConstants.dialogWidth; the height wraps its content.
             window!!.setLayout(AppConstants.dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Runs on the calling thread. It builds one item per contact, either Zangi contacts or all
     * contacts, and pre-checks those whose extId matches a stored favorite for the filter. The
     * items are appended to both displayedItems and allItems.
     */
    private fun loadContactsForFilter(filter: ContactFilterType) {
         val contacts = if (filter == ContactFilterType.ZANGI) ZangiContactService.getInstance().getZangiContacts() else ZangiContactService.getInstance().getAllContacts()
         val pickedContacts = StoragePaths.getInstance().getFavoriteContacts(filter)
        if (displayedItems == null)
            displayedItems = ArrayList()
        for (c in contacts) {
            val item = MultiSelectListItem()
            item.contact = c
            displayedItems!!.add(item)
            for (contact in pickedContacts) {
                // The isChecked guard counts an item once even when several stored favorites share
                // its extId.
                if (contact.extId == c.extId && !item.isChecked) {
                    item.isChecked = true
                    selectedCount++
                }
            }
        }
        if (displayedItems != null)
        allItems.addAll(displayedItems!!)
        contactListAdapter!!.setContacts(displayedItems!!)
    }
    /**
     * Replaces main_layout_general with the search fragment and adds it to the back stack under
     * that fragment's tag. executePendingTransactions applies the change before this method
     * returns.
     */
    private fun openContactsSearch() {
        val contactsSearchFragment = ContactsSearchFragment()
        val fragmentManager = activity?.supportFragmentManager
        val transaction = fragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(R.anim.to_top_short, 0)
        transaction?.replace(R.id.main_layout_general, contactsSearchFragment)
        transaction?.addToBackStack(contactsSearchFragment.getScreenTag())
        transaction?.commitAllowingStateLoss()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    /**
     * Marks each checked item's contact as a favorite and stores it with the given id. The storage
     * is saved once after the loop, and ADD_FAVORITE is posted with the collected ids, even when
     * that list is empty.
     */
    private fun addFavorites(list: List<MultiSelectListItem>?, id: Int){
        if (list == null) return
        val ids = mutableListOf<Int>()
        for (item in list) {
            val contact = item.contact
            if (item.isChecked) {
                contact!!.isFavorite = true
                Engine.getInstance().getStorageService().addFavorite(contact, id)
                // extId is narrowed with toInt, so only values inside the Int range keep their
                // value.
                ids.add(contact.extId.toInt())
            }
        }
        ZangiEngine.getInstance().getContactService().getContactStorage().save()
        EventCenter.post(EventCenter.EventType.ADD_FAVORITE, ids)
    }

    /**
     * i is a position in selectedItems, and get throws if it is out of range. The item is removed
     * from the strip, and the strip and button are hidden once it is empty. The item is then
     * unchecked, and its row in displayedItems is redrawn.
     */
    override fun onItemRemoved(i: Int) {
        val item: MultiSelectListItem? = selectedItems?.get(i)
        if (selectedItems != null) {
            selectedItems?.remove(item)
        }
        if (selectedItems != null && selectedContactsAdapter != null) selectedContactsAdapter?.setItems(selectedItems!!)
        if (selectedItems != null && selectedItems!!.size == 0) {
            horizontalRecyclerView.visibility = View.GONE
            floatingActionButton?.visibility = View.GONE
        }
        // The pick is unchecked also while a search hides it from the list.
        if (item != null && item.isChecked) {
            item.isChecked = false
            selectedCount--
            selectedContacts?.remove(item.contact)
            floatingActionButton?.isClickable = selectedCount > 0
            floatingActionButton?.isEnabled = selectedCount > 0
        }
        if (displayedItems != null) {
            var i1 = 0
            // The size is read once, and the loop does not change the list.
            val size = displayedItems?.size
            while (i1 < size!!) {
                val itr: MultiSelectListItem? = displayedItems?.get(i1)
                // Matches by item equality, so only the same MultiSelectListItem is redrawn.
                if (itr != null && itr == item) {
                    contactListAdapter?.notifyItemChanged(i1)
                }
                i1++
            }
        }
    }

    /**
     * Matches a key case-insensitively against the fullNumber, number and e164Number fields, or
     * against a name. The name is taken from name, then displayName, then firstName and lastName
     * joined without a space. For example, the key "ann" matches the name "Anna", and "5551"
     * matches any number containing it.
     */
    private fun filterContacts(keySequence: String?) {
        val finalList = ArrayList<MultiSelectListItem>()
        if (keySequence != null && keySequence.isNotEmpty()) {
            if (displayedItems != null) {
                for(item in allItems){
                    val c: ZangiContact? = item.contact
                    // The fallback joins firstName and lastName as strings, so the result is never
                    // null and the !! holds.
                    val name: String = (if(c?.name != null && c.name?.isNotEmpty() == true){
                        c.name
                    } else if(c?.displayName != null && c.displayName?.isNotEmpty() == true){
                        c.displayName
                    } else{
                        c?.firstName + c?.lastName
                    })!!
                    val numbers = c?.numbers
                    if (numbers != null) {
                        for (number in numbers){
                            if (number.fullNumber != null && number.fullNumber.contains(keySequence, true)) {
                                finalList.add(item)
                                break
                            }
                            if (number.number != null && number.number.contains(keySequence, true)) {
                                finalList.add(item)
                                break
                            }
                            if (number.e164Number != null && number.e164Number.contains(keySequence, true)) {
                                finalList.add(item)
                                break
                            }
                            // The name is tested inside the numbers loop, so a contact with a null
                            // numbers list never matches, even by name.
                            if (name.isNotEmpty() && name.length >= keySequence.length && name.contains(keySequence,true)) {
                                finalList.add(item)
                                break
                            }
                        }
                    }
                }
            }
            // Filtering replaces displayedItems with the items of allItems that match, so a
            // shorter key brings back items a longer key dropped. An empty key restores allItems.
            displayedItems?.clear()
            displayedItems?.addAll(finalList)
        } else if (displayedItems != null) {
            // An empty key copies allItems back only when the sizes differ, which skips the copy
            // when nothing is hidden.
            if (displayedItems == null || displayedItems!!.size != allItems.size) {
                displayedItems!!.clear()
                displayedItems!!.addAll(allItems!!)
            }
        }
        if (null != displayedItems) {
            contactListAdapter?.setContacts(displayedItems!!)
        }
    }

    /**
     * Cancels any pending load first. CONVERSTAION_CONTACTS builds items synchronously from
     * contact storage. The other modes fetch contacts by filterType on the executor, build items
     * according to the mode, and apply the result on the main thread.
     */
    private fun loadContactsForMode(mode: ContactsMode, filterType: ContactFilterType, query: String?) {
        cancelLoadTask()
        if(mode == ContactsMode.CONVERSTAION_CONTACTS){
            val contacts = Engine.getInstance().getContactService().getContactStorage().getContacts()
            displayedItems = mutableListOf()
            for(c in contacts){
                val item = MultiSelectListItem()
                item.contact = c
                displayedItems!!.add(item)
            }
            if (activity != null)
             contactListAdapter?.setContacts(displayedItems!!)
        }else{
            loadTask = object : AsyncTask<Void, Void, List<MultiSelectListItem>>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    progressLayout?.visibility = View.VISIBLE
                }

                override fun doInBackground(vararg params: Void?): List<MultiSelectListItem>? {
                    // Reassigned on the executor thread at the start of each load.
                    zangiNumbers = ArrayList()
                    var contacts : MutableList<ZangiContact>? = null
                    when {
                    filterType == ContactFilterType.ALL -> {
                    contacts = Engine.getInstance().getContactService().getContactStorage().getContacts()
                    }
                    filterType == ContactFilterType.ZANGI -> {
                    contacts = BaseScreenFragment.getStorageService().getZangiContacts()
                    }
                    filterType == ContactFilterType.NON_ZANGI -> {
                    // NON_ZANGI keeps only the contacts whose isZangi flag is false.
                    val allContacts = ZangiEngine.getInstance().getStorageService().getAllContacts()
                    contacts = ArrayList()
                    for (contact in allContacts) {
                        if (!contact.isZangi) contacts.add(contact)
                    }
                    }
                    }
                    // Items are collected in a local list here; onPostExecute hands them to
                    // displayedItems and allItems on the main thread.
                    val displayedItems = ArrayList<MultiSelectListItem>()
                    if (contacts != null) {
                        contactsLoop@ for (contact in contacts) {
                            val item = MultiSelectListItem()
                            item.contact = contact
                            when(mode){
                                ContactsMode.INVITE_FRIENDS -> {
                                    // INVITE_FRIENDS skips Zangi contacts here as well, whatever
                                    // filterType returned.
                                    if (!item.contact!!.isZangi) {
                                        displayedItems!!.add(item)
                                        // After each item is added, the whole list built so far is
                                        // rescanned against selectedContacts. With n contacts and
                                        // m picks, that is about m·n²/2 comparisons.
                                        if (selectedContacts != null && !selectedContacts!!.isEmpty()) {
                                            for (i in 0 until selectedContacts!!.size) {
                                                for (k in 0 until displayedItems!!.size) {
                                                    // This mode matches picks by extId. The block and
                                                    // conversation modes below compare contacts with
                                                    // equals instead.
                                                    if (selectedContacts!![i].extId == displayedItems!![k].contact!!.extId) {
                                                        displayedItems!![k].isChecked = true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                ContactsMode.CONVERSTAION_CONTACTS -> {
                                    // Skip contacts that are already in the list
                                    for (ci in displayedItems as ArrayList<MultiSelectListItem>) {
                                        // When several contacts share an extId, only the first one
                                        // is kept.
                                        if (item.contact?.extId?.equals(ci.contact!!.extId)!!) {
                                            continue@contactsLoop
                                        }
                                    }
                                    displayedItems!!.add(item)
                                    if (selectedContacts != null && !selectedContacts!!.isEmpty()) {
                                        for (i in 0 until selectedContacts!!.size) {
                                            for (k in 0 until displayedItems!!.size) {
                                                if (selectedContacts!![i] == displayedItems!![k].contact) {
                                                    displayedItems!![k].isChecked = true
                                                }
                                            }
                                        }
                                    }
                                }
                                // Gift invites list every contact that was fetched, and none is
                                // pre-checked.
                                ContactsMode.INVITE_FRIENDS_FOR_GET_GIFT -> displayedItems.add(item)
                                ContactsMode.BLOCK_CONTACTS -> {
                                    displayedItems!!.add(item)
                                    if (selectedContacts != null && !selectedContacts!!.isEmpty()) {
                                        for (i in 0 until selectedContacts!!.size) {
                                            for (k in 0 until displayedItems!!.size) {
                                                if (selectedContacts!![i] == displayedItems!![k].contact) {
                                                    displayedItems!![k].isChecked = true
                                                }
                                            }
                                        }
                                    }
                                }
                                    else -> {}
                                }
                        }
                    }
                    return displayedItems
                }

                // Ignored once the fragment is destroyed. The result is copied into a new
                // displayedItems list and appended to allItems. The adapter gets the task's own
                // list only while the fragment is attached.
                override fun onPostExecute(_multiSelectListItems: List<MultiSelectListItem>) {
                    super.onPostExecute(_multiSelectListItems)
                    if (destroyed) {
                        return
                    }
                    displayedItems = ArrayList(_multiSelectListItems)
                    allItems.addAll(_multiSelectListItems)
                    progressLayout?.visibility = View.GONE
                    if (activity != null) contactListAdapter?.setContacts(_multiSelectListItems)
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutor())
        }
    }
    /**
     * cancel(false) does not interrupt a running doInBackground. A cancelled task calls
     * onCancelled instead of onPostExecute.
     */
    private fun cancelLoadTask() {
        if (loadTask != null && !loadTask!!.isCancelled()) loadTask!!.cancel(false)
    }

    /**
     * destroyed is set before the cancel, so a result that arrives later is dropped by
     * onPostExecute.
     */
    override fun onDestroy() {
        destroyed = true
        cancelLoadTask()
        super.onDestroy()
    }

    /**
     * Shows the toolbar again after the search screen hid it.
     */
    override fun onResume() {
        if (toolbar != null) ViewUtils.showView(toolbar!!)
        super.onResume()
    }

    override fun onSmsSendEvent(z: Boolean) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Used as the screen tag in init.
         */
        private val TAG = MultiSelectContactsFragment::class.java.canonicalName
    }
}
