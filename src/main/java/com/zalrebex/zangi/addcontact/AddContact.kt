/*
 * Screen for creating a phone contact from typed names, phone numbers, optional emails and a
 * cropped avatar, and for saving it to the device contacts. Callers put an AddContactItem into the
 * companion before the activity starts; onCreate builds the view, and configureUi copies that item
 * into the numberItems and emailItems lists, which the adapters hold and edit in place. The
 * confirm menu item checks for name duplicates, asks for two permissions in turn and then saves
 * through ContactRepository. The avatar goes through gallery pick, square crop and a 250x250
 * thumbnail before being stored as PNG bytes.
 */
package com.zalrebex.zangi.addcontact

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.Toast
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.ContactNumber
import com.zalrebex.zangi.core.common.ContactUtils
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ImageUtils
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.NumberFormatter
import com.zalrebex.zangi.utils.StorageAlertView
import com.zalrebex.zangi.utils.getContactId
import com.soundcloud.android.crop.Crop
import com.x2one.flow.R
import org.jetbrains.anko.wrapContent
import java.io.ByteArrayOutputStream
import java.io.File

class AddContact : AppModeNotifierActivity(), AddContactActionListener {

    val TAG = "AddContact"
    /**
     * Request code for the gallery pick; onActivityResult sends a RESULT_OK result with this code
     * to the cropper.
     */
    private val AVATAR_REQUEST_CODE = 101
    /**
     * Request code for the cropper's result, which handleCrop turns into the avatar bitmap.
     */
    private val AVATAR_CROP_REQUEST_CODE = 102
    /**
     * Avatar to save with the contact; set from the handed-over item or from a finished crop, and
     * PNG-encoded in _addNewContact.
     */
    private var bitmap: Bitmap? = null
    private var firstName: String? = null
    private var lastName: String? = null
    private var mNumber: String? = null
    /**
     * Number form that matched an existing device contact; deleteContact uses it to drop the
     * cached avatar.
     */
    private var validNumber: String? = null
    private var newPhotoUri: String? = null

    private var numberItems = arrayListOf<ContactNumber>()
    private var mNumbersAdapter: NumbersAdapter? = null

    /**
     * Device contact id; stays -1 unless a number matches a device contact or the handed-over item
     * has its own extId.
     */
    private var extId: Long = -1
    /**
     * Read from the "Screen_flag" extra; when true, a successful save opens the contact info
     * screen instead of just closing.
     */
    private var screenContactFlag: Boolean? = null
    private var hasEmail = false
    private var mEmailsAdapter: EmailsAdapter? = null
    private var emailItems = arrayListOf<ContactEmail>()
    /**
     * Phone labels and email labels come from the same ContactRepository.labels() call, each
     * evaluated lazily on first popup.
     */
    private val numberLabels by lazy { ContactRepository.labels() }
    private val emailLabels by lazy { ContactRepository.labels() }

    private lateinit var ui: AddContactUI

