package com.zalrebex.zangi.screens.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.v4.util.LruCache
import android.widget.ImageView
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import com.zalrebex.zangi.ZangiApplication
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Memory cache of bitmaps, each loaded once by [loadBitmap] from its task (a path, a uri, a
 * message...) and kept under the task's key; [loadImage] loads off the main thread and sets the
 * result on an ImageView.
 *
 * [round]: cached bitmaps are cut to a circle. [useMemoryCache]: false loads on every request.
 * The shared [getInstance] loads image files (a path or a uri) and is the avatar-removed
 * [getListener]: a removed avatar's key leaves the cache.
 */
abstract class AvatarCache(context: Context?, private val round: Boolean, useMemoryCache: Boolean) {

    interface OnAvatarRemovedListener {
        fun onAvatarRemoved(key: String?)
    }

    protected val context: Context? = context?.applicationContext ?: context

    private val memory: LruCache<String, Bitmap>? = if (useMemoryCache) {
        // an eighth of the heap, counted in KB
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = Math.max(1, value.byteCount / 1024)
        }
    } else {
        null
    }

    /** The key each view waits for, so a recycled view does not get an older result. */
    private val pending = WeakHashMap<ImageView, String>()

    /** The bitmap for [task], or null when there is none. Runs off the main thread. */
    protected abstract fun loadBitmap(task: Any?): Bitmap?

    protected open fun keyOf(task: Any): String = task.toString()

    /** Cached bitmap of [task], else loaded now and cached. */
    fun getBitmap(task: Any?): Bitmap? {
        task ?: return null
        val key = keyOf(task)
        memory?.get(key)?.let { return it }
        var bitmap = loadBitmap(task) ?: return null
        if (round) bitmap = circle(bitmap)
        memory?.put(key, bitmap)
        return bitmap
    }

    /** Shows [defaultRes] (when not 0) until the bitmap of [task] is loaded into [view]. */
    @JvmOverloads
    fun loadImage(task: Any?, view: ImageView?, defaultRes: Int = 0) {
        view ?: return
        if (task == null) {
            synchronized(pending) { pending.remove(view) }
            if (defaultRes != 0) view.setImageResource(defaultRes)
            return
        }
        val key = keyOf(task)
        val cached = memory?.get(key)
        if (cached != null) {
            synchronized(pending) { pending.remove(view) }
            view.setImageBitmap(cached)
            return
        }
        if (defaultRes != 0) view.setImageResource(defaultRes)
        synchronized(pending) { pending[view] = key }
        executor.execute {
            val bitmap = try {
                getBitmap(task)
            } catch (e: Exception) {
                null
            }
            mainHandler.post {
                val wanted = synchronized(pending) { pending[view] }
                if (wanted == key) {
                    synchronized(pending) { pending.remove(view) }
                    if (bitmap != null) view.setImageBitmap(bitmap)
                }
            }
        }
    }

    /** The bitmap cached under [key], if any. */
    fun getThumb(key: String?): Bitmap? = if (key == null) null else memory?.get(key)

    fun remove(key: String?) {
        if (key != null) memory?.remove(key)
    }


    /** The bitmap's largest centred circle. */
    private fun circle(bitmap: Bitmap): Bitmap {
        val size = Math.min(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val left = (bitmap.width - size) / 2
        val top = (bitmap.height - size) / 2
        canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return output
    }

    /** Loads image files: a path, or a uri of a file or of a content provider. */
    private class FileCache(context: Context?) : AvatarCache(context, false, true) {
        override fun loadBitmap(task: Any?): Bitmap? {
            val uri = when (task) {
                is Uri -> task
                is String -> Uri.parse(task)
                else -> return null
            }
            val scheme = uri.scheme
            if (scheme == null || scheme == "file") {
                return BitmapFactory.decodeFile(uri.path ?: return null)
            }
            val ctx = context ?: ZangiApplication.getContext()
            return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(2)
        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var instance: AvatarCache? = null

        @JvmStatic
        fun getInstance(): AvatarCache {
            return instance ?: synchronized(this) {
                instance ?: FileCache(null).also { instance = it }
            }
        }

        /** Evicts a removed avatar from the shared cache. */
        private val removedListener = object : OnAvatarRemovedListener {
            override fun onAvatarRemoved(key: String?) = getInstance().remove(key)
        }

        @JvmStatic
        fun getListener(): OnAvatarRemovedListener? = removedListener
    }
}
