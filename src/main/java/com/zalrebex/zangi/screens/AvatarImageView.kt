/*
 * A custom View that draws one bitmap and loads a circular contact or group avatar into it.
 * loadAvatar cancels the view's previous AvatarLoadTask and fills a WorkerItem with weak
 * references to the context and the view. The task either runs through HomeActivity's UI thread or
 * is posted to the shared queue. The task first resolves an id. It then tries, in turn, a saved
 * PNG, profile avatar files, the device contact photo, a letter tile and finally a default
 * drawable. It hands the result to setBitmapToView on the UI thread unless it was cancelled first.
 * Most results are scaled to the size type, clipped to a circle and written back as PNG files
 * under DATA_PATH + "Contacts/" + id. deleteAvatars and clearAvatarCache remove those files.
 */
package com.zalrebex.zangi.screens

import android.content.ContentUris
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Looper
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.view.View

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.PermissionHelper
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.items.ConversationListItem
import com.zalrebex.zangi.screens.images.LetterTileProvider
import com.zalrebex.zangi.utils.BitmapCache
import com.zalrebex.zangi.utils.LooperThread
import com.x2one.flow.R
import org.jetbrains.anko.runOnUiThread

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

/**
 * Holds at most one pending load in task. Each loadAvatar call with a usable argument cancels it,
 * so a reused view ends up showing only the latest request's avatar.
 */
open class AvatarImageView constructor(context: Context): View(context) {
    var task: AvatarLoadTask? = null
    var avatarSizeType: AvatarSizeType = AvatarSizeType.SMALL
    /**
     * The view redraws only when the new value's hashCode differs from the current one. Setting
     * null over null, or the same bitmap again, does nothing.
     */
    var bitmap: Bitmap? = null
        set(value) {
            if (this.bitmap?.hashCode() != value?.hashCode()) {
                field = value
                invalidate()
            }
        }

    /**
     * When set, a null bitmap passed to setBitmapToView shows this resource instead of clearing
     * the view.
     */
    var defaultImageResId: Int? = null
    /**
     * Decoded from defaultImageResId on first need and kept afterwards. Changing defaultImageResId
     * later does not decode it again.
     */
    private var defaultBitmap: Bitmap? = null
    private val paint = Paint()

    /**
     * Entry point for load results. A null bitmap falls back to the default resource when one is
     * set, and otherwise clears the view through the bitmap setter.
     */
    open fun setBitmapToView(bitmap: Bitmap?) {
        if (this.defaultImageResId != null && bitmap == null) {
            if (this.defaultImageResId != null) {
                if (this.defaultBitmap == null) {
                    defaultBitmap = BitmapFactory.decodeResource(getResources(), this.defaultImageResId!!)
                }
                this.bitmap = defaultBitmap
            }
        } else {
            this.bitmap = bitmap
        }
    }

    /** Shows the drawable [resId] (0 clears), as [imageResource] does. */
    fun setImageResource(resId: Int) {
        imageResource = resId
    }

