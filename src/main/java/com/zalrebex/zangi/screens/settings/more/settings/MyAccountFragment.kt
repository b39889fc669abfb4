/*
 * Shows and edits the signed-in user's own profile, using one of two layouts chosen by the
 * "is_from_registration" argument. One is a registration step with name fields and a Continue
 * button; the other is a settings screen with edit mode, passcode, Facebook name import, recent
 * calls and sign-out. Name and photo edits meet in profileEdit and handleEditDone, which copy the
 * fields into mProfileModel, set a numeric state on it, and save, update, upload or delete through
 * zangiProfileService. A new photo goes from the camera or gallery through onActivityResult,
 * cropImage and handleCropResult to uploadAvatar; the profile-picture broadcast then redraws the
 * avatar and may finish a pending edit. The shared flags isEditMode, isPhotoChanged and
 * isPhotoEditPending decide which branch each of these callbacks takes.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.CallAvailability
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.navigation.AppController
import com.zalrebex.zangi.interfaces.OnCompleteListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ProfileImageActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationHost
import com.zalrebex.zangi.screens.sms.gallery.enums.GalleryOpenType
import com.zalrebex.zangi.utils.ButtonUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.DimensionUtils
import com.zalrebex.zangi.utils.StorageAlertView
import com.facebook.Request
import com.facebook.Session
import com.facebook.SessionState
import com.facebook.widget.LoginButton
import com.soundcloud.android.crop.Crop
import com.x2one.flow.R
import java.io.File


/**
 * View fields are assigned in onCreateView. In the registration layout the settings-only views
 * (passcode texts, account name, login button, layoutVerifyPhoneNumber) stay unset, and
 * mContinueButton stays unset in the settings layout, so code touching them must match
 * isFromRegistration.
 */
class MyAccountFragment : BaseScreenFragment() {

    companion object {
        internal val TAG: String = MyAccountFragment::class.java.canonicalName
    }

    /**
     * Request codes that onActivityResult compares to tell apart results from the gallery screen,
     * the camera and ProfileImageActivity. They only need to differ from each other and from the
     * Crop and registration codes checked there.
     */
    private val REQUEST_PICK_IMAGE = 1945
    private val REQUEST_TAKE_PHOTO = 1954
    private val REQUEST_PHOTO_PICKER = 2017

    private var mFirstNameEdittext: EditText? = null
    private var mLastNameEdittext: EditText? = null

    private var mLoginButton: LoginButton? = null

    private var mContinueButton: Button? = null
    private var mAccountContainer: View? = null

    /**
     * True while the name fields and edit-photo label are shown in place of the account container.
     * Only setEditMode changes it.
     */
    private var isEditMode: Boolean = false
    private var virtualNetworkTitle: TextView? = null
    private var virtualNetworkDesc: TextView? = null
    private var mProfilePictureReceiver: BroadcastReceiver? = null
    private var mLoadProfileReceiver: BroadcastReceiver? = null
    private var myAccaountFirstName: TextView? = null
    private var mPictureProgress: RelativeLayout? = null
    /**
     * Set when a new picture arrives by broadcast or the photo is deleted. It makes the next save
     * take the image branch instead of sending a name update. It is reset after that save and
     * whenever edit mode is entered.
     */
    private var isPhotoChanged = false
    /**
     * When true, a broadcast delivering a new picture calls handleEditDone, so the photo is saved
     * without a Done tap. Cancelling the photo dialog or using the edit menu item clears it.
     */
    private var isPhotoEditPending: Boolean = false
    private var mProfileModel: Profile? = null
    private var ownerId: String? = null
    /**
     * Read once from the arguments in onCreateView. It fixes the layout, and with it which
     * listeners, receivers and views exist for the rest of the fragment's life.
     */
    private var isFromRegistration = false
    /**
     * Image hash of the current avatar. Empty means no photo, which switches the dialog and label
     * to their add variants. It is copied into the profile's img on every save.
     */
    private var mProfileImage: String = ""
    private var mCurrentPhotoPath: String? = null
    private var photoUri: Uri? = null
    private var editProfileMenuItem: MenuItem? = null
    /**
     * Cleared when the user chooses to delete history at sign-out, so a Facebook login that fails
     * after that shows no alert.
     */
    private var isAvatarAllowed = true

    lateinit var layoutVerifyPhoneNumber: RelativeLayout
    lateinit var verifyPhoneIcon: TextView