    /**
     * Order matters: configureUi must run before clickListeners, because the adapters it creates
     * are the ones that get this activity set as their listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.let {
            screenContactFlag = it.getBooleanExtra("Screen_flag", false)
        }

        ui = AddContactUI(this, hasEmail)
        setContentView(ui)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        configureUi()
        clickListeners()
    }

    private fun clickListeners() {
        ui.addPhoneLayout?.setOnClickListener {
            addNewPhoneNumber()
        }
        ui.addEmailLayout?.setOnClickListener {
            addNewEmail()
        }
        ui.avatarContainer?.setOnClickListener {
            chooseAvatar()
        }
        mNumbersAdapter?.listener = this
        mEmailsAdapter?.listener = this
    }

    /**
     * Runs only once per handed-over item, because the companion field is cleared at the end;
     * without item data the lists start empty.
     */
    private fun configureUi() {
        contactInfoItem?.let {
            firstName = it.firstName
            lastName = it.lastName
            ui.firstName?.setText(firstName)
            ui.lastName?.setText(lastName)
            if (contactInfoItem?.numbers != null && !contactInfoItem?.numbers!!.isEmpty()) {
                contactInfoItem?.numbers!!.forEach {
                    // Each number is formatted for display; if NumberFormatter.format returns "-1"
                    // for the raw text, the number is normalized and formatted again, and if
                    // formatNumber then gives null the raw number is kept.
                    var correctNumber = it.number
                    val numberFormatter = NumberFormatter.getInstance()
                    var iso = numberFormatter.format(correctNumber)
                    if (iso == "-1") {
                        correctNumber = PhoneNumberUtils.normalizeNumber(correctNumber)
                        iso = numberFormatter.format(correctNumber)
                    }
                    mNumber = PhoneNumberUtils.formatNumber(correctNumber, iso, false)
                    if (mNumber == null) {
                        mNumber = it.number
                    }
                    // The formatted number is tried first and the raw number second; every match
                    // overwrites extId and validNumber, so with several matching numbers the last
                    // one wins.
                    if (mNumber.getContactId(this) >= 0) {
                        extId = mNumber.getContactId(this)
                        validNumber = mNumber
                    } else if (it.number.getContactId(this) >= 0) {
                        extId = it.number.getContactId(this)
                        validNumber = it.number
                    } else {
                        supportActionBar!!.title = resources.getString(R.string.add_contact)
                    }
                    // Labels are localized before display; the non-null assertion throws if
                    // localizeLabel returns null for a label.
                    val zangiNumber = ContactNumber(mNumber!!, ContactRepository.localizeLabel(it.label, this)!!, it.isZangi)
                    numberItems.add(zangiNumber)
                }
            } else {
                // An item with no numbers but a device id still gets the edit title.
                if (contactInfoItem?.extId != null) {
                    extId = contactInfoItem?.extId!!
                    supportActionBar!!.title = resources.getString(R.string.edit_contact)
                }
            }

            // The adapter keeps a reference to numberItems, so later adds in addNewPhoneNumber and
            // the empty-list padding in _addNewContact show up in it.
            mNumbersAdapter = NumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter

            if (hasEmail) {
                if (contactInfoItem?.emails != null) {
                    // The email list is swapped for the item's own list before the adapter is
                    // built, so the adapter and emailItems share that list.
                    emailItems = contactInfoItem?.emails!!
                }
                mEmailsAdapter = EmailsAdapter(emailItems, this, false)
                ui.emailsRecyclerView?.adapter = mEmailsAdapter
            }

            // A preset avatar is shown in a circle and the avatar area is disabled, so no new
            // picture can be chosen.
            if (it.bitmap != null) {
                bitmap = it.bitmap
                ui.avatar?.setImageBitmap(FileUtils.getCircleBitmap(bitmap, 0))
                ui.avatarContainer?.isClickable = false
                ui.avatarContainer?.isEnabled = false
            }
            // Clearing the shared field keeps a later opening of this screen from reusing the same
            // contact data.
            contactInfoItem = null
        }

        showKeyPad(ui.firstName, true)

        // Covers opening without a handed-over item, so the number list still has an adapter for
        // new rows.
        if (mNumbersAdapter == null) {
            mNumbersAdapter = NumbersAdapter(numberItems, this, false)
            ui.numbersRecyclerView?.adapter = mNumbersAdapter
        }
    }

