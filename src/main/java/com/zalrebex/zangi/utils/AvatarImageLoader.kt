/*
 * Loads avatar bitmaps into ImageViews through three layers: the BitmapCache memory store, a disk
 * LRU cache in the app cache directory, and a background lookup that reads avatar files, contact
 * data and profiles, or draws a letter tile. loadAvatarWithTransform normalizes the URI into a key
 * and checks memory on the caller's thread. On a miss it shows the default image and starts a
 * BitmapLoadTask on the shared executor. That task checks the disk cache, resolves and transforms
 * a bitmap, and stores it. Its result reaches the view only if pendingTasks still records that
 * task as the view's latest. Disk reads and check-then-write disk stores share one lock.
 */
package com.zalrebex.zangi.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import com.jakewharton.disklrucache.DiskLruCache
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.common.ContactUtils
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.common.ZangiEngineUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.GroupChatInfo
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.images.LetterTileProvider
import com.x2one.flow.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object AvatarImageLoader {
    /** The object itself, as Java and Kotlin callers name it. */
    @JvmField
    val instance: AvatarImageLoader = this

    /**
     * Matches strings made only of non-digits, the empty string included; getLetter tests single
     * characters with it, so together with the isLetter check it picks out a first character that
     * is neither a digit nor a letter.
     */
    val pattern = Pattern.compile("[^0-9]*")
    /**
     * Pixel size of letter tiles and contact photos, truncated to Int; it is read from mainContext
     * on first use, not when the object is created.
     */
    private val tileSize by lazy { Engine.getInstance().mainContext.resources.getDimension(R.dimen.letter_tile_size).toInt() }
    /**
     * Guards readDiskCache and the exists-then-write step in storeBitmap, so the two never
     * interleave on the disk cache.
     */
    private val lock = Any()
    /** The latest load task of each view; only that task may set the view's image. */
    private val pendingTasks = WeakHashMap<ImageView, BitmapLoadTask>()
    /**
     * PNG is lossless, so the quality of 100 passed to compress does not change the output.
     */
    private val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG
    private const val TAG: String = "EsyLoader"

    private var diskCache: DiskLruCache
    /**
     * Core size 10 with an unbounded queue: ThreadPoolExecutor only adds threads past the core
     * size when the queue refuses a task, so extra tasks wait in the queue. The 500 ms keep-alive
     * applies only to threads above the core size.
     */
    private val executor = ThreadPoolExecutor(
            10, Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1),
            500, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            object : ThreadFactory {
                override fun newThread(runnable: Runnable): Thread {
                    val thread = Thread(runnable)
                    thread.priority = Thread.NORM_PRIORITY
                    return thread
                }
            }
    )

    /**
     * Runs on first access of the object. It opens a cache with app version 1, one value per entry
     * and a 20 MiB limit.
     */
    init {
        val cacheDir = getCacheDirectory()
        diskCache = DiskLruCache.open(cacheDir, 0x1, 0x1, 20 * 1024 * 1024L)
        // A stored flag requests a one-time wipe of the disk cache
        if (isCacheCleared()) {
            setCacheCleared(false)
            // DiskLruCache.delete closes the cache and removes its files, so the cache is opened
            // again before any later use.
            clearDiskCache()
            diskCache = DiskLruCache.open(cacheDir, 0x1, 0x1, 20 * 1024 * 1024L)
        }
    }

    private fun isCacheCleared(): Boolean {
        // Defaults to true, so an install with no stored flag wipes the cache once; the false
        // written just before the wipe keeps later starts from repeating it.
        return ZangiEngine.getInstance().getSettings().getBoolean("is_to_cleare_4.5.7.10", true)
    }

    private fun setCacheCleared(value: Boolean) {
        ZangiEngine.getInstance().getSettings().setBoolean("is_to_cleare_4.5.7.10", value, true)
    }

    fun clearDiskCache() {
        diskCache.delete()
    }

    /**
     * Same as loadAvatarWithTransform, with ZangiUtils.getCroppedBitmap as the transform.
     */
    fun loadAvatar(context: Context?, view: ImageView?, displayUri: String?, displayName: String?, isGroup: Boolean, defaultImageRes: Int, callback: ((Bitmap?) -> Void?)? = null) {
        loadAvatarWithTransform(context, view, displayUri, displayName, isGroup, defaultImageRes, { it -> ZangiUtils.getCroppedBitmap(it) }, callback)
    }

    fun loadAvatarWithTransform(context: Context?, view: ImageView?, displayUri: String?, displayName: String?, isGroup: Boolean, defaultImageRes: Int, transform: ((Bitmap) -> Bitmap)?, callback: ((Bitmap?) -> Void?)?) {
        // Does nothing at all for a null view; the callback is not invoked either.
        view?.let {
            // Dropping the view's earlier task here makes that task's applyResult ignore its
            // result, so a recycled view never shows a stale avatar.
            pendingTasks.remove(it)
            try {
                if (displayUri == null || displayUri.isEmpty()) {
                    callback?.invoke(null)
                    setBitmapWithTag(view, null, defaultImageRes)
                    return
                }
                // Cache keys keep only digits, lowercase letters and dashes
                val key = displayUri.replace("[^0-9a-z-]*".toRegex(), "")
                if (key.isNotEmpty()) {
                    // Keys of 40 or more characters never use the memory or disk cache and are
                    // resolved again on every call.
                    val bitmap = if (key.length < 40) getBitmap(key) else null
                    if (bitmap != null) {
                        setBitmapWithTag(it, bitmap, defaultImageRes)
                        // On a memory hit the callback runs synchronously on the caller's thread;
                        // on a miss it runs later on an executor thread.
                        callback?.invoke(bitmap)
                    } else {
                        setBitmapWithTag(it, null, defaultImageRes)
                        val task = BitmapLoadTask()
                        pendingTasks[it] = task
                        // The argument order must match the casts by index in loadBitmap.
                        task.executeOnExecutor(executor, context, view, key, displayName, isGroup, defaultImageRes, transform, callback)
                    }
                } else {
                    callback?.invoke(null)
                    setBitmapWithTag(it, null, defaultImageRes)
                }
            } catch (e: Exception) {
                callback?.invoke(null)
                setBitmapWithTag(it, null, defaultImageRes)
            }
        }
    }

    /**
     * Memory and disk entries are removed under the normalized key, but
     * AvatarImageView.removeAvatar receives the raw key; failures are only printed.
     */
    fun removeFromCaches(key: String) {
        try {
            BitmapCache.removeBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""))
            diskCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
            AvatarImageView.removeAvatar(key)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Drops the avatar of the key (a jid or number) from the caches, so it is loaded again. */
    fun clearAvatar(key: String) = removeFromCaches(key)

    /**
     * Inserts only when no bitmap is stored yet, so the first bitmap stored for a key stays;
     * callers pass a key that is already normalized.
     */
    private fun putMemoryCache(key: String, bitmap: Bitmap) {
        val cache = getBitmap(key)
        if (cache == null) {
            try {
                BitmapCache.putBitmap(key, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Fills memory first, then disk; both steps skip a key that already has an entry.
     */
    private fun storeBitmap(key: String, bitmap: Bitmap) {
        val cache = getBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""))
        if (cache == null) {
            try {
                BitmapCache.putBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        synchronized(lock) {
            if (!hasDiskCache(key.replace("[^0-9a-z-]*".toRegex(), ""))) {
                writeDiskCache(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            }
        }
    }

    /**
     * The key is normalized here, so callers may pass either form; any error reads as a miss.
     */
    fun getBitmap(key: String): Bitmap? {
        return try {
            BitmapCache.getBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the entry is missing, the read fails, or the data cannot be decoded; the
     * snapshot is closed in every case once obtained.
     */
    private fun readDiskCache(key: String): Bitmap? {
        synchronized(lock) {
            val snapshot = try {
                diskCache.get(key)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            } ?: return null
            var bitmap: Bitmap? = null
            try {
                val in_ = snapshot.getInputStream(0)
                in_?.let {
                    bitmap = BitmapFactory.decodeStream(BufferedInputStream(it, 8192))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                snapshot.close()
            }
            return bitmap
        }
    }

    private fun writeDiskCache(key: String, bitmap: Bitmap) {
        var editor: DiskLruCache.Editor? = null
        try {
            // DiskLruCache.edit returns null while another edit of the entry is open, and the
            // write is then skipped.
            editor = diskCache.edit(key.replace("[^0-9a-z-]*".toRegex(), "")) ?: return
            // The entry is committed only when compress reports success; abort leaves no partial
            // entry behind.
            if (writeBitmap(bitmap, editor)) {
                diskCache.flush()
                editor.commit()
            } else {
                editor.abort()
            }
        } catch (e: Exception) {
            try {
                editor?.abort()
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Opens and immediately closes a snapshot only to test existence; a read error counts as
     * absent.
     */
    private fun hasDiskCache(key: String): Boolean {
        try {
            val snapshot = diskCache.get(key)
            if (snapshot == null) {
                return false
            } else {
                snapshot.close()
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    @Throws(IOException::class, FileNotFoundException::class)
    private fun writeBitmap(bitmap: Bitmap, editor: DiskLruCache.Editor): Boolean {
        // Index 0 is the single value per entry set when the cache was opened.
        val stream = BufferedOutputStream(editor.newOutputStream(0), 8192)
        return try {
            bitmap.compress(compressFormat, 100, stream)
        } finally {
            // Closed before the caller commits, so the buffered bytes reach the entry file first.
            stream.close()

        }
    }

    private fun getCacheDirectory(): File {
        // Falls back to StoragePaths.CACHE_DIR_PATH when no context or cache directory is
        // available.
        if (Engine.getInstance().mainContext != null && Engine.getInstance().mainContext.cacheDir != null) {
            return Engine.getInstance().mainContext.cacheDir
        }
        return File(StoragePaths.CACHE_DIR_PATH)
    }

    /**
     * doInBackground runs on the executor; onPostExecute runs on the main thread, so only
     * applyResult touches the view.
     */
    class BitmapLoadTask: AsyncTask<Any, Void, Pair<Bitmap?, ImageView>>() {
        override fun doInBackground(vararg params: Any?): Pair<Bitmap?, ImageView> {
            return loadBitmap(*params)
        }

        override fun onPostExecute(result: Pair<Bitmap?, ImageView>) {
            applyResult(result)
        }

        protected fun loadBitmap(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context: Context = params[0] as Context
            val view: ImageView = params[1] as ImageView
            val key: String = params[2] as String
            val origin: String? = params[3] as String?
            val isGroup: Boolean = params[4] as Boolean
            val defImage: Int = params[5] as Int
            var transform: ((Bitmap) -> Bitmap?)? = null
            // A transform or callback of the wrong type is logged and treated as absent instead of
            // failing the load.
            try {
                transform = params[6] as ((Bitmap) -> Bitmap?)?
            } catch(e: Exception) {
                Log.d(TAG, "exception = " + e.message)
            }
            var callback: ((Bitmap?) -> Void?)? = null
            try {
                callback = params[7] as ((Bitmap?) -> Void?)?
            } catch(e: Exception) {
                Log.d(TAG, "exception = " + e.message)
            }

            if (key.length < 40) {
                val diskCache = if (hasDiskCache(key)) {
                    readDiskCache(key)
                } else {
                    null
                }
                // Disk entries were stored after the transform, so a disk hit is returned without
                // transforming it again.
                if (diskCache != null) {
                    putMemoryCache(key, diskCache)
                    // Callbacks from this method run on the executor thread, not the main thread.
                    callback?.invoke(diskCache)
                    Log.d("TAG","getBitmapFromDiskCache")
                    return Pair(diskCache, view)
                }
            }
            var bitmap: Bitmap? = resolveAvatar(context, key, origin, isGroup)
            var loadPhoto = true
            if (bitmap == null) {
                // When nothing is resolved, the default resource is decoded instead; loadPhoto
                // false keeps it out of both caches, so the next load tries to resolve a real
                // avatar again.
                bitmap = context.resources.openRawResource(defImage).use { BitmapFactory.decodeStream(it) }
                loadPhoto = false
            }
            if (bitmap != null) {
                if(transform != null) {
                    // The transform is applied to the default image as well; a null result keeps
                    // the untransformed bitmap.
                    val bitmapCustomView = transform.invoke(bitmap)
                    if (bitmapCustomView != null) {
                        bitmap = bitmapCustomView
                    }
                }
                if (loadPhoto && key.length < 40) {
                    storeBitmap(key, bitmap)
                }
            }
            callback?.invoke(bitmap)
            return Pair(bitmap, view)
        }

        protected fun applyResult(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            // Only the view's latest task may set the image; a task replaced by a newer loadAvatar
            // call drops its result here.
            if (pendingTasks[result.second] !== this) return
            pendingTasks.remove(result.second)
            // A null bitmap leaves the default image set by loadAvatarWithTransform in place.
            if (result.first != null) {
                setBitmapWithTag(result.second, result.first, null)
                // Sets the bitmap even when setBitmapWithTag skipped it because the tag already
                // matched.
                result.second.setImageBitmap(result.first)
            }
        }

        /**
         * Tries in order: the built-in icon key, an avatar file for the key, then a contact's
         * stored avatar file or system photo, and finally a letter tile from a name; null means no
         * source gave a bitmap.
         */
        private fun resolveAvatar(context: Context, key: String, origin: String?, isGroup: Boolean): Bitmap? {
            if (key == "flow") {
                return BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            }
            val path = if (isGroup) StoragePaths.GROUP_AVATAR_PATH else StoragePaths.CONTACT_AVATAR_PATH
            // Group and contact avatars live in different folders, for example a GROUP_AVATAR_PATH
            // value followed by key + "/avatar.png".
            val bitmap = BitmapFactory.decodeFile(path + key + "/avatar.png", BitmapFactory.Options())
            if (bitmap != null) {
                val correctOrientation = FileUtils.getOrientation(path + key + "/avatar.png")
                return FileUtils.correctOrientation(bitmap, correctOrientation)
            } else {
                var name: String? = null
                var id: Long = -1
                var contact: ZangiContact? = null
                if (isGroup) {
                    val conversation = Engine.getInstance().conversationService.findConversation(key)
                    val groupInfo: GroupChatInfo? = conversation?.groupInfo
                    if (conversation != null && groupInfo != null) {
                        // An explicit display name wins over the group title; the conversation id
                        // is what gets passed with the name to the tile.
                        name = if (TextUtils.isEmpty(origin)) groupInfo.title else origin
                        id = conversation.conversationId
                    } else {
                        name = origin
                    }
                } else {
                    // The key holds no "+", so it is looked up with one first.
                    id = ContactUtils.getContactIdByNumber(context.contentResolver, "+" + key)
                    Logger.d(TAG, "Ankap -> " + key + ", id -> " + id)
                    if (id == -1L && key != null) {
                        val zipCode = ZangiEngineUtils.getZipCode()
                        // Second try without the local zip code, e.g. key "37455123456" with zip
                        // code "374" is looked up as "55123456".
                        val number = key.removePrefix(zipCode)
                        id = ContactUtils.getContactIdByNumber(context.contentResolver, number)
                        Logger.d(TAG, "Ankap -> 2 " + key + ", id -> " + id)
                    }
                    contact = if (id  > 0) {
                        Engine.getInstance().getContactService().getContactByExtId(id)
                    } else {
                        AvatarManager.findContactByNumber(key)
                    }
                    if (contact != null) {
                        // The contact's extId replaces the id used for the photo lookup and the
                        // letter tile.
                        id = contact.extId
                        if (!TextUtils.isEmpty(contact.ppUriSuffix)) {
                            val contactBitmap = BitmapFactory.decodeFile(path + contact.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                            if (contactBitmap != null) {
                                return contactBitmap
                            }
                        }
                        val photo = loadContactPhoto(context, id, tileSize)
                        if (photo != null) {
                            return photo
                        }
                    }
                    if (!TextUtils.isEmpty(origin)) {
                        name = origin
                    } else if (contact != null) {
                        name = contact.displayNameWithoutNumber
                    } else if (key == null) {
                        name = ""
                    } else {
                        var numberKey = ""
                        try {
                            numberKey = key.replace("[^0-9]*".toRegex(), "")
                        } catch (e: Exception) {
                        }

                        if (numberKey != "") {
                            // The digits of the key become the id; a number too long for Long
                            // fails to parse and leaves 0.
                            id = 0
                            try {
                                id = numberKey.toLong()
                            } catch (e: Exception) {
                            }

                            val profile = Engine.getInstance().getProfileService().getProfile(key)
                            if (profile != null) {
                                name = if (TextUtils.isEmpty(profile.firstName)) "" else profile.firstName
                                if (!TextUtils.isEmpty(profile.lastName)) {
                                    name += " " + profile.lastName
                                }
                            } else {
                                name = ""
                            }
                        } else {
                            name = ""
                        }
                    }
                }
                // An empty name gives null, so the caller falls back to the default image.
                if (name != null && !TextUtils.isEmpty(name)) {
                    val letter = getLetter(name)
                    // For example a name of "anna maria" gives "am", drawn as "AM".
                    return LetterTileProvider(context, true).createInitialsBitmap(letter.uppercase(), id, tileSize)
                }
                return null
            }
        }

        // Up to two initials: first letter of the first word, plus the second word's if it is a letter
        private fun getLetter(name: String): String {
            var letter = ""
            val trim = name.trim()
            return when {
                // A blank name yields a single space, which still goes into the tile.
                trim.isEmpty() -> " "
                // A name such as "#team" starts with neither a digit nor a letter and also yields
                // a space; "5abc" falls through and yields "5".
                pattern.matcher(trim[0].toString()).matches() && !trim[0].isLetter() ->  " "
                else -> {
                    val parts = trim.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.isNotEmpty() && !TextUtils.isEmpty(parts[0])) {
                        letter = parts[0][0].toString()
                    }
                    // "Bob 2" yields only "B", since the second word's first character is not a
                    // letter.
                    if (parts.size > 1 && !TextUtils.isEmpty(parts[1]) && parts[1][0].isLetter()) {
                        letter += parts[1][0]
                    }
                    letter
                }
            }
        }

        /**
         * Asks for the high-resolution photo; returns null when the contact has no photo or
         * reading fails.
         */
        private fun loadContactPhoto(context: Context, contactId: Long, size: Int): Bitmap? {
            var photo: Bitmap? = null
            try {
                val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)
                if (input != null) {
                    val options = BitmapFactory.Options()
                    options.inTargetDensity = 160
                    options.outWidth = size
                    options.outHeight = options.outWidth
                    photo = BitmapFactory.decodeStream(input, null, options)
                    input.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return photo
        }
    }

    /**
     * The tag holds the hash of the last image set, the resource id's hashCode or the bitmap's, so
     * repeating the same image is skipped; with no bitmap and no resource id the view is left
     * untouched.
     */
    private fun setBitmapWithTag(view: ImageView?, bitmap: Bitmap?, integer: Int?) {
        if (bitmap == null) {
            if (integer != null) {
                if (view?.tag != integer.hashCode()) {
                    view?.tag = integer.hashCode()
                    view?.setImageResource(integer)
                }
            }
        } else {
            if (view?.tag != bitmap.hashCode()) {
                view?.tag = bitmap.hashCode()
                view?.setImageBitmap(bitmap)
            }
        }
    }
}
