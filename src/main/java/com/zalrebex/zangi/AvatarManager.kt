/*
 * Loads avatar bitmaps for contacts, recent groups and chat entries, and falls back to letter
 * tiles built from names when no picture is found. It also holds screen selection state that other
 * screens set and read through plain accessors. The first access to the object runs init, which
 * builds a broadcast receiver and event observers and registers them. When a profile picture
 * changes, they drop cached bitmaps, remove stale profile folders and send a per-contact update
 * broadcast. loadAvatarOrInitials looks for the full profile image, then the profile thumbnail,
 * then the system contact photo, and only then a letter tile.
 */
package com.zalrebex.zangi

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.DisplayMetrics
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.EventCenter
import com.zalrebex.zangi.core.common.AvatarDefaults
import com.zalrebex.zangi.core.common.validation.NumberValidator
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ProfileNames
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.cache.AvatarCache
import com.zalrebex.zangi.screens.images.LetterTileProvider
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.DimensionUtils
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

/**
 * Loads contact avatars (or initials placeholders) and keeps avatar related UI state.
 */
object AvatarManager {

    /** The object itself, as Java and Kotlin callers name it. */
    @JvmField
    val instance: AvatarManager = this

    /** Set once the contacts tab has loaded its list. */
    var isContactsLoaded = false

    /** Row of the selected recent group in the recents list, when one was picked there. */
    var zangiRecentGroupPosition: Int? = null

    /**
     * Bitmap stored and returned by the accessors below; nothing else in this object reads or
     * changes it, and clearState leaves it alone.
     */
    private var avatarBitmap: Bitmap? = null

    fun getAvatarBitmap():Bitmap?
    {
        return avatarBitmap
    }

    fun setAvatarBitmap(bitmap:Bitmap?) {
        avatarBitmap = bitmap
    }

    /**
     * Contact chosen on a screen; clearState resets it to null.
     */
    private var selectedContact: ZangiContact? = null

    fun setSelectedContact(contact:ZangiContact?) {
        selectedContact = contact
    }

    fun getSelectedContact():ZangiContact? {
        return selectedContact
    }

    /**
     * Contact id chosen on a screen; clearState resets it to null.
     */
    private var selectedExtId: Long? = null

    fun setSelectedExtId(extId:Long?) {
        selectedExtId = extId
    }

    var currentSms: SmsConversation? = null
        /**
         * Renamed JVM accessors stop the property's generated getCurrentSms/setCurrentSms from
         * clashing with the explicit functions of the same names declared below.
         */
        @JvmName("currentSmsValue") get
        @JvmName("setCurrentSmsValue") set

    fun setCurrentSms(sms:SmsConversation?) {
        currentSms = sms
    }

    fun getCurrentSms():SmsConversation? {
        return currentSms
    }

    private var recentContact: RecentGroup? = null

    fun setRecentContact(recent:RecentGroup?) {
        recentContact = recent
    }

    /**
     * Second name for setRecentContact; both write the same field.
     */
    fun setRecentGroup(recent:RecentGroup?) = setRecentContact(recent)

    fun getRecentContact():RecentGroup? {
        return recentContact
    }

    private var avatarSize: Int? = null

    fun setAvatarSize(size:Int?) {
        avatarSize = size
    }

    fun getAvatarSize():Int? {
        return avatarSize
    }

    /**
     * Flag kept for callers; clearState resets it to false.
     */
    private var removedFromMap = false

    fun setRemovedFromMap(removed:Boolean) {
        removedFromMap = removed
    }

    fun getRemovedFromMap():Boolean {
        return removedFromMap
    }

    private var currentItem: MultiSelectListItem? = null

    fun setCurrentItem(item:MultiSelectListItem?) {
        currentItem = item
    }

    fun getCurrentItem():MultiSelectListItem? {
        return currentItem
    }

    private var currentChat: ContactInfo? = null

    fun setCurrentChat(chat:ContactInfo?) {
        currentChat = chat
    }

    fun getCurrentChat():ContactInfo? {
        return currentChat
    }

    /**
     * Flag kept for callers; clearState does not reset it.
     */
    private var avatarsUpdating = false

    fun setAvatarsUpdating(updating:Boolean) {
        avatarsUpdating = updating
    }

    fun getAvatarsUpdating():Boolean {
        return avatarsUpdating
    }

