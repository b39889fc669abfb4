package com.zalrebex.zangi.utils

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Text with smileys and markup, and a few view animations.
 */
object HtmlSpanUtils {

    /**
     * The creator of a group: the owner part of its room id ("gid<time>-<owner>"); from for other
     * chats.
     */
    @JvmStatic
    fun getCreatorNumber(chat: String?, from: String?): String? {
        if (chat != null && chat.startsWith("gid")) {
            val cut = chat.indexOf('-')
            if (cut > 0 && cut < chat.length - 1) {
                return chat.substring(cut + 1)
            }
        }
        return from
    }

    /** The action bar height of the context's theme in pixels. */
    @JvmStatic
    fun getToolbarHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val value = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else 0
    }

    /**
     * Puts the text into out with its smiley codes shown as pictures; false when there is no text.
     */
    @JvmStatic
    fun buildSpannable(text: String?, out: SpannableStringBuilder, resources: Resources): Boolean {
        if (text.isNullOrEmpty()) {
            return false
        }
        val start = out.length
        out.append(text)
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
        for (match in Smileys.find(text)) {
            val drawable = resources.getDrawable(match.icon, null)
            drawable.setBounds(0, 0, size, size)
            out.setSpan(ImageSpan(drawable), start + match.start, start + match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return true
    }

    /** The builder (holding the markup) takes the text the markup shows. */
    @JvmStatic
    fun applyTo(builder: StringBuilder, spanned: Spanned?) {
        builder.setLength(0)
        builder.append(spanned ?: "")
    }

    @JvmStatic
    fun appendHtml(builder: StringBuilder, spanned: Spanned?) = applyTo(builder, spanned)

    @JvmStatic
    fun applySpans(builder: StringBuilder, spanned: Spanned?) = applyTo(builder, spanned)

    /** The view's text (with markup) shown as formatted text. */
    @JvmStatic
    fun applySpans(view: TextView?) {
        if (view == null) {
            return
        }
        view.text = Html.fromHtml(view.text.toString())
    }

    /** The view's text without styling. */
    @JvmStatic
    fun clearSpans(view: TextView?) {
        if (view == null) {
            return
        }
        view.text = view.text?.toString()
    }

    /** Slides the view vertically from from to to pixels (translationY) in durationMs. */
    @JvmStatic
    fun slideAnimator(view: View?, from: Float, to: Float, durationMs: Int): ValueAnimator {
        val animator = ValueAnimator.ofFloat(from, to)
        animator.duration = durationMs.toLong()
        animator.addUpdateListener { view?.translationY = it.animatedValue as Float }
        return animator
    }

    /** Fades the view's alpha from from to to in durationMs. */
    @JvmStatic
    fun createFadeAnimator(view: View?, from: Float, to: Float, durationMs: Long): ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(view, "alpha", from, to)
        animator.duration = durationMs
        return animator
    }

    /** The memory cache an avatar loader of the screen may use: an eighth of the app's memory, in KB. */
    @JvmStatic
    fun getCacheParams(activity: Activity?): Any {
        val manager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryMb = manager?.memoryClass ?: (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt()
        return memoryMb * 1024 / 8
    }

    /** Button colours (the same as ViewStyleUtils.applyButtonStyle). */
    @JvmStatic
    fun setButtonColors(button: View?, context: Context?, colorRes: Int, disabledColorRes: Int) =
        ViewStyleUtils.applyButtonStyle(button, context, colorRes, disabledColorRes)
}