    /**
     * Pressing Done on the keyboard in either name field acts as a tap on Continue. Other IME
     * actions return false and keep their default handling. This listener is only attached in the
     * registration layout, where mContinueButton exists.
     */
    private val mEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return@OnEditorActionListener false
        }
        mContinueButton!!.callOnClick()
        true
    }

    /**
     * An opened Facebook session leads to makeMeRequest for the user's name. A failed login shows
     * an alert only while isAvatarAllowed is true. Every other state, and a null session, is
     * ignored.
     */
    private val mSessionStatusCallback = Session.StatusCallback { session, state, exception ->
        if (session == null) return@StatusCallback
        if (state != null) {
            when (state) {
                SessionState.OPENED -> makeMeRequest(session)
                SessionState.CLOSED_LOGIN_FAILED -> {
                    try {
                        if (isAvatarAllowed) {
                            showFacebookError()
                        }
                    } catch (ex: Exception) {
                        Logger.error(TAG, "CLOSED_LOGIN_FAILED " + ex.toString())
                    }

                }
                else -> {
                }
            }
        }
    }

    private var countryCode: String? = null
    private var identityPhone: String? = null
    private var passcodeTitle: TextView? = null
    private var passcodeDesc: TextView? = null


    private var mAccountIcon: ImageView? = null
    private var mEditPhoto: TextView? = null
    private var mEditInfo: View? = null
    private var hasPassword = false

    private val mRecentCallsListener = View.OnClickListener { openCabinet() }

    private val mEditPhotoClickListener: (View) -> Unit = { v -> showPhotoDialog() }

    /**
     * Runs at construction, before any view exists, so it only loads the stored own profile and
     * the owner id. A missing profile leaves mProfileImage empty.
     */
    init {
        mProfileModel = zangiProfileService.getMyProfile()
        if (mProfileModel != null) {
            mProfileImage = mProfileModel?.img ?: ""
        }
        ownerId = PhoneNumberUtils.getOwnerId("")
        setFragmentTag(TAG)
        setScreenTab(BaseScreenFragment.ScreenTab.BALANCE_FRAGMENT)
    }

    private fun showFacebookError() {
        showCustomAlert(R.string.my_account_fb_error)
    }

    fun setPhotoEditPending(photoEditPending: Boolean) {
        isPhotoEditPending = photoEditPending
    }

    fun isPhotoEditPendingFlag(): Boolean {
        return isPhotoEditPending
    }

    fun isFromRegistrationFlag(): Boolean {
        return isFromRegistration
    }

    private fun logoutAction() {
        DialogUtils.showAlert(context, Any(), StorageAlertView.AlertType.DELETE_USER_HISTORE, object : StorageAlertView.AlertDelegate {
            override fun onItemSelected(itemStr: String) {
                // The alert reports the chosen button text, which is matched against the
                // upper-cased delete and keep labels. Deleting history logs out only from its
                // completion callback; keeping history logs out at once. The alert is dismissed in
                // every case, including an unmatched item.
                if (getString(R.string.delete_history).uppercase() == itemStr) {
                    isAvatarAllowed = false
                    DimensionUtils.deleteAllHistory(activity, false, object : OnCompleteListener {
                        override fun onComplete() {
                            logout(activity)
                        }
                    })
                } else if (getString(R.string.keep_history).uppercase() == itemStr) {
                    logout(activity)
                }
                DialogUtils.dismissAlert()
            }

            override fun onItemListSelected(strList: List<String>) {

            }

        })
    }

    /**
     * Does nothing if the activity is already gone. Otherwise it shows progress and clears the
     * "continue" flag, then hands the teardown to LogoutTask on the shared AsyncTask pool so the
     * UI thread is not blocked.
     */
    private fun logout(mActivity: Activity?) {
        if (mActivity == null) {
            return
        }
        showProgressDialog()
        getConfigurationService().putBoolean("continue", false, true)
        AsyncTask.THREAD_POOL_EXECUTOR.execute(LogoutTask(mActivity))
    }

    /**
     * Only valid in the registration flow. It throws when the fragment is detached or hosted by an
     * activity that is not a RegistrationActivity.
     */
    val registrationActivity: RegistrationHost
        get() = (activity as RegistrationActivity?)!!

    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        // Runs after every edit to either name field. Under username login, Continue is enabled
        // only when both names contain a character other than a space, so "Ann" with " " keeps it
        // disabled. Otherwise any non-empty field just sets the Continue label.
        override fun afterTextChanged(editable: Editable) {
            val firstName = mFirstNameEdittext!!.text.toString()
            val lastName = mLastNameEdittext!!.text.toString()
            if (CallAvailability.isUsernameLogin()) {
                mContinueButton!!.isEnabled = !(TextUtils.isEmpty(firstName.replace(" ", "")) || TextUtils.isEmpty(lastName.replace(" ", "")))
            } else if (!firstName.isEmpty() || !lastName.isEmpty()) {
                mContinueButton!!.text = resources.getString(R.string.continue_txt)
            }
        }
    }

    /**
     * Order matters here. The argument is read first because it picks the layout, then the shared
     * views are looked up, the avatar is drawn from the stored file, and last the receivers are
     * registered.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View
        if (arguments != null) {
            isFromRegistration = arguments!!.getBoolean("is_from_registration", false)
        }
        if (isFromRegistration) {
            view = inflater.inflate(R.layout.add_profile, container, false)
            registrationActivity.setToolbarVisibility(true)
            registrationActivity.setBackIconVisibility(false)

            val userName = PhoneNumberUtils.getOwnerId("")
            val engine = Engine.getInstance()
            val profileService = engine.zangiProfileService
            // Requests the profile for the owner id. In this flow, the load-profile receiver
            // registered further down fills the name fields and avatar when its broadcast arrives.
            profileService.requestProfile(userName)
        } else {
            view = inflater.inflate(R.layout.screen_my_account, container, false)
            setHasOptionsMenu(true)
            layoutVerifyPhoneNumber = view.findViewById(R.id.layout_verify_phone_number)!!
            verifyPhoneIcon = view.findViewById(R.id.tv_verify_phone_icon)!!
            virtualNetworkTitle = view.findViewById(R.id.virtual_network_title)
            virtualNetworkDesc = view.findViewById(R.id.virtual_network_desc)
        }
        // Nullable cast: a layout without the picker gives null, and the calls on it are then
        // skipped.
        val facebookProfilePicker = view.findViewById<View>(R.id.facebook_profile_picker) as? LinearLayout
        mEditPhoto = view.findViewById<View>(R.id.edit_photo) as TextView
        mEditInfo = view.findViewById<View>(R.id.edit_info_container)
        mFirstNameEdittext = view.findViewById<View>(R.id.edit_first_name) as EditText
        mLastNameEdittext = view.findViewById<View>(R.id.edit_last_name) as EditText
        mPictureProgress = view.findViewById<View>(R.id.progress_bar_rel) as RelativeLayout
        mAccountIcon = view.findViewById<View>(R.id.account_icon_id) as ImageView

        mEditPhoto!!.setOnClickListener(mEditPhotoClickListener)

        if (!isFromRegistration) {
            if (AppConstants.facebookLoginEnabled) {
                facebookProfilePicker?.setOnClickListener {
                    // API 15 and later call callOnClick, which runs the button's listener
                    // directly; older versions use performClick.
                    if (Build.VERSION.SDK_INT >= 15) {
                        mLoginButton?.callOnClick()
                    } else {
                        mLoginButton?.performClick()
                    }
                }
            } else {
                facebookProfilePicker?.visibility = View.GONE
            }

            passcodeTitle = view.findViewById<View>(R.id.pass_code_title) as TextView
            passcodeDesc = view.findViewById<View>(R.id.pass_code_text_desc) as TextView

            // Must run after passcodeTitle and passcodeDesc are found, because it writes to both
            // through non-null assertions.
            updatePasscodeTexts()

            val setPasscodeContainer = view.findViewById<View>(R.id.pass_code_container)!!

            if (AppConstants.passwordSettingsEnabled) {
                setPasscodeContainer.setOnClickListener {
                    val intent = Intent(context, RegistrationActivity::class.java)
                    intent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationScreen.RESET_PASSWORD)
                    intent.putExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", true)
                    startActivityForResult(intent, RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE)
                }
            } else {
                setPasscodeContainer.visibility = View.GONE
            }

            mAccountContainer = view.findViewById<View>(R.id.account_container)

            // The screen opens in view mode: edit fields hidden, account container shown.
            setEditMode(false)

            // Splitting this single literal on commas gives a one-element list, so
            // "public_profile" is the only read permission requested.
            val permissions = ArrayList(listOf(*"public_profile".split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
            mLoginButton = view.findViewById<View>(R.id.login_with_facebook_original_button) as LoginButton
            mLoginButton?.setApplicationId(resources.getString(R.string.app_id))
            mLoginButton?.setFragment(this)
            mLoginButton?.setReadPermissions(permissions)
            mLoginButton?.setSessionStatusCallback(mSessionStatusCallback)
            mLoginButton?.setOnErrorListener { exception ->
                showCustomAlert(R.string.my_account_fb_error)
                Logger.info(TAG, "PROF_ILE onError Exeption = " + exception.toString())
            }

            val mLogoutBtn = view.findViewById<View>(R.id.sign_out_btn) as RelativeLayout
            val mAccount = view.findViewById<View>(R.id.account) as TextView
            myAccaountFirstName = view.findViewById<View>(R.id.account_id) as TextView
            // Tapping the name toggles edit mode the same way the menu item does, and passes that
            // item so its icon and title follow the mode. Before onCreateOptionsMenu has run the
            // item is null, and only the fields change.
            myAccaountFirstName!!.setOnClickListener { profileEdit(editProfileMenuItem, false) }
            val mRecentCalls = view.findViewById<View>(R.id.my_recent_calls)!!
            val mVitualNetworkLayout = view.findViewById<View>(R.id.virtual_network_layout) as RelativeLayout
            val mRecentCallsTextView = view.findViewById<View>(R.id.my_recent_calls_text)!!
            // Shows the username for username logins; otherwise shows the number with a leading
            // plus.
            mAccount.text = if (CallAvailability.isUsernameLogin()) CallAvailability.getUsername() else "+" + CallAvailability.getNumber()
            mLogoutBtn.setOnClickListener { logoutAction() }

            mVitualNetworkLayout.visibility = View.GONE

            if (AppConstants.recentCallsEnabled) {
                mRecentCalls.visibility = View.VISIBLE
                mRecentCallsTextView.visibility = View.VISIBLE
                val line = view.findViewById<View>(R.id.divider_line_0)!!
                line.visibility = View.VISIBLE
                mRecentCalls.setOnClickListener(mRecentCallsListener)
                mRecentCallsTextView.setOnClickListener(mRecentCallsListener)
            } else {
                mRecentCalls.visibility = View.GONE
                mRecentCallsTextView.visibility = View.GONE
                val line = view.findViewById<View>(R.id.divider_line_0)!!
                line.visibility = View.GONE
            }

            layoutVerifyPhoneNumber.visibility = View.GONE
        } else {

            mContinueButton = view.findViewById<View>(R.id.continue_btn) as Button
            ButtonUtils.setButtonColors(mContinueButton, activity, R.color.app_main_color,
                    R.color.app_main_color_transparent_50)
            if (CallAvailability.isUsernameLogin()) {
                mContinueButton!!.isEnabled = false
                mContinueButton!!.text = resources.getString(R.string.continue_txt)
            }
            // Continue reloads the profile by owner id and saves the typed names. It then tells
            // the registration host to finish with a result and records that all registration
            // pages were passed.
            mContinueButton!!.setOnClickListener {
                mProfileModel = zangiProfileService.getProfile(ownerId)
                // setEditMode is never called in this layout, so isEditMode is false and
                // profileEdit goes straight to its save branch.
                profileEdit(null, true)

                registrationActivity.show(RegistrationActivity.RegistrationScreen.FINISH_ACTIVITY_WITH_RESULT)
                getConfigurationService().putBoolean("isPassedAllRegistrationPages", true, true)
            }
            mFirstNameEdittext!!.addTextChangedListener(mTextWatcher)
            mLastNameEdittext!!.addTextChangedListener(mTextWatcher)
            mFirstNameEdittext!!.setOnEditorActionListener(mEditorActionListener)
            mLastNameEdittext!!.setOnEditorActionListener(mEditorActionListener)
        }
        // Fills the fields from the profile loaded at construction. In registration this runs
        // before the requested profile has arrived.
        updateNameFields(mProfileModel)
        if (mProfileModel != null) {
            // The avatar file lives under the profile directory, in a folder named by owner id. A
            // non-empty hash with the file present decodes and rounds that file. A hash without
            // the file starts a download, but only for states 1, 5 and 2. No hash, or no profile,
            // shows the default picture with the add label.
            val profileImage = StoragePaths.profileDir + ownerId + "/avatar.png"
            photoUri = Uri.parse(profileImage)
            val hash = mProfileModel?.img
            if (hash != null && !hash.isEmpty()) {
                if (zangiProfileService.hasAvatar(ownerId, true)) {
                    val imageOptions = BitmapFactory.Options()
                    imageOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    imageOptions.outHeight = mAccountIcon!!.layoutParams.height
                    imageOptions.outWidth = mAccountIcon!!.layoutParams.width
                    val bitmap = BitmapFactory.decodeFile(profileImage, imageOptions)
                    // decodeFile gives null for an unreadable file; the icon and label are then
                    // left as the layout set them.
                    if (bitmap != null) {
                        val retImage = FileUtils.getRoundedBitmap(bitmap, 0)
                        mAccountIcon!!.setImageBitmap(retImage)
                        mEditPhoto!!.setText(R.string.my_account_photo_edit)
                    }
                } else {
                    when (mProfileModel!!.state) {
                        1, 5, 2 -> zangiProfileService.downloadAvatar(mProfileModel, ownerId, "avatar")
                    }
                }
            } else {
                mAccountIcon!!.setImageResource(R.drawable.default_contact_avatar_big)
                mEditPhoto!!.setText(R.string.string_add)
            }
        } else {
            mAccountIcon!!.setImageResource(R.drawable.default_contact_avatar_big)
            mEditPhoto!!.setText(R.string.string_add)
        }

        // Acts only on broadcasts for this owner id. A broadcast carrying a picture type reloads
        // the profile and, when it is marked deleted, restores the default avatar and add label.
        // Any other broadcast delivers a new picture: it keeps the hash, marks the photo changed,
        // draws the file, and saves at once if an edit is pending.
        mProfilePictureReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                val userKey = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER")
                if (userKey == null || userKey != ownerId) {
                    return
                }
                if (intent.hasExtra("com.x2one.flow.PROFILE_PICTURE_TYPE")) {
                    mProfileModel = Engine.getInstance().zangiProfileService.getMyProfile()
                    if (intent.hasExtra("com.x2one.flow.PROFILE_PICTURE_IS_DELETEED")) {
                        val deleted = intent.getBooleanExtra("com.x2one.flow.PROFILE_PICTURE_IS_DELETEED", false)
                        mPictureProgress!!.visibility = View.GONE
                        if (deleted) {
                            mAccountIcon!!.setImageResource(R.drawable.default_contact_avatar_big)
                            mEditPhoto!!.setText(R.string.string_add)
                        }
                    }
                } else {

                    mPictureProgress!!.visibility = View.GONE
                    val profilePicUri = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_URI")
                    if (intent.hasExtra("com.x2one.flow.PROFILE_PICTURE_HASH")) {
                        mProfileImage = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_HASH") ?: ""
                    }
                    photoUri = Uri.parse(profilePicUri)
                    isPhotoChanged = true
                    val imageOptions = BitmapFactory.Options()
                    imageOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    imageOptions.outHeight = mAccountIcon!!.layoutParams.height
                    imageOptions.outWidth = mAccountIcon!!.layoutParams.width
                    val retImage = FileUtils.getRoundedBitmap(BitmapFactory.decodeFile(photoUri?.path, imageOptions), 0)
                    mAccountIcon!!.setImageBitmap(retImage)
                    if (isFromRegistration) {
                        mContinueButton!!.text = resources.getString(R.string.continue_txt)
                    }
                    // A broadcast without a hash keeps the previous mProfileImage, and the label
                    // follows that older value.
                    if (!mProfileImage.isEmpty()) {
                        mEditPhoto!!.setText(R.string.my_account_photo_edit)
                    } else {
                        mEditPhoto!!.setText(R.string.string_add)
                    }

                    if (isPhotoEditPending) {
                        handleEditDone()
                    }
                }
            }
        }

        // Registration-only receiver. For this owner's broadcast it hides the progress, keeps any
        // hash, draws the delivered picture and fills both name fields. Those setText calls also
        // trigger mTextWatcher, which re-checks Continue.
        mLoadProfileReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val userKey = intent
                        .getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER")
                if (userKey == null || userKey != ownerId) {
                    return
                }
                mPictureProgress!!.visibility = View.GONE
                val profilePicUri = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_URI")
                if (intent.hasExtra("com.x2one.flow.PROFILE_PICTURE_HASH")) {
                    mProfileImage = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_HASH") ?: ""
                }
                val retImage = FileUtils.getRoundedBitmap(DimensionUtils.decodeBitmap(profilePicUri), 0)
                mAccountIcon!!.setImageBitmap(retImage)
                mFirstNameEdittext!!.setText(intent.getStringExtra("com.x2one.flow.LOAD_PROFILE_AT_FIRST_NAME"))
                mLastNameEdittext!!.setText(intent.getStringExtra("com.x2one.flow.LOAD_PROFILE_AT_FIRST_LAST_NAME"))
                if (isFromRegistration) {
                    mContinueButton!!.text = resources.getString(R.string.continue_txt)
                }
            }
        }
        // Receivers are registered on the activity, so onDestroyView has to unregister them under
        // exactly the same condition.
        if (isFromRegistration) {
            activity?.registerReceiver(mLoadProfileReceiver, IntentFilter(
                    "com.x2one.flow.LOAD_PROFILE_AT_FIRST"))
        }
        activity?.registerReceiver(mProfilePictureReceiver, IntentFilter(
                "com.x2one.flow.PROFILE_PICTURE_INTENT"))
        // If the user has an image, the tap opens ProfileImageActivity, whose result returns as
        // REQUEST_PHOTO_PICKER. Otherwise it opens the photo dialog and marks the edit pending, so
        // a picture arriving later is saved without a Done tap.
        mAccountIcon!!.setOnClickListener {
            if (hasProfileImage(null, ownerId)) {
                val intent = Intent(activity, ProfileImageActivity::class.java)
                val bundle = Bundle()
                bundle.putString("profile_image", "profile_image")
                intent.putExtras(bundle)
                intent.putExtra("com.x2one.flow.PROFILE_IMAGE_KEY", ownerId)
                startActivityForResult(intent, REQUEST_PHOTO_PICKER)
            } else {
                showPhotoDialog()
                isPhotoEditPending = true
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        if (isFromRegistration) {
            // The registration screen focuses the first name field with the keyboard each time it
            // resumes.
            showKeyboard(mFirstNameEdittext!!)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.my_account, menu)
        // Kept so that a tap on the name can update this item's icon and title too.
        editProfileMenuItem = menu?.findItem(R.id.edit_profile)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val i = item?.itemId
        if (i != null && i == R.id.edit_profile) {
            // Using the menu item drops any pending photo edit, so a later picture broadcast does
            // not save by itself.
            isPhotoEditPending = false
            profileEdit(item, false)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks up the user info under the country code joined to the stored phone, for example "1"
     * and "5550100" give "15550100". A password status other than 1 counts as having a password;
     * missing info counts as none. The titles are picked from that result.
     */
    private fun updatePasscodeTexts() {
        countryCode = PhoneNumberUtils.getCountryCode()
        identityPhone = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
        val info = ZangiApplication.getInstance().zangiCommonStorageService.getUserInfo(countryCode + identityPhone)
        hasPassword = false
        if (info != null) {
            hasPassword = info.getPasswordStatus() != 1
        }
        if (hasPassword) {
            passcodeTitle!!.setText(R.string.my_account_change_password_title)
            passcodeDesc!!.setText(R.string.my_account_change_password_desc)
        } else {
            passcodeTitle!!.setText(R.string.my_account_set_password_title)
            passcodeDesc!!.setText(R.string.my_account_set_password_desc)
        }
    }


    /**
     * The display name decides which branch runs. If it is non-empty and a profile exists, the
     * fields get the profile's own first and last names, with null shown as empty. An empty
     * display name clears both fields. A non-empty display name with a null profile changes
     * nothing. The settings layout also updates its title line.
     */
    private fun updateNameFields(profileModel: Profile?) {
        var firstname: String? = ProfileNames.getDisplayName(profileModel, "")
        var lastname: String? = ""
        if (firstname != null && !firstname.isEmpty()) {
            if (null != profileModel) {
                lastname = if (null == profileModel.lastName) "" else profileModel.lastName
                firstname = if (null == profileModel.firstName) "" else profileModel.firstName
                if (!isFromRegistration) {
                    myAccaountFirstName!!.text = ProfileNames.getDisplayName(mProfileModel,
                            getString(R.string.your_name))
                }

                mFirstNameEdittext!!.setText(firstname)
                mLastNameEdittext!!.setText(lastname)
            }
        } else {
            if (!isFromRegistration) {
                myAccaountFirstName!!.text = resources.getString(R.string.your_name)
            }

            mFirstNameEdittext!!.setText("")
            mLastNameEdittext!!.setText("")
        }

    }

    /**
     * Toggles or completes editing. Outside the done path, under username login it refuses to
     * toggle while either name is blank after removing spaces, and otherwise flips isEditMode. The
     * new mode picks the branch below: leaving edit mode saves, entering it shows the confirm icon
     * and the keyboard and forgets earlier photo changes. The done path never toggles, so it saves
     * only while isEditMode is already false.
     */
    private fun profileEdit(item: MenuItem?, isDoneClick: Boolean) {
        if (!isDoneClick) {
            if (CallAvailability.isUsernameLogin()) {
                val firstname = mFirstNameEdittext!!.text.toString().replace(" ", "")
                if (TextUtils.isEmpty(firstname)) {
                    return
                }
                val lastname = mLastNameEdittext!!.text.toString().replace(" ", "")
                if (TextUtils.isEmpty(lastname)) {
                    return
                }
            }
            setEditMode(!isEditMode)
        } else {
            Logger.error(TAG, "profileEditDoneClickFunctional ->  } else {")
            if (mProfileModel == null && !isDoneClick) {
                Logger.error(TAG, "profileEditDoneClickFunctional ->  if (myProfile == null) {")
                zangiProfileService.saveProfile(null as Profile?)
                return
            }
        }
        if (!isEditMode) {
            if (item != null) {
                item.setIcon(R.drawable.ic_editor)
                item.setTitle(R.string.edit)
            }
            hideKeyboard(mFirstNameEdittext!!)
            val firstname = mFirstNameEdittext!!.text?.toString() ?: ""
            val lastname = mLastNameEdittext!!.text?.toString() ?: ""

            var isTheResChanges = false

            if (mProfileModel != null) {
                // A null stored name never equals a field's text, even an empty one, so here it
                // always counts as a change.
                if (firstname == mProfileModel!!.firstName && lastname == mProfileModel!!.lastName) {
                    isTheResChanges = false
                } else {
                    isTheResChanges = true
                    mProfileModel!!.firstName = firstname
                    mProfileModel!!.lastName = lastname
                }

                // The hash is copied in every time, so a deleted photo reaches the save as an
                // empty string.
                mProfileModel!!.img = mProfileImage
            } else {
                // With no profile yet, a new one keyed by the owner id is compared against the
                // fields in the same way.
                mProfileModel = Profile(ownerId)
                if (firstname == mProfileModel!!.firstName && lastname == mProfileModel!!.lastName) {
                    isTheResChanges = false
                } else {
                    isTheResChanges = true
                    mProfileModel!!.firstName = firstname
                    mProfileModel!!.lastName = lastname
                }
                mProfileModel!!.img = mProfileImage
            }
            updateNameFields(mProfileModel)

            // Unchanged names with no photo change send nothing. Changed names alone get state 4,
            // a local save and the name update. A photo change takes the image branch and saves
            // locally, with no updateProfile call even if the names changed too, then resets
            // isPhotoChanged.
            if (!isPhotoChanged && isTheResChanges) {
                Logger.error(TAG, "profileEditDoneClickFunctional -> !isphotochange && istherechanges")
                mProfileModel!!.state = 4
                zangiProfileService.saveProfile(mProfileModel)
                zangiProfileService.updateProfile(mProfileModel!!.firstName, mProfileModel!!.lastName, mProfileModel!!.img, false)
            } else if (isPhotoChanged) {
                if (mProfileModel!!.img != null) {
                    mProfileModel!!.state = 3
                    zangiProfileService.clearImageCache(mProfileModel!!.key)
                    Engine.getInstance().zangiProfileService.uploadImage(mProfileModel, StoragePaths.profileDir + "temp/image.png", ownerId, "image")
                } else {
                    mProfileModel!!.state = 6
                    zangiProfileService.clearImageCache(mProfileModel!!.key)
                    zangiProfileService.deleteImage(mProfileModel, mProfileModel!!.key, "avatar")
                    zangiProfileService.deleteImage(mProfileModel, mProfileModel!!.key, "image")
                }
                zangiProfileService.saveProfile(mProfileModel)
                isPhotoChanged = false
            }

        } else {
            if (item != null) {
                item.setIcon(R.drawable.confirm)
                item.setTitle(R.string.done_btn)
            }
            showKeyboard(mFirstNameEdittext!!)
            // Entering edit mode starts with no photo change, so only pictures chosen during this
            // edit are saved.
            isPhotoChanged = false
        }
    }

    /**
     * Same save rules as the leaving-edit-mode branch of profileEdit, but without touching edit
     * mode or the menu item. It runs for saves triggered by a picture broadcast or by a delete
     * from ProfileImageActivity.
     */
    private fun handleEditDone() {
        hideKeyboard(mFirstNameEdittext!!)
        val firstname = mFirstNameEdittext!!.text.toString()
        val lastname = mLastNameEdittext!!.text.toString()

        var isTheResChanges = false

        if (mProfileModel != null) {
            // Null stored names become empty first, so unlike profileEdit, a null name next to an
            // empty field is not a change.
            if (mProfileModel!!.firstName == null) {
                mProfileModel!!.firstName = ""
            }
            if (mProfileModel!!.lastName == null) {
                mProfileModel!!.lastName = ""
            }
            if (mProfileModel!!.firstName == firstname && mProfileModel!!.lastName == lastname) {
                isTheResChanges = false
            } else {
                isTheResChanges = true
                mProfileModel!!.firstName = firstname
                mProfileModel!!.lastName = lastname
            }
            mProfileModel!!.img = mProfileImage
        } else {
            mProfileModel = Profile(ownerId)
            if (mProfileModel!!.firstName == null) {
                mProfileModel!!.firstName = ""
            }
            if (mProfileModel!!.lastName == null) {
                mProfileModel!!.lastName = ""
            }
            if (mProfileModel!!.firstName == firstname && mProfileModel!!.lastName == lastname) {
                isTheResChanges = false
            } else {
                isTheResChanges = true
                mProfileModel!!.firstName = firstname
                mProfileModel!!.lastName = lastname
            }
            mProfileModel!!.img = mProfileImage
        }
        updateNameFields(mProfileModel)

        if (!isPhotoChanged && isTheResChanges) {
            mProfileModel!!.state = 4
            zangiProfileService.saveProfile(mProfileModel)
            zangiProfileService.updateProfile(mProfileModel!!.firstName, mProfileModel!!.lastName, mProfileModel!!.img, false)
        } else if (isPhotoChanged) {
            if (mProfileModel!!.img != null) {
                mProfileModel!!.state = 3
                zangiProfileService.clearImageCache(mProfileModel!!.key)
                Engine.getInstance().zangiProfileService.uploadImage(mProfileModel, StoragePaths.profileDir + "temp/image.png", ownerId, "image")
            } else {
                mProfileModel!!.state = 6
                zangiProfileService.clearImageCache(mProfileModel!!.key)
                zangiProfileService.deleteImage(mProfileModel, mProfileModel!!.key, "avatar")
            }
            zangiProfileService.saveProfile(mProfileModel)
            isPhotoChanged = false
        }
    }

    /**
     * Edit mode shows the edit-photo label, as add or edit according to mProfileImage, plus the
     * name fields, and hides the account container; view mode does the reverse. mAccountContainer
     * is absent in registration, hence the null-safe calls.
     */
    private fun setEditMode(isEdit: Boolean) {
        if (isEdit) {
            isEditMode = true
            if (!mProfileImage.isEmpty()) {
                mEditPhoto!!.setText(R.string.my_account_photo_edit)
            } else {
                mEditPhoto!!.setText(R.string.string_add)
            }
            mEditPhoto!!.visibility = View.VISIBLE
            mEditInfo!!.visibility = View.VISIBLE
            mAccountContainer?.visibility = View.GONE

        } else {
            isEditMode = false
            mEditPhoto!!.visibility = View.GONE
            mEditInfo!!.visibility = View.GONE
            mAccountContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * The gallery screen returns its pick to onActivityResult under REQUEST_PICK_IMAGE.
     */
    private fun openGallery() {
        val openFrom = GalleryOpenType.SELECT_IMAGE_FOR_PROFILE
        getScreenService().showGallery(this, openFrom, REQUEST_PICK_IMAGE, null)
    }

    private fun chooseFromGallery() {
        // The gallery opens either now, when checkPermissions returns true, or later, when its
        // callback reports true. A false callback does nothing further.
        if(PermissionHelper.checkPermissions(activity, 1007, true, object : PermissionHelper.PermissionResultCallback{
                    override fun onResult(list: java.util.ArrayList<Pair<String, Boolean>>, b: Boolean) {
                        if(b) {
                            openGallery()
                        }
                    }
                })) {
            openGallery()
        }
    }

    private fun takePhoto() {
        // Same pattern as chooseFromGallery, opening the camera under REQUEST_TAKE_PHOTO.
        if(PermissionHelper.checkPermissions(activity, 1011, true, object : PermissionHelper.PermissionResultCallback{
                    override fun onResult(list: java.util.ArrayList<Pair<String, Boolean>>, b: Boolean) {
                        if(b) {
                            openCamera(REQUEST_TAKE_PHOTO)
                        }
                    }
                })){
            openCamera(REQUEST_TAKE_PHOTO)
        }
    }

    private fun showPhotoDialog() {
        val builder = DialogUtils.getAlertDialogBuilder(activity)
        builder.setTitle(R.string.profile_photo_alert_titile)
        // The delete option exists only when a hash is set, so index 2 can be picked only then.
        val items = if (!mProfileImage.isEmpty())
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo),
                    getString(R.string.delete_photo))
        else
            arrayOf<CharSequence>(getString(R.string.take_photo), getString(R.string.choose_photo))
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> takePhoto()
                1 -> chooseFromGallery()
                // Deletion here changes only local state and the icon. It is sent by the next save
                // through profileEdit.
                2 -> {
                    isPhotoChanged = true
                    mProfileImage = ""
                    mAccountIcon!!.setImageResource(R.drawable.default_contact_avatar_big)
                    mEditPhoto!!.setText(R.string.string_add)
                }
            }
        }

        // Cancelling the dialog drops the pending edit, so a picture broadcast arriving later is
        // not saved automatically.
        builder.setOnCancelListener { isPhotoEditPending = false }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // Resized after show() to the app-wide dialog width, with the height wrapping its content.
        dialog.window!!.setLayout(AppConstants.dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyStyle(dialog)
    }

    private fun openCabinet() {
        // The username is the owner id with the country code's length cut from the front: country
        // "1" and owner id "15550100" give "5550100". An owner id shorter than the code makes
        // substring throw.
        val phone = PhoneNumberUtils.getOwnerId("")
        val passwrod = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        val country = PhoneNumberUtils.getCountryCode()
        val url = "https://cabinet.example/login/loginr?username=" +
                phone.substring(country.length, phone.length) +
                "&password=" + Uri.encode(passwrod) + "&country=" + country + "&uri_string=recents"
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun openCamera(requestCode: Int) {

        // Without external storage the camera does not open and no progress is shown.
        if (!FileUtils.isExternalStorageAvailable()) {
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The camera writes directly to temp/avatar.png under the profile directory.
        // mCurrentPhotoPath keeps that path for onActivityResult, which reads the file from it
        // rather than from the result intent.
        val storageDir = File(StoragePaths.profileDir + "temp")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val photoFile = File(storageDir.path + "/" + "avatar.png")
        mCurrentPhotoPath = photoFile.absolutePath


        var photoURI: Uri? = null
        // File URIs are used up to API 23. Newer versions need a content URI from the app's
        // FileProvider authority, because passing a file URI to another app throws from API 24.
        if (Build.VERSION.SDK_INT <= 23)
            photoURI = Uri.fromFile(photoFile)
        else
            photoURI = FileProvider.getUriForFile(activity!!, "com.x2one.flow.provider", photoFile)

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 3568813L)
        takePictureIntent.putExtra("return-data", true)
        // Starts only if some app can handle the capture intent; otherwise the failure is only
        // logged and no result arrives.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            startActivityForResult(takePictureIntent, requestCode)
        } else {
            Logger.error(TAG, "Activity with action " + MediaStore.ACTION_IMAGE_CAPTURE + " not found")
        }
    }

    /**
     * Unsupported image types stop here with a message and the progress hidden. Otherwise a square
     * crop into cropFile starts, and its result arrives as Crop.REQUEST_CROP.
     */
    private fun cropImage(uri: Uri) {
        if (!FileUtils.isSupportedImageType(uri.path)) {
            showInfoMessage(context?.getString(R.string.not_supported_image_type))
            mPictureProgress!!.visibility = View.GONE
            return
        }
        Crop.of(uri, Uri.fromFile(cropFile)).asSquare().start(activity, this)
    }


    /**
     * A successful crop passes the cropped file's path to uploadAvatar, and the progress stays
     * visible until the profile-picture broadcast hides it. A cancelled crop deletes the file and
     * hides the progress.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        if (resultCode == Activity.RESULT_OK) {
            val path = Crop.getOutput(result).path
            zangiProfileService.uploadAvatar(path)
        } else if (resultCode != Crop.RESULT_ERROR) {
            deleteCropFile()
            mPictureProgress!!.visibility = View.GONE
        }
    }

    /**
     * Each read creates the temp directory if needed and returns the same fixed file, so each crop
     * overwrites the previous one.
     */
    private val cropFile: File
        get() {
            val storageDir = File(StoragePaths.tempDir)
            if (!storageDir.exists()) {
                storageDir.mkdirs()
            }
            return File(storageDir.path + "/" + "cropped")
        }

    private fun deleteCropFile() {
        val storageDir = File(StoragePaths.tempDir)
        if (storageDir.exists()) {
            val file = File(storageDir.path + "/" + "cropped")
            if (file.exists()) {
                file.delete()
            }
        }
    }

    /**
     * Must mirror the registrations made in onCreateView, because unregistering a receiver that
     * was never registered throws IllegalArgumentException.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The load-profile receiver is registered only in the registration flow
        if (isFromRegistration && mLoadProfileReceiver != null) {
            activity?.unregisterReceiver(mLoadProfileReceiver)
        }
        activity?.unregisterReceiver(mProfilePictureReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook session results are forwarded only in the settings layout, where the login
        // button exists.
        if (!isFromRegistration) {
            Session.getActiveSession()?.onActivityResult(activity, requestCode, resultCode, data)
        }
        Logger.info(TAG, "onActivityResult")
        try {
            // Every branch runs inside the try, so any exception is logged and hides the progress.
            // A gallery result is cropped only when the returned file exists.
            if (requestCode == REQUEST_PICK_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    mPictureProgress!!.visibility = View.VISIBLE
                    val path = data?.getStringExtra("com.x2one.flow.PHOTO_URI")
                    val file = File(path)
                    if (file.exists()) {
                        val uri = Uri.fromFile(file)
                        cropImage(uri)
                    }
                }
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                mPictureProgress!!.visibility = View.VISIBLE
                // mCurrentPhotoPath was set by openCamera. A cancelled capture deletes any partial
                // file and hides the progress before returning.
                val imageFile = File(mCurrentPhotoPath)
                val contentUri = Uri.fromFile(imageFile)
                if (resultCode != Activity.RESULT_OK) {
                    if (imageFile.exists()) {
                        imageFile.delete()
                    }
                    mPictureProgress!!.visibility = View.GONE
                    return
                }
                Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)

                cropImage(contentUri)
            } else if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    // Only SHOW_HOME_SCREEN, returned after a successful password flow, refreshes
                    // the passcode texts; other results are ignored.
                    if (data!!.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                        val result = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as AppController
                        Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + result.name)
                        when (result) {
                            AppController.SHOW_HOME_SCREEN -> updatePasscodeTexts()
                            else -> {
                            }
                        }
                    }
                }
            } else if (requestCode == REQUEST_PHOTO_PICKER) {
                if (resultCode == Activity.RESULT_OK) {
                    val path = data?.getStringExtra("com.x2one.flow.PHOTO_URI")
                    // One result can carry a picked path, a delete marker and a camera path, and
                    // each is handled on its own, in that order. A path leads to cropping and
                    // marks the edit pending. The delete marker clears the hash and icon and saves
                    // at once through handleEditDone.
                    val cameraPath = data?.getStringExtra("take_photo")
                    if (path != null) {
                        Logger.info(TAG, "onActivityResult URI = " + path)
                        val file = File(path)
                        if (file.exists()) {
                            val uri = Uri.fromFile(file)
                            cropImage(uri)
                        }
                        isPhotoEditPending = true
                    }
                    if (data?.getStringExtra("delete") != null && data!!.getStringExtra("delete") == "delete") {
                        isPhotoChanged = true
                        mProfileImage = ""
                        mAccountIcon!!.setImageResource(R.drawable.default_contact_avatar_big)
                        handleEditDone()
                    }
                    if (cameraPath != null) {
                        mPictureProgress!!.visibility = View.VISIBLE
                        val contentUri = Uri.fromFile(File(cameraPath))

                        Logger.debug(TAG, "!!!!!mCurrentPhotoPath=" + mCurrentPhotoPath)
                        Logger.debug(TAG, "!!!!!contentUri.getPath() = " + contentUri.path)
                        cropImage(contentUri)
                        isPhotoEditPending = true
                    }
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                handleCropResult(resultCode, data!!)
            }

        } catch (ex: Exception) {
            Logger.error(TAG, "Error during capture from camera e = " + ex.message)
            mPictureProgress!!.visibility = View.GONE
        }

    }

    /**
     * Runs the Facebook me-request asynchronously. With a user, it fills the name fields and title
     * from the full name and stores the id and names through setFacebookInfo. The session is
     * logged out after every response, with or without a user.
     */
    private fun makeMeRequest(session: Session?) {
        // Make an API call to get user data and define a
        // new callback to handle the response.
        Request.newMeRequest(session) { user, response ->
            if (user != null) {
                val profileId = user.id
                val fullName = user.name
                val middleName = user.middleName
                var firstname = ""
                var lastname = ""


                // Splits on single spaces: the first part becomes the first name and the second
                // the last name. A double space leaves an empty second part, so the third is used
                // instead: "Ann  Lee" gives "Ann" and "Lee". For "Ann Marie Lee" the last name is
                // "Marie".
                val nameParts = fullName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (nameParts.size > 0) {
                    firstname = nameParts[0]
                    if (nameParts.size > 1) {
                        lastname = nameParts[1]
                        if (lastname == "") {
                            if (nameParts.size > 2) {
                                lastname = nameParts[2]
                            }
                        }
                    }
                }

                mFirstNameEdittext!!.setText(firstname)
                mLastNameEdittext!!.setText(lastname)
                myAccaountFirstName!!.setText(fullName)
                Logger.info(TAG, "PROF_ILE userId = " + profileId + " firstname = " + firstname
                        + " lastname = " + lastname + " name = " + fullName + " middlename = " + middleName)
                zangiProfileService.setFacebookInfo(profileId, firstname, lastname)
            }

            ZangiMainApplication.callFacebookLogout(activity)
        }.executeAsync()
    }

}