    /**
     * Assigned in registerEventListeners, which init calls before registering; reading it any
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var singleContactUpdateUIReceiver: BroadcastReceiver

    /**
     * Its toString() is used as the log tag in the receiver.
     */
    private val classRef = AvatarManager::class

    /**
     * Runs once, on the first access to the object, so listeners exist from then until the process
     * ends; registerEventListeners must come first because it creates the receiver registered
     * below.
     */
    init {
        registerEventListeners()
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.x2one.flow.PROFILE_PICTURE_INTENT")
        intentFilter.addAction("com.x2one.flow.updateContactAfterNativeChange")
        intentFilter.addAction("com.x2one.flow.REMOVE_SINGLE_PROFILE_AVATAR_FROM_CACHE")
        // From Android 13, a receiver registered at runtime takes an export flag;
        // RECEIVER_NOT_EXPORTED stops other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ZangiApplication.getContext().registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter), Context.RECEIVER_NOT_EXPORTED)
        } else {
            ZangiApplication.getContext().registerReceiver(singleContactUpdateUIReceiver, IntentFilter(intentFilter))
        }
    }

    private fun registerEventListeners() {
        singleContactUpdateUIReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
            // A missing number extra becomes an empty string, so the isEmpty check below skips the
            // whole update.
            val userNumber = intent.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER") ?: ""
            var isRemoveFromMap = intent.getBooleanExtra("com.x2one.flow.PROFILE_PICTURE_IS_REMOVE_FROM_MAP", false)
            // A sender can ask for removal outright; the cached avatar of the matching contact is
            // keyed by its extId, and only positive ids are cleared.
            if (isRemoveFromMap) {
                val contact = findContactByNumber(userNumber)
                if (contact != null && contact.extId > 0) {
                    AvatarImageView.clearAvatarCache(contact.extId.toString())
                }
            }
            if (!TextUtils.isEmpty(userNumber)) {
                Logger.debug(classRef.toString(), "initBroadcastForUpdateSingleItem number = $userNumber")
                val profile: Profile? = ProfileNames.getInstance().getProfile(userNumber)
                // A missing profile or one with no image counts as a removed picture, so the
                // stored profile folder is deleted and removal is reported.
                if (TextUtils.isEmpty(profile?.img)) {
                    isRemoveFromMap = true
                    // Null when the number would resolve outside the profile root, so nothing
                    // outside it is deleted.
                    val profileDir = profileDirectory(userNumber)
                    if (profileDir != null) {
                        FileUtils.deleteDirectory(profileDir)
                    }
                }

                // Listeners hear of removal only when it was asked for or found above; the cache
                // clear, contact refresh, update broadcast and conversation refresh below run for
                // every non-empty number.
                if (isRemoveFromMap) {
                    AvatarCache.getListener()?.onAvatarRemoved(userNumber)
                }
                AvatarImageLoader.removeFromCaches(userNumber)
                // The contact service is given the number with a leading plus added, e.g. "37499"
                // becomes "+37499".
                Engine.getInstance().contactService.updateContact("+$userNumber")
                sendSingleContactAvatarUpdate(userNumber)
                ConversationManager.refreshAvatar(userNumber)
            }
            }
        }

        // The payload is a number string; caches may hold it raw or normalized, so both forms are
        // dropped, and the normalized form only when normalizing gives a result.
        EventCenter.addObserver(this, EventCenter.EventName.REMOVE_BITMAP_FROM_CACHE) { event ->
            AvatarImageLoader.removeFromCaches(event as String)
            val parse = PhoneNumberUtils.normalizeNumber(event, PhoneNumberUtils.getCountryCode(), true)
            if (parse != null) {
                AvatarImageLoader.removeFromCaches(parse)
            }
        }

        // The payload must be a Long contact id; the cache is keyed by its string form.
        EventCenter.addObserver(this, EventCenter.EventName.CONTACT_CHANGED) { event ->
            AvatarImageView.clearAvatarCache((event as Long).toString())
        }

        // The user's own avatar is cached under the number itself, while other people's avatars
        // are cached under their contact's extId, so the key is picked by comparing with the
        // user's number.
        EventCenter.addObserver(this, EventCenter.EventName.PROFILE_CHANGED) { event ->
            val bundle = event as Intent
            val profileNumber = bundle.getStringExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER")
            if (profileNumber == AvatarDefaults.getUserNumber()) {
                AvatarImageView.clearAvatarCache(profileNumber)
            } else {
                val contact = findContactByNumber(profileNumber)
                if (contact != null) {
                    AvatarImageView.clearAvatarCache(contact.extId.toString())
                }
            }
        }
    }

    /**
     * Builds the profile folder for a number and returns it only if its canonical path lies
     * strictly inside the canonical profile root. For example, "../x" resolves beside the root and
     * gives null, and an empty number gives the root itself, which fails the separator check and
     * also gives null. The check only passes when PROFILE_DIR ends in a separator, as the other
     * path joins in this object also assume. An IOException from canonicalization gives null.
     */
    private fun profileDirectory(number: String): File? {
        return try {
            val base = File(StoragePaths.PROFILE_DIR).canonicalFile
            val dir = File(StoragePaths.PROFILE_DIR + number).canonicalFile
            if (dir.path.startsWith(base.path + File.separator)) dir else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Broadcasts the number under the same extra key the receiver above reads, so listeners can
     * redraw the avatar of that one contact.
     */
    fun sendSingleContactAvatarUpdate(number: String) {
        val updateIntent = Intent("com.x2one.flow.UPDATE_SINGLE_CONTACT_AVATAR")
        updateIntent.putExtra("com.x2one.flow.PROFILE_PICTURE_USER_NUMBER", number)
        ZangiApplication.getContext().sendBroadcast(updateIntent)
    }

    /**
     * Resets the per-screen selections only; avatarBitmap, avatarSize, currentItem,
     * avatarsUpdating, isContactsLoaded and zangiRecentGroupPosition keep their values.
     */
    fun clearState() {
        currentChat = null
        selectedContact = null
        selectedExtId = null
        currentSms = null
        cachedNumber = null
        recentContact = null
        removedFromMap = false
    }

    fun release() {
    }


    /**
     * Returns a bitmap, a flag and an empty string. The flag is false only when a rounded letter
     * tile was built, and true otherwise, including when the bitmap is null. A null or unsupported
     * item falls through to Triple(null, true, ""). photoWidth only reaches the system-contacts
     * lookup, and initialsSize only reaches the tile.
     */
    fun loadAvatarOrInitials(item: Any?,text: String?,photoWidth: Int,initialsSize: Int,context: Context):Triple<Bitmap?,Boolean,String>{
        var avatarBitmap1: Bitmap? = null
        // Starts at 0 and is passed to the tile provider as its key; when the id can't be derived
        // it becomes null and falls back to 0.
        var extId: Long? = 0L
        var initials: String = ""
        // Every return@let below leaves only this block, so execution goes on to the tile step
        // with whatever initials were set.
        item?.let {
                obj ->
            when (obj) {
                is RecentGroup -> {
                    if (obj.displayNumber != null) {
                        // The id is derived from the number without its plus, e.g. "+37499123456"
                        // gives 37499123456, and any non-numeric text gives null.
                        extId = obj.displayNumber?.replace("+", "")?.toLongOrNull()
                        // The full image.png is preferred and turned by its stored rotation; if it
                        // can't be decoded, the avatar.png thumbnail is used and the profile is
                        // requested again.
                        val avatarImage = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.displayNumber + "/image.png", BitmapFactory.Options())
                        if (avatarImage == null) {
                            avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.displayNumber + "/avatar.png", BitmapFactory.Options())
                            Engine.getInstance().profileService.requestProfile(obj.displayNumber)
                        } else {
                            avatarBitmap1 = FileUtils.rotateBitmap(avatarImage, FileUtils.getImageRotation(StoragePaths.PROFILE_DIR + obj.displayNumber + "/image.png"))
                        }
                    }
                    // Profile initials replace any set earlier. If no bitmap was found yet, a
                    // non-empty img means avatar.png under the profile key is decoded, and a null
                    // or empty img requests the avatar instead.
                    val p = Engine.getInstance().profileService.getProfile(obj.displayNumber)
                    if (p != null) {
                        val ini = initialsFromProfile(p)
                        if (ini != null) {
                            initials = ini
                        }
                        if (avatarBitmap1 == null) {
                            if (p.img != null) {
                                if (p.img!!.isNotEmpty()) {
                                    avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + p.key + "/avatar.png", BitmapFactory.Options())
                                } else {
                                    Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                                }
                            } else {
                                Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                            }
                        }
                    }
                }
                is ZangiContact -> {
                    // For contacts, ppUriSuffix names the profile folder, and the fallbacks run in
                    // this order: stored images, profile thumbnail, system contact photo,
                    // initials.
                    extId = obj.extId
                    if (obj.ppUriSuffix != null) {
                        val avatarImage = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.ppUriSuffix + "/image.png", BitmapFactory.Options())
                        if (avatarImage == null) {
                            avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                        } else {
                            avatarBitmap1 = FileUtils.rotateBitmap(avatarImage, FileUtils.getImageRotation(StoragePaths.PROFILE_DIR + obj.ppUriSuffix + "/image.png"))
                        }
                    }
                    if (avatarBitmap1 == null) {
                        var ppUriSuffix = ""
                        if (obj.ppUriSuffix != null) {
                            ppUriSuffix = obj.ppUriSuffix!!
                        }
                        var p: Profile? = null
                        // An empty suffix skips the profile lookup, leaving p null for the number
                        // branch below.
                        if (!TextUtils.isEmpty(ppUriSuffix)) {
                            p = Engine.getInstance().profileService.getProfile(ppUriSuffix)
                        }
                        if (p != null) {
                            if (p.img != null) {
                                if (p.img!!.isNotEmpty()) {
                                    avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + p.key + "/avatar.png", BitmapFactory.Options())
                                } else {
                                    Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                                }
                            } else {
                                Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                            }
                        }
                        if (avatarBitmap1 == null) {
                            avatarBitmap1 = obj.extId?.let { getAvatarBitmapFromContacts(it, photoWidth, context) }
                        }
                        if (avatarBitmap1 == null) {
                            // With both names set, a first character that is neither a digit nor a
                            // letter (e.g. "#") gives a blank " " initial. Otherwise the initials
                            // are the first characters of both names, e.g. "John", "Smith" gives
                            // "JS". If the last name starts with a non-letter, only the first
                            // initial is kept, e.g. "John", "42" gives "J".
                            if (!TextUtils.isEmpty(obj.firstName) && !TextUtils.isEmpty(obj.lastName)) {
                                if (nonDigitPattern.matcher(obj.firstName!!.trim()[0].toString()).matches()) {
                                    if (!Character.isLetter(obj.firstName!!.trim()[0])) {
                                        initials = " "
                                        return@let
                                    }
                                }
                                initials = obj.firstName!![0].toString() + obj.lastName!![0].toString()
                                if (!Character.isLetter(obj.lastName!!.trim()[0])) {
                                    initials = "" + obj.firstName!![0]
                                }
                            } else if (!TextUtils.isEmpty(obj.firstName) && !NumberValidator.isNumber(obj.name.replace("+", ""))) {
                                if (nonDigitPattern.matcher(obj.firstName!!.trim()[0].toString()).matches()) {
                                    if (!Character.isLetter(obj.name.trim()[0])) {
                                        initials = " "
                                        return@let
                                    }
                                }
                                // dropLastWhile removes only trailing empty pieces; a double space
                                // leaves an empty second piece, which the isEmpty check below
                                // skips.
                                val initialsArray = obj.name.trim().split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (initialsArray.isNotEmpty()) {
                                    if (!TextUtils.isEmpty(initialsArray[0])) {
                                        initials = initialsArray[0][0].toString()
                                    }
                                    if (initialsArray.size > 1) {
                                        if (!TextUtils.isEmpty(initialsArray[1])) {
                                            if (Character.isLetter(initialsArray[1][0].toString()[0])) {
                                                initials += initialsArray[1][0].toString()
                                            }
                                        }
                                    }
                                }
                            } else if (NumberValidator.isNumber(obj.displayNameWithoutNumber.replace("+", ""))) {
                                val uri = PhoneNumberUtils.normalizeNumber(obj.displayNameWithoutNumber, PhoneNumberUtils.getCountryCode(), false)
                                if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(ppUriSuffix)) {
                                    if (uri!!.contains(ppUriSuffix)) {
                                        if (p != null) {
                                            if (!TextUtils.isEmpty(p.firstName)) {
                                                if (nonDigitPattern.matcher(p.firstName!!.trim()[0].toString()).matches()) {
                                                    if (!Character.isLetter(p.firstName!!.trim()[0])) {
                                                        initials = " "
                                                    } else {
                                                        initials = p.firstName!![0].toString()
                                                    }
                                                } else {
                                                    initials = p.firstName!![0].toString()
                                                }
                                            }
                                            if (!TextUtils.isEmpty(p.lastName)) {
                                                if (Character.isLetter(p.lastName!![0])) {
                                                    initials += p.lastName!![0].toString()
                                                }
                                            }
                                        }
                                    } else {
                                        initials = obj.displayNameWithoutNumber[0].toString()
                                    }
                                } else {
                                    initials = obj.displayNameWithoutNumber[0].toString()
                                }
                            }
                        }
                    }
                }
                is ContactInfo -> {
                    if (obj.displayNumber != null) {
                        // An extId of -1 means none is set, so the id is derived from the number
                        // with its plus removed instead.
                        extId = if (obj.extId != (-1).toLong()) {
                            obj.extId
                        } else {
                            obj.displayNumber?.replace("+", "")?.toLongOrNull()
                        }
                        val con = ZangiEngine.getInstance().contactStorage.getContactByExtId(extId)
                        // The stored contact's profile folder is tried first, then the folder
                        // named by the display number; each prefers image.png and otherwise uses
                        // avatar.png with a profile request.
                        if (con != null && con.ppUriSuffix != null) {
                            val avatarImage = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + con.ppUriSuffix + "/image.png", BitmapFactory.Options())
                            if (avatarImage == null) {
                                avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + con.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                                Engine.getInstance().profileService.requestProfile(con.ppUriSuffix)
                            } else {
                                avatarBitmap1 = FileUtils.rotateBitmap(avatarImage, FileUtils.getImageRotation(StoragePaths.PROFILE_DIR + con.ppUriSuffix + "/image.png"))
                            }
                        }
                        if (avatarBitmap1 == null) {
                            val avatarImage = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.displayNumber + "/image.png", BitmapFactory.Options())
                            if (avatarImage == null) {
                                avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + obj.displayNumber + "/avatar.png", BitmapFactory.Options())
                                Engine.getInstance().profileService.requestProfile(obj.displayNumber)
                            } else {
                                avatarBitmap1 = FileUtils.rotateBitmap(avatarImage, FileUtils.getImageRotation(StoragePaths.PROFILE_DIR + obj.displayNumber + "/image.png"))
                            }
                        }
                    }
                    // With a profile, its initials and thumbnail rules apply as in the
                    // recent-group case; without one, initials come from the chat name.
                    val p = Engine.getInstance().profileService.getProfile(obj.displayNumber)
                    if (p != null) {
                        val ini = initialsFromContactInfoProfile(p)
                        if (ini != null) {
                            initials = ini
                        }
                        if (avatarBitmap1 == null) {
                            if (p.img != null) {
                                if (p.img!!.isNotEmpty()) {
                                    avatarBitmap1 = BitmapFactory.decodeFile(StoragePaths.PROFILE_DIR + p.key + "/avatar.png", BitmapFactory.Options())
                                } else {
                                    Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                                }
                            } else {
                                Engine.getInstance().profileService.requestProfileAvatar(p.key, true)
                            }
                        }
                    } else if (!TextUtils.isEmpty(obj.name)) {
                        // A first character that is a symbol gives a blank initial; a digit or
                        // letter goes on to the word split below.
                        if (nonDigitPattern.matcher(obj.name!!.trim()[0].toString()).matches()) {
                            if (!Character.isLetter(obj.name!!.trim()[0])) {
                                initials = " "
                                return@let
                            }
                        }

                        val initialsArray = obj.name!!.trim().split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                        initials = initialsArray[0][0].toString()
                        if (initialsArray.size > 1) {
                            if (!TextUtils.isEmpty(initialsArray[1])) {
                                if (Character.isLetter(initialsArray[1][0].toString()[0])) {
                                    initials += initialsArray[1][0].toString()
                                }
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
        // A tile is built only when no bitmap was found and initials are non-empty; a blank " "
        // still counts and yields a tile. The tile is rounded, and the flag is false.
        if (avatarBitmap1 == null && !TextUtils.isEmpty(initials)) {
            val bitmap = LetterTileProvider(context, true).createAvatar(initials, extId ?: 0L, initialsSize)
            return Triple(DimensionUtils.getRoundedBitmap(bitmap!!)!!, false, "")
        }
        return Triple(avatarBitmap1, true, "")
    }
        // Matches strings without any digit
        private val nonDigitPattern = Pattern.compile("[^0-9]*")

        /**
         * Returns null when firstName is empty. With both names set, it gives the first characters
         * of each even if the last one is not a letter, e.g. "Ann", "2nd" gives "A2". With only a
         * first name, up to two word initials are taken from it. A leading symbol in firstName
         * gives " ".
         */
        private fun initialsFromProfile(p: Profile): String? {
        var result: String? = null
        if (!TextUtils.isEmpty(p.firstName) && !TextUtils.isEmpty(p.lastName)) {
            if (nonDigitPattern.matcher(p.firstName!!.trim()[0].toString()).matches()) {
                if (!Character.isLetter(p.firstName!!.trim()[0])) {
                    return " "
                }
            }

            result = p.firstName!![0].toString() + p.lastName!![0].toString()
        } else if (!TextUtils.isEmpty(p.firstName)) {

            if (nonDigitPattern.matcher(p.firstName!!.trim()[0].toString()).matches()) {
                if (!Character.isLetter(p.firstName!!.trim()[0])) {
                    return " "
                }
            }

            val initialsArray = p.firstName!!.trim().split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            result = initialsArray[0][0].toString()
            if (initialsArray.size > 1) {
                if (!TextUtils.isEmpty(initialsArray[1])) {
                    if (Character.isLetter(initialsArray[1][0].toString()[0])) {
                        result += initialsArray[1][0].toString()
                    }
                }
            }

        }
        return result
    }

        /**
         * Same as initialsFromProfile, except that a last name starting with a non-letter is
         * dropped, so "Ann", "2nd" gives "A".
         */
        private fun initialsFromContactInfoProfile(p: Profile): String? {
        var result: String? = null
        if (!TextUtils.isEmpty(p.firstName) && !TextUtils.isEmpty(p.lastName)) {
            if (nonDigitPattern.matcher(p.firstName!!.trim()[0].toString()).matches()) {
                if (!Character.isLetter(p.firstName!!.trim()[0])) {
                    return " "
                }
            }

            result = if (!Character.isLetter(p.lastName!![0])) {
                p.firstName!![0].toString()
            } else {
                p.firstName!![0].toString() + p.lastName!![0].toString()
            }
        } else if (!TextUtils.isEmpty(p.firstName)) {

            if (nonDigitPattern.matcher(p.firstName!!.trim()[0].toString()).matches()) {
                if (!Character.isLetter(p.firstName!!.trim()[0])) {
                    return " "
                }
            }

            val initialsArray = p.firstName!!.trim().split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            result = initialsArray[0][0].toString()
            if (initialsArray.size > 1) {
                if (!TextUtils.isEmpty(initialsArray[1])) {
                    if (Character.isLetter(initialsArray[1][0].toString()[0])) {
                        result += initialsArray[1][0].toString()
                    }
                }
            }

        }
        return result
    }

    /**
     * Reads the system Contacts photo for the contact id, preferring the high-resolution one. It
     * returns null when the contact has no photo or when any exception is thrown, in which case
     * the stack trace is printed.
     */
    fun getAvatarBitmapFromContacts(contactId: Long,outWidth: Int,context: Context): Bitmap? {
        var bitmap : Bitmap? = null
        try {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)
            if (input != null) {
                val options = BitmapFactory.Options()
                options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                options.outWidth = outWidth
                options.outHeight = options.outWidth
                bitmap = BitmapFactory.decodeStream(input,null, options)
                input.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Reset by clearState.
     */
    private var cachedNumber: String? = null

    /**
     * Returns null for a null or empty number; otherwise it returns the first cached contact with
     * a number whose email, number, fullNumber or e164Number equals it exactly, so "+37499" and
     * "37499" don't match each other.
     */
    fun findContactByNumber(number: String?): ZangiContact? {
        return number?.takeIf { it.isNotEmpty() }?.let { n ->

            val matchesContactNumber: (ZangiNumber) -> Boolean = { contactNumber ->
                contactNumber.email == n ||
                        contactNumber.number == n ||
                        contactNumber.fullNumber == n ||
                        contactNumber.e164Number == n
            }

            val matchesContact: (ZangiContact) -> Boolean = { contact ->
                contact.numbers.any(matchesContactNumber)
            }

            val cache = ZangiEngine.getInstance().contactService.contactCache
            // The scan runs while holding the cache's lock, so code that locks the same object
            // can't change the contact list during the search.
            synchronized(cache.lock) {
                ZangiEngine.getInstance().contactService.contactCache.contacts.firstOrNull {
                    matchesContact(it)
                }
            }
        }
    }
}
