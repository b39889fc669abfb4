package com.zalrebex.zangi.screens.images

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.ImageView
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.screens.cache.AvatarCache
import com.zalrebex.zangi.utils.AvatarImageLoader

/**
 * Puts avatars into ImageViews: a number's or contact's avatar (profile picture, phone-book
 * photo or letter tile, through AvatarImageLoader) or an image file (through the shared
 * AvatarCache). [defaultImageRes] shows while loading and when there is no avatar; a call may
 * give another. While work is paused (a list scrolling), loads wait and run on resume.
 */
class AvatarLoader(context: Context?, private val defaultImageRes: Int) {

    private val context: Context? = context?.applicationContext ?: context
    private var pauseWork = false
    private val waiting = LinkedHashMap<ImageView, () -> Unit>()

    fun setPauseWork(pause: Boolean) {
        pauseWork = pause
        if (!pause) {
            val loads = ArrayList(waiting.values)
            waiting.clear()
            loads.forEach { it() }
        }
    }

    /** Avatar of the user or group with [number]. */
    fun loadAvatar(number: String?, view: ImageView?, defaultRes: Int) {
        view ?: return
        val res = if (defaultRes != 0) defaultRes else defaultImageRes
        run(view, res) { AvatarImageLoader.loadAvatar(context, view, number, null, false, res) }
    }

    /** Avatar of [contact]: its photo, else a tile of its name. */
    fun load(contact: ZangiContact?, view: ImageView?, defaultRes: Int) {
        view ?: return
        val res = if (defaultRes != 0) defaultRes else defaultImageRes
        if (contact == null) {
            view.setImageResource(res)
            view.tag = null
            return
        }
        run(view, res) { AvatarImageLoader.loadAvatar(context, view, contact.displayNumber, contact.name, false, res) }
    }

    fun loadImage(number: String?, view: ImageView?, defaultRes: Int) = loadAvatar(number, view, defaultRes)

    /** The image file at [uri]. */
    fun loadImage(uri: Uri?, view: ImageView?, defaultRes: Int) {
        view ?: return
        val res = if (defaultRes != 0) defaultRes else defaultImageRes
        run(view, res) { AvatarCache.getInstance().loadImage(uri, view, res) }
    }

    private fun run(view: ImageView, defaultRes: Int, load: () -> Unit) {
        if (pauseWork) {
            if (defaultRes != 0) {
                view.setImageResource(defaultRes)
                view.tag = null
            }
            waiting.remove(view)
            waiting[view] = load
        } else {
            waiting.remove(view)
            load()
        }
    }

    companion object {
        /** [cacheParams] are the caller's cache settings; the caches here size themselves. */
        @JvmStatic
        fun create(activity: Activity?, cacheParams: Any?, defaultImageRes: Int): AvatarLoader = AvatarLoader(activity, defaultImageRes)
    }
}