    /**
     * Dispatches adapter clicks by view id: label taps open a label popup, delete buttons remove
     * the row at position.
     */
    override fun onClick(position: Int, view: View) {
        when (view.id) {
            R.id.number_adapter_tv_label -> {
                showPopUp(view, position, numberLabels, 0)
            }
            R.id.email_adapter_tv_label -> {
                showPopUp(view, position, emailLabels, 1)
            }
            R.id.number_adapter_delete_button -> {
                mNumbersAdapter?.removeNumber(position)
            }
            R.id.email_adapter_delete_button -> {
                mEmailsAdapter?.removeEmail(position)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private fun showPopUp(view: View, position: Int, labels: Sequence<String>, kind: Int) {
        val listPopupWindow = ListPopupWindow(this)
        // The sequence is turned into a list here and again on selection, so the tapped index i
        // maps to the same label as long as labels() yields a stable order.
        listPopupWindow.setAdapter(ArrayAdapter(this, R.layout.popaup_item, labels.toList()))
        listPopupWindow.anchorView = view
        // Popup width is fixed at 100 dp and the height wraps its content.
        listPopupWindow.width = ViewUtils.dpToPx(100)
        listPopupWindow.height = wrapContent
        listPopupWindow.setOnItemClickListener { adapter, view1, i, l ->
            // kind 0 edits a phone number label, kind 1 an email label
            when (kind) {
                0 -> {
                    mNumbersAdapter?.setNumberLabel(position, ContactRepository.LabelType.resolve(labels.toList()[i]))
                }
                1 -> {
                    mEmailsAdapter?.setEmailLabel(position, ContactRepository.LabelType.resolve(labels.toList()[i]))
                }
            }
            listPopupWindow.dismiss()
        }
        listPopupWindow.show()
    }

    /**
     * New rows start with an empty number and the mobile label; the adapter is notified because it
     * holds this same list.
     */
    private fun addNewPhoneNumber() {
        val newNumber = ContactNumber("", getString(R.string.title_mobile), false)
        numberItems.add(newNumber)
        mNumbersAdapter?.notifyDataSetChanged()
    }

    override fun openKeyPad(view: View) {
        showKeyPad(view, false)
    }

    /**
     * New email rows start empty with the home label; nothing appears unless mEmailsAdapter was
     * created, which happens only when hasEmail is true.
     */
    private fun addNewEmail() {
        val email = ContactEmail("", getString(R.string.title_home))
        emailItems.add(email)
        mEmailsAdapter?.notifyDataSetChanged()
    }

    private fun hideKeyPad(view: View?) {
        if (view == null) return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Asks for the keyboard at once and again after 200 ms; the delayed pass can also take focus
     * and puts the cursor after existing text.
     */
    private fun showKeyPad(view: View?, withFocus: Boolean) {
        if (view == null) return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        view.postDelayed({
            if (withFocus) {
                view.requestFocus()
            }

            if (view is EditText) {
                view.setSelection(view.text.length)
            }
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }, 200)

        imm.showSoftInput(view, 0)
    }

    /**
     * Looks up the contact by _ID in the contacts provider and opens the system editor for it; the
     * screen finishes whether or not a row was found.
     */
    private fun editInNative(extId: Long) {
        val resolver = ServiceRegistry.context?.contentResolver
        val cursor = resolver?.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=" + extId, null, null)
        cursor?.let {
            if (it.moveToFirst()) {
                val rawId = it.getLong(it.getColumnIndex(ContactsContract.Contacts._ID))
                val intent = Intent(Intent.ACTION_EDIT)
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawId)
                intent.data = uri
                // Extra passed to the contacts app editor so it closes after saving.
                intent.putExtra("finishActivityOnSaveCompleted", true)
                startActivity(intent)
            }
            it.close()
        }
        finish()
    }

    /**
     * Asks for confirmation; on success the avatar cache for validNumber is cleared and all
     * conversation screens close before finishing.
     */
    private fun deleteContact() {
        val builder = DialogUtils.createAlertBuilder(this)
        builder.setTitle(getString(R.string.delete_contact_dialog_title))
        builder.setCancelable(true)
        // Delete label is upper-cased to match the dialog's button style.
        builder.setPositiveButton(getString(R.string.delete).uppercase()) { dialog, which ->
            if (ContactRepository.deleteContact(this, extId)) {
                if (validNumber != null) {
                    validNumber?.let { AvatarImageLoader.removeFromCaches(it) }
                }
                ConversationManager.closeAllScreens()
                finish()
            } else {
                Toast.makeText(this, "Can not delete contact", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton(getString(R.string.cancel).uppercase()) { dialog, which ->

        }
        val dialog = builder.create()
        dialog.show()
        DialogUtils.applyStyle(dialog)
    }

    /**
     * Needs two permissions, 1010 then 1006. When requestPermission returns true the save runs at
     * once; otherwise the callbacks continue the chain and save only if every permission was
     * granted.
     */
    private fun addNewContact(name: String, numbers: ArrayList<ContactNumber>, ids: ArrayList<Int>, type: Int) {
        if (PermissionHelper.requestPermission(this, 1010, true, object : PermissionHelper.PermissionResultCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionGranted: Boolean) {
                        if (allPermissionGranted) {
                            if (PermissionHelper.requestPermission(this@AddContact, 1006, true, object : PermissionHelper.PermissionResultCallback {
                                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionGranted: Boolean) {
                                            if (allPermissionGranted) {
                                                // Contact service is refreshed before saving when
                                                // the second permission is granted through a
                                                // callback path.
                                                ZangiEngine.getInstance().contactService.refresh()
                                                _addNewContact(name, numbers, ids, type)
                                            }
                                        }
                                    })) {
                                ZangiEngine.getInstance().contactService.refresh()
                                _addNewContact(name, numbers, ids, type)
                            }
                        }
                    }

                })) {
            _addNewContact(name, numbers, ids, type)
        }
    }

    /**
     * The type value, 1 or 2, comes from onOptionsItemSelected and is passed to
     * ContactRepository.saveContact unchanged.
     */
    private fun _addNewContact(name: String, numbers: ArrayList<ContactNumber>, ids: ArrayList<Int>, type: Int) {
        // An empty list gets one blank mobile entry so the saved contact has a number row; since
        // numberItems is passed in, this also adds a row to the screen's list.
        if (numbers.isEmpty()) {
            numbers.add(ContactNumber("", getString(R.string.title_mobile), false))
        }
        val isAdded = ContactRepository.saveContact(ZangiApplication.getContext(), name, numbers, if (bitmap != null) getImageAsByteArray(bitmap!!) else null, ids, type)
        if (isAdded) {
            // The flag is non-null whenever onCreate had an intent; only true leads to the contact
            // info screen, any other saved case just finishes.
            if (screenContactFlag != null) {
                if (screenContactFlag!!) {
                    ConversationManager.closeAllScreens()
                    val zangiContact = ZangiContact()
                    // Names are read again from the fields, while name is the joined "first last"
                    // string built in onOptionsItemSelected.
                    val first = ui.firstName!!.text.toString()
                    val last = ui.lastName!!.text.toString()

                    zangiContact.firstName = first
                    zangiContact.lastName = last
                    val list = ArrayList<ZangiNumber>()
                    for (i in 0 until numbers.size) {
                        val zangiNumber = ZangiNumber()
                        zangiNumber.number = numbers[i].number
                        list.add(zangiNumber)
                    }
                    zangiContact.numbers = list
                    zangiContact.name = name
                    zangiContact.extId = extId
                    // The avatar and the built contact are handed over through AvatarManager
                    // before the info screen starts, so it can show them.
                    bitmap?.let {
                        AvatarManager.setAvatarBitmap(it)
                    }
                    AvatarManager.setSelectedContact(zangiContact)
                    AbstractZangiActivity.startContactInfoACtivity(this, false)
                    finish()
                } else {
                    finish()
                }
            } else {
                finish()
            }
        }
        // Runs whether or not the save succeeded, asking listeners to drop cached images for every
        // number on screen.
        numberItems.forEach {
            EventCenter.post(EventCenter.EventName.REMOVE_BITMAP_FROM_CACHE, it.number)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.add_to_contact_menu, menu)
        return true
    }

    /**
     * Always returns true, so the event counts as handled even when validation stops the save.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.confirm_contact) {
            // First name must hold non-blank text; whitespace-only input shows the toast.
            if (ui.firstName == null || ui.firstName!!.text.trim().isEmpty()) {
                val toast = Toast.makeText(this, R.string.empty_first_name, Toast.LENGTH_LONG)
                toast.show()
                return true
            }

            if (ui.lastName == null || ui.lastName!!.equals("")) {
                return true
            }

            val name: String

            val f = ui.firstName!!.text
            val l = ui.lastName!!.text
            // Full name is "first last", for example "Ann" and "Lee" give "Ann Lee"; this string
            // is also the duplicate lookup key.
            name = "$f $l"
            val ids = ContactUtils.inDatabase(ZangiApplication.getContext(), name)
            // From Android M on, a name already present in the database brings up a dialog: choice
            // 0 saves with type 2, choice 1 with type 1; without duplicates type 1 is used. Older
            // versions always use type 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ids.size > 0) {
                    DialogUtils.showAlert(this, Any(), StorageAlertView.AlertType.SAME_CONTACT, object : StorageAlertView.AlertDelegate {

                        override fun onIndexSelected(index: Int) {
                            if (index == 0) {
                                addNewContact(name, numberItems, ids, 2)
                            } else if (index == 1) {
                                addNewContact(name, numberItems, ids, 1)
                            }
                        }
                    })
                } else {
                    addNewContact(name, numberItems, ids, 1)
                }
            } else {
                addNewContact(name, numberItems, ids, 2)
            }
        } else if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    private fun chooseAvatar() {
        screenService.pickImage(this, GalleryScreen.SelectionType.SELECT_IMAGE_FOR_PROFILE, AVATAR_REQUEST_CODE, null)
    }

    /**
     * Results other than RESULT_OK are dropped here, so the handlers below only see successful
     * picks and crops.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != android.app.Activity.RESULT_OK) {
            return
        }
        if (requestCode == AVATAR_REQUEST_CODE) {
            avatarRequestActions(data)
        } else if (requestCode == AVATAR_CROP_REQUEST_CODE) {
            avatarCropRequestAction(data, resultCode)
        }
    }

    private fun avatarCropRequestAction(data: Intent?, resultCode: Int) {
        Logger.info(TAG, "onActivityResult  AVATAR_CROP_REQUEST_CODE ")
        data?.let {
            handleCrop(resultCode, it)
        }
    }

    /**
     * The picker returns a file path in the extra; cropping starts only if that file exists, and a
     * null intent throws on the assertion.
     */
    private fun avatarRequestActions(intent: Intent?) {
        Logger.info(TAG, " onActivityResult AVATAR_REQUEST_CODE")
        val fn = intent!!.getStringExtra("com.x2one.flow.PHOTO_URI")
        val f = File(fn)
        if (f.exists()) {
            val uri = Uri.fromFile(f)
            beginCrop(uri)
        }
    }

    /**
     * Crops to a square and writes into croppedFile; the result comes back through
     * onActivityResult with the crop request code.
     */
    private fun beginCrop(source: Uri) {
        if (!FileUtils.fileExists(source.path)) return
        val outputUri = Uri.fromFile(croppedFile)
        Crop.of(source, outputUri).asSquare().start(this, AVATAR_CROP_REQUEST_CODE)
    }

    /**
     * The check on resultCode is always true here because onActivityResult already returned for
     * other codes.
     */
    private fun handleCrop(resultCode: Int, result: Intent) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            newPhotoUri = Crop.getOutput(result).path
            // A failed decode leaves bitmap null, and the old avatar view stays as it was.
            bitmap = makeAvatar(newPhotoUri!!)
            if (bitmap != null) {
                ui.avatar!!.setImageBitmap(FileUtils.getCircleBitmap(bitmap, 0))
            }
        }
    }

    // Decodes the cropped image, applies its stored orientation and cuts a 250x250 thumbnail
    private fun makeAvatar(path: String): Bitmap? {
        val decoded = FileUtils.decodeBitmap(path, 250, 250)
        // Orientation is parsed before the decode check, so parseInt throws if getOrientation
        // returns non-numeric text.
        val orientation = Integer.parseInt(ImageUtils.getOrientation(path))
        if (decoded == null) {
            return null
        }
        // OPTIONS_RECYCLE_INPUT recycles the rotated bitmap when the thumbnail is a new object, so
        // only the returned bitmap should be used.
        return ThumbnailUtils.extractThumbnail(ImageUtils.rotateBitmap(decoded, orientation), 250, 250, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
    }

    /**
     * Creates the temp directory on demand; the fixed file name means each crop overwrites the
     * previous one.
     */
    private val croppedFile: File
        get() {
            val path = StoragePaths.tempDirectory
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs()
            }

            return File(dir.path + "/cropped")
        }

    /**
     * PNG is lossless, so the quality value 100 has no effect on the bytes.
     */
    private fun getImageAsByteArray(bitmap: Bitmap): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return baos.toByteArray()
    }

    companion object {
        // Contact data handed over before the screen is opened; cleared once it has been shown
        var contactInfoItem: AddContactItem? = null

        /**
         * Must be called before starting this activity; configureUi reads the item and clears it
         * again.
         */
        fun openAddContact(item: AddContactItem) {
            contactInfoItem = item
        }
    }
}