    /**
     * Converts the drawable into a bitmap. A BitmapDrawable's own bitmap is used directly, and any
     * other drawable is rendered at its intrinsic size. A value of 0 clears the view.
     */
    var imageResource: Int = 0
        /**
         * The property setter would otherwise get the JVM name setImageResource(int), which
         * clashes with the function above.
         */
        @JvmName("applyImageResource")
        set(value) {
            field = 0
            if (value == 0) {
                bitmap = null
            } else {
                var drawable: Drawable? = ContextCompat.getDrawable(context, value)
                // Below Lollipop the drawable is wrapped and mutated, so it no longer shares state
                // with other users of the same resource.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    drawable = DrawableCompat.wrap(drawable!!).mutate()
                }
                if (drawable is BitmapDrawable) {
                    bitmap = drawable.bitmap
                } else {
                    val d = drawable!!
                    // The drawable must report a positive intrinsic width and height, because
                    // createBitmap rejects sizes of zero or less.
                    bitmap = Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap!!)
                    d.setBounds(0, 0, canvas.width, canvas.height)
                    d.draw(canvas)
                }
            }
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Copied to a local so the null check holds for the draw call, since the property can be
        // set again between the two.
        val bitmap = bitmap
        if (bitmap != null) {
            // Drawn at its own pixel size from the top-left corner with no scaling to the view
            // bounds. Load results are already scaled to getSizePixels for the size type.
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }
    }

    /**
     * Loads the avatar by contact id. The id is turned into a string and used directly as the file
     * key, without a number lookup.
     */
    fun loadAvatar(contactId: Long) {
        task?.cancel()
        val workerItem = WorkerItem()
        workerItem.contactId = contactId
        workerItem.contextRef = WeakReference(context)
        workerItem.viewRef = WeakReference(this)
        // The size type is captured now. Changing avatarSizeType later does not affect this load.
        workerItem.sizeType = avatarSizeType
        task = AvatarLoadTask(workerItem)
        // Activity.runOnUiThread runs the task at once when called on the UI thread and otherwise
        // posts it. Without HomeActivity, or when the list wants background loading, the task goes
        // to the shared queue instead.
        if (HomeActivity.getInstance() != null && !ConversationListItem.shouldLoadInBackground()) {
            HomeActivity.getInstance().runOnUiThread(task!!)
        } else {
            queue.post(task!!)
        }
    }

    /**
     * Loads the avatar by phone number or group id. A null number returns before cancelling, so an
     * earlier pending load can still deliver its bitmap.
     */
    fun loadAvatar(number: String?, isGroup: Boolean = false) {
        number ?: return
        task?.cancel()
        val workerItem = WorkerItem()
        workerItem.number = number
        workerItem.group = isGroup
        workerItem.contextRef = WeakReference(context)
        workerItem.viewRef = WeakReference(this)
        workerItem.sizeType = avatarSizeType
        task = AvatarLoadTask(workerItem)
        if (HomeActivity.getInstance() != null && !ConversationListItem.shouldLoadInBackground()) {
            HomeActivity.getInstance().runOnUiThread(task!!)
        } else {
            queue.post(task!!)
        }
    }

    companion object {
        /**
         * Target pixel size for each size type. It is used for the decode options and for every
         * createScaledBitmap call before clipping.
         */
        fun getSizePixels(sizeType: AvatarSizeType): Int {
            return when (sizeType) {
                AvatarSizeType.SMALL -> ViewUtils.dpToPx(40)
                AvatarSizeType.MIDDLE -> ViewUtils.dpToPx(50)
                AvatarSizeType.BIG -> ViewUtils.dpToPx(57)
            }
        }

        /**
         * Deletes the three size variants. A missing file just makes File.delete return false, and
         * the directory itself is left in place.
         */
        fun deleteAvatars(id: String?) {
            id ?: return
            File(buildAvatarPath(id, AvatarSizeType.BIG)).delete()
            File(buildAvatarPath(id, AvatarSizeType.MIDDLE)).delete()
            File(buildAvatarPath(id, AvatarSizeType.SMALL)).delete()
        }

        /**
         * Drops the avatars saved for [id], so the next load builds them again. It runs on the
         * loads' queue, after the loads already under way, so none of them saves an older avatar
         * back.
         */
        fun clearAvatarCache(id: String?) = queue.post(Runnable { deleteAvatars(id) })

        /**
         * Same as clearAvatarCache, so the deletion is queued rather than done at once.
         */
        fun removeAvatar(id: String?) = clearAvatarCache(id)

        enum class AvatarSizeType {
            SMALL, MIDDLE, BIG
        }

        /**
         * Base file names. With buildAvatarPath, id "42" and SMALL give DATA_PATH +
         * "Contacts/42/avatar_small.png".
         */
        fun getSizeName(sizeType: AvatarSizeType): String {
            return when (sizeType) {
                AvatarSizeType.SMALL -> "avatar_small"
                AvatarSizeType.MIDDLE -> "avatar_middle"
                AvatarSizeType.BIG -> "avatar_big"
            }
        }

        /**
         * One queue shared by every AvatarImageView and by clearAvatarCache.
         */
        val queue: LooperThread = LooperThread("AvatarImageView")

        /**
         * The context and view are held weakly, so a queued task does not keep a closed screen or
         * a dropped view in memory. If either has been collected, the task finishes but delivers
         * nothing.
         */
        class WorkerItem {
            var contextRef: WeakReference<Context>? = null
            var viewRef: WeakReference<AvatarImageView>? = null

            // run() may fill this in when a number resolves to a cached contact with an extId.
            // That switches loadBitmap to its contact branch.
            var contactId: Long? = null
            var number: String? = null
            val cacheable: Boolean = false
            var group = false
            var sizeType: AvatarSizeType = AvatarSizeType.SMALL
        }

        /**
         * A single-use load that can run on the main thread or on the queue thread. Cancellation
         * is only a flag, and run() checks it between its stages.
         */
        class AvatarLoadTask internal constructor(private val workerItem: WorkerItem) : Runnable {
            private var workerThread: Thread? = null
            /**
             * Atomic because cancel() is usually called from the UI thread while run() may be
             * working on the queue thread.
             */
            private val cancelled = AtomicBoolean(false)

            override fun run() {
                // The thread is recorded only off the main thread, so that cancel() interrupts a
                // queue thread and never the UI thread. Thread.interrupted() clears any interrupt
                // flag left by an earlier task on the same thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    workerThread = Thread.currentThread()
                    Thread.interrupted()
                }

                if (cancelled.get()) return

                var bitmap: Bitmap? = null
                var resources: Resources? = null
                // For example, contactId 42 gives "42". Number "12345" with a cached contact whose
                // extId is 42 gives "42" and sets contactId. Without such a contact it gives
                // "12345", and with neither field set it gives "".
                val avatarId = if (workerItem.contactId != null) {
                    workerItem.contactId.toString()
                } else if (workerItem.number != null) {
                    val contact = ZangiEngine.getInstance().contactService.contactCache.contactsByNumber[workerItem.number!!]
                    val extId = contact?.extId
                    if (extId != null) {
                        workerItem.contactId = extId
                        extId.toString()
                    } else {
                        workerItem.number!!
                    }
                } else {
                    ""
                }

                if (cancelled.get()) return

                val options: BitmapFactory.Options = BitmapFactory.Options()
                options.outWidth = getSizePixels(workerItem.sizeType)
                options.outHeight = getSizePixels(workerItem.sizeType)
                options.inSampleSize = 1
                // inPurgeable and inInputShareable let the system reclaim decoded pixel memory,
                // and they only matter below Lollipop.
                if (Build.VERSION.SDK_INT < 21) {
                    options.inPurgeable = true
                    options.inInputShareable = true
                }

                // An empty id means neither field was set. The big default drawable is then
                // decoded as is, without being scaled, clipped or saved.
                if (avatarId != "") {
                    // load from cache
                    bitmap = BitmapFactory.decodeFile(buildAvatarPath(avatarId, workerItem.sizeType), options)

                    bitmap = loadBitmap()
                } else {
                    resources = workerItem.contextRef?.get()?.resources
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.default_contact_avatar_big)
                }

                if (workerItem.cacheable && avatarId != "" && bitmap != null) {
                    // save to cache
                    BitmapCache.putBitmap(avatarId, bitmap!!)
                }

                if (cancelled.get()) return

                // Delivered through the context's UI thread, so nothing happens once the context
                // is gone. The flag is checked again there because cancel() can run between the
                // post and its execution. A null result leaves the view as it is.
                workerItem.contextRef?.get()?.runOnUiThread {
                    if (cancelled.get()) return@runOnUiThread
                    if (bitmap != null) {
                        workerItem.viewRef?.get()?.setBitmapToView(bitmap)
                    }
                }
            }

            /**
             * Tries avatar sources in order and returns the first one found. Except for the early
             * default and an already saved file, each result goes through cacheAvatar, so it comes
             * back scaled and circular.
             */
            private fun loadBitmap(): Bitmap? {
                if (workerItem.number == null && workerItem.contactId == null) {
                    val resources = workerItem.contextRef?.get()?.resources
                    return BitmapFactory.decodeResource(resources, R.drawable.default_contact_avatar_big)
                }
                var title: String? = null

                // Group avatars live under PROFILES_PATH and all others under DATA_PATH, each at
                // <path><id>/avatar.png.
                val AVATAR_PATH = if (workerItem.group) StoragePaths.PROFILES_PATH else StoragePaths.DATA_PATH
                // The key used for saved files and passed to the letter tile provider. It is the
                // contact id when there is one, otherwise the number.
                val number = if (workerItem.contactId != null) {
                    workerItem.contactId?.toString()
                } else {
                    workerItem.number
                } ?: ""

                // check contact
                if (workerItem.contactId != null) {
                    val zngiContact = ZangiEngine.getInstance().contactService.contactCache.getContactById(workerItem.contactId!!)

                    if (zngiContact != null) {
                        // A file already saved for this id and size is returned unchanged, because
                        // it was scaled and clipped when it was written.
                        var contactPhoto: Bitmap? = BitmapFactory.decodeFile(buildAvatarPath(number, workerItem.sizeType))
                        if (contactPhoto != null) {
                            return contactPhoto
                        }

                        title = zngiContact.getDisplayNameWithoutNumber()
                        if (zngiContact.numbers != null && zngiContact.numbers.size > 0) {
                            for (nbr in zngiContact.numbers) {
                                // A number equal to this literal uses the app icon. contactPhoto
                                // is null on entry, since the saved-file check returned otherwise,
                                // so the next check returns that icon.
                                if (nbr.getFullNumber() == "flow") {
                                    contactPhoto = BitmapFactory.decodeResource(workerItem.contextRef?.get()?.resources, R.drawable.zangi_icon)
                                }

                                if (contactPhoto != null) {
                                    return cacheAvatar(number, contactPhoto)
                                }

                                val profile = ZangiEngine.getInstance().profileService.getProfile(nbr.getFullNumber())
                                // A profile with state 2 is searched for an avatar file. Any other
                                // profile only supplies a display name when the contact has none.
                                if (profile != null && profile.state == 2) {
                                    if (title == null || title == "") {
                                        title = profile.displayName
                                    }
                                    contactPhoto = BitmapFactory.decodeFile(AVATAR_PATH + nbr.getFullNumber() + "/avatar.png", BitmapFactory.Options())
                                    if (contactPhoto != null) {
                                        // The image is rotated by the orientation that FileUtils
                                        // reads from the same file before it is saved.
                                        contactPhoto = FileUtils.rotateBitmap(contactPhoto, FileUtils.getOrientation(AVATAR_PATH + nbr.getFullNumber() + "/avatar.png"))
                                        return cacheAvatar(number, contactPhoto)
                                    }
                                } else if (profile != null){
                                    if (title == null || title == "") {
                                        title = profile.displayName
                                    }
                                }

                                // a title that only repeats the number is not used for the letter tile
                                if (title != null && nbr.getFullNumber() != null && title.contains(nbr.getFullNumber())) {
                                    title = null
                                }
                            }
                        }

                        // Once no profile avatar is found for any number, the device's contact
                        // photo for extId is tried, which needs a live context.
                        if (workerItem.contextRef?.get() != null) {
                            val contactPhotoFromPhone = loadContactPhoto(workerItem.contextRef?.get(), zngiContact.extId, CONTACT_AVATAR_LETTER_SIZE)
                            if (contactPhotoFromPhone != null) {
                                contactPhotoFromPhone?.let {
                                    return@loadBitmap cacheAvatar(number, it)
                                }
                            }
                        }
                    }

                } else {
                    if (workerItem.number != null) {
                        if (workerItem.group) {
                            // For a group, the conversation only provides the tile title. The
                            // group's own avatar file is tried first.
                            val gcConv = Engine.getInstance().conversationService.getConversation(workerItem.number)

                            if (gcConv != null) {
                                title = gcConv.zangiGroup.getTitle()
                            }

                            var groupPhoto = BitmapFactory.decodeFile(AVATAR_PATH + workerItem.number + "/avatar.png", BitmapFactory.Options())
                            groupPhoto?.let {
                                val rotation = FileUtils.getOrientation(AVATAR_PATH + workerItem.number + "/avatar.png")
                                groupPhoto = FileUtils.rotateBitmap(it, rotation)
                                return@loadBitmap cacheAvatar(workerItem.number, groupPhoto)
                            }
                        } else {
                            // A profile with state 2 or more is searched for an avatar file. Any
                            // profile supplies a display name.
                            val profile = ZangiEngine.getInstance().profileService.getProfile(workerItem.number)
                            val displayName: String?
                            if (profile != null && profile.state >= 2) {
                                displayName = profile.displayName
                                var contactPhoto = BitmapFactory.decodeFile(AVATAR_PATH + workerItem.number + "/avatar.png", BitmapFactory.Options())

                                contactPhoto?.let {
                                    val rotation = FileUtils.getOrientation(AVATAR_PATH + workerItem.number + "/avatar.png")
                                    contactPhoto = FileUtils.rotateBitmap(it, rotation)
                                    return@loadBitmap cacheAvatar(workerItem.number, contactPhoto)
                                }
                            } else if (profile != null) {
                                displayName = profile.displayName
                            } else {
                                // title is still null on this path, so a number without a profile
                                // ends with the default drawable.
                                displayName = title
                            }

                            // A display name that contains the number is dropped. For example, for
                            // number "5551234", "5551234 (mobile)" leaves title null, while "Anna"
                            // sets it.
                            if (displayName != null && workerItem.number != null) {
                                if (!displayName.contains(workerItem.number!!)) {
                                    title = displayName
                                }
                            } else {
                                title = displayName
                            }
                        }
                    }
                }

                // Letter tile fallback, built only with a live context and a non-empty title.
                if (workerItem.contextRef?.get() != null && title != null && !TextUtils.isEmpty(title)) {
                    var text: String = title!!.trim()
                    var avatarText: String = ""
                    if (text.isEmpty()) {
                        avatarText = " "
                    } else {
                        val charAt = text[0]
                        // patternsForNumbers matches strings with no digits, so a tile is built
                        // when the first character is a letter or a digit, as AvatarManager's
                        // initials do. For example, "John Smith" gives "JS", "anna 5" gives "A",
                        // "7 Days" gives "7D" and "(work)" gives " ".
                        if (!patternsForNumbers.matcher(charAt.toString()).matches() || Character.isLetter(charAt)) {

                            val firstName: String
                            var lastName = ""
                            // The title is split on single spaces, dropping trailing empties.
                            // "John  Smith", with two spaces, gives ["John", "", "Smith"], so
                            // split[1] is empty and the tile shows only "J".
                            var split = text.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            firstName = if (split.isEmpty() || TextUtils.isEmpty(split[0])) {
                                ""
                            } else {
                                split[0][0].toString()
                            }

                            // A second initial is added only when the second word starts with a
                            // letter.
                            if (split.size > 1 && !TextUtils.isEmpty(split[1])) {
                                val charAt = split[1][0]
                                if (Character.isLetter(charAt)) {
                                    lastName = charAt.toString()
                                }
                            }

                            avatarText = firstName + lastName

                        } else {
                            avatarText = " "
                        }
                    }


                    if (!avatarText.isEmpty()) {
                        val letterTileProvider = LetterTileProvider(workerItem.contextRef?.get(), true)
                        // The key parsed as a Long is passed to the tile provider. When that parse
                        // or the call throws, a random value from 0 to 9999 is passed instead, so
                        // repeated builds of the same key can differ.
                        val letterTile = try {
                            letterTileProvider.loadLetterTile(avatarText.uppercase(), number.toLong(), CONTACT_AVATAR_LETTER_SIZE)
                        } catch (e: Exception) {
                            val rand = Random().nextInt(10000)
                            letterTileProvider.loadLetterTile(avatarText.uppercase(), rand.toLong(), CONTACT_AVATAR_LETTER_SIZE)
                        }
                        return cacheAvatar(number, letterTile)
                    }
                }

                // The default image is saved under the key like any other result. A later load by
                // contact id then finds it at the saved-file check.
                val resources = workerItem.contextRef?.get()?.resources
                return cacheAvatar(number, BitmapFactory.decodeResource(resources, R.drawable.default_contact_avatar_big))
            }

            /**
             * Reads the device contact's photo, preferring the high-resolution one, at the default
             * density. Any exception, such as one from missing contacts access, is printed and
             * gives null.
             */
            private fun loadContactPhoto(context: Context?, id: Long, width: Int): Bitmap? {
                var contactPhoto: Bitmap? = null
                try {
                    val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
                    val input = ContactsContract.Contacts.openContactPhotoInputStream(context?.contentResolver, uri, true)
                    if (input != null) {
                        val options = BitmapFactory.Options()
                        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                        options.outWidth = width
                        options.outHeight = options.outWidth
                        contactPhoto = BitmapFactory.decodeStream(input, null, options)
                        input.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return contactPhoto
            }

            /**
             * Sets the flag checked by run(). The recorded thread is interrupted only when
             * cancel() itself is called off the main thread. Exceptions from the interrupt are
             * swallowed.
             */
            fun cancel() {
                try {
                    cancelled.set(true)
                    if (workerThread != null && Looper.myLooper() != Looper.getMainLooper()) {
                        workerThread!!.interrupt()
                    }
                } catch (e: Exception) {
                }
            }

            /**
             * When checkPermission returns true, the bitmap is saved and the saved copy is
             * returned. Otherwise a scaled circular copy is returned unsaved, and the callback
             * calls saveBitmapToCache once the request answers.
             */
            private fun cacheAvatar(key: String?, bitmap: Bitmap?): Bitmap? {
                return if (PermissionHelper.checkPermission(ZangiEngine.getInstance().mainContext, 1007, true, object : PermissionHelper.PermissionResultCallback {
                            override fun onResult(permissionResultList: ArrayList<Pair<String, Boolean>>, allPermissionGranted: Boolean) {
                                saveBitmapToCache(key, bitmap)
                            }
                        })) {
                    saveBitmapToCache(key, bitmap)
                } else {
                    if (bitmap != null) {
                        val bu = Bitmap.createScaledBitmap(bitmap, getSizePixels(workerItem.sizeType), getSizePixels(workerItem.sizeType), false)
                        makeCircular(bu)
                    } else {
                        bitmap
                    }
                }
            }

            /**
             * Clips the bitmap to a circle. With SRC_IN, only bitmap pixels inside the drawn
             * circle are kept, and the rest stay transparent. The circle's colour itself does not
             * show. For an 80x80 bitmap, the centre is (40, 40) and the radius 40.
             */
            fun makeCircular(bitmap: Bitmap): Bitmap {
                val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)

                val color = -0xbdbdbe
                val paint = Paint()
                val rect = Rect(0, 0, bitmap.width, bitmap.height)

                paint.isAntiAlias = true
                // Clears the new bitmap to fully transparent, so everything outside the circle has
                // no alpha.
                canvas.drawARGB(0, 0, 0, 0)
                paint.color = color

                canvas.drawCircle(
                        (bitmap.width / 2).toFloat(),
                        (bitmap.height / 2).toFloat(),
                        (bitmap.width / 2).toFloat(),
                        paint
                )

                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(bitmap, rect, rect, paint)
                return output
            }

            /**
             * A null bitmap gives null, and a null key gives a scaled circular copy without
             * writing a file. Otherwise the copy is written as <sizeName>.png under DATA_PATH +
             * "Contacts/" + key.
             */
            private fun saveBitmapToCache(key: String?, bitmap: Bitmap?): Bitmap? {
                bitmap ?: return null

                if (key == null) {
                    val bu = Bitmap.createScaledBitmap(bitmap, getSizePixels(workerItem.sizeType), getSizePixels(workerItem.sizeType), false)
                    return makeCircular(bu)
                }

                val dir = File(StoragePaths.DATA_PATH + "Contacts/" + key)
                // The result of mkdirs is not checked. If the directory is still missing,
                // FileOutputStream throws an IOException, which is caught below.
                if (!dir.exists()) dir.mkdirs()

                try {
                    val file = File(dir, getSizeName(workerItem.sizeType) + ".png")
                    val fOut = FileOutputStream(file)

                    var bu = Bitmap.createScaledBitmap(bitmap, getSizePixels(workerItem.sizeType), getSizePixels(workerItem.sizeType), false)
                    bu = makeCircular(bu)
                    // PNG is lossless, so the quality value has no effect on the output.
                    bu.compress(Bitmap.CompressFormat.PNG, 100, fOut)
                    fOut.flush()
                    fOut.close()
                    return bu
                } catch (e: IOException) {
                    Logger.error("AvatarImageView", e.message)
                }

                // Reached only after an IOException. The caller still gets a scaled circular
                // bitmap, but nothing is stored on disk.
                val bu = Bitmap.createScaledBitmap(bitmap, getSizePixels(workerItem.sizeType), getSizePixels(workerItem.sizeType), false)

                return makeCircular(bu)
            }
        }

        /**
         * Matches the layout that saveBitmapToCache writes, so the saved-file checks and
         * deleteAvatars find the same files.
         */
        private fun buildAvatarPath(id: String, sizeType: AvatarSizeType): String {
            return StoragePaths.DATA_PATH + "Contacts/" + id + "/" + getSizeName(sizeType) + ".png"
        }

        /**
         * Matches any string with no ASCII digit, including the empty string. On one character, a
         * match means that character is not a digit.
         */
        var patternsForNumbers: Pattern = Pattern.compile("[^0-9]*")

        /**
         * Read lazily, on the first letter tile or device photo load, and truncated to whole
         * pixels.
         */
        private val CONTACT_AVATAR_LETTER_SIZE: Int by lazy {
            Engine.getInstance().mainContext.resources.getDimension(R.dimen.letter_tile_size).toInt()
        }

        private val regexWOAlphabet = "[^0-9]*"
    }
}
