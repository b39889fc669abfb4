/*
 * Draws a conversation's background bitmap across the view. setBitmapByConversation picks one of
 * three cases from the conversation's background path and gets or creates the bitmap. Each
 * setBitmap call stores the bitmap and invalidates, so onDraw then repaints it scaled to the host
 * activity's display size. A custom background that the application does not have cached is loaded
 * through a callback, which sets the bitmap when it arrives.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.view.Surface
import android.view.View
import android.view.WindowManager
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.callback.ChatBackgroundCallback
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.x2one.flow.R

class ConversationBackgroundImageView (context: Context) : View(context)  {
    private var bitmap: Bitmap? = null
    private val paint: Paint

    private fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    fun setBitmapByConversation(conversation: SmsConversation?) {
        if (conversation == null) {
            setBitmap(ZangiMainApplication.getDefaultBackground())
            return
        }
        val bgPath = conversation.background
        // A non-empty path that differs from the default path gives NO_BG when it starts with
        // "def" and CUSTOM_BG otherwise; a null path, an empty path or the default path gives
        // DEF_BG.
        val type = if (bgPath != null && bgPath.length > 0 && bgPath != ZangiMainApplication.getDefaultBackgroundPath())
            if (bgPath.startsWith("def"))
                ConversationScreen.BackgroundType.NO_BG
            else
                ConversationScreen.BackgroundType.CUSTOM_BG
        else
            ConversationScreen.BackgroundType.DEF_BG
        when (type) {
            ConversationScreen.BackgroundType.NO_BG -> {
                // The display-sized bitmap is stored and invalidated before it is filled, which
                // works because invalidate only schedules a redraw and the fill below paints into
                // that same stored bitmap object.
                setBitmap(Bitmap.createBitmap(ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.width,
                        ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.height, Bitmap.Config.ARGB_8888))
                val canvas = Canvas(bitmap!!)

                canvas.drawColor(ContextCompat.getColor(context, R.color.extra_tab_bg_color))
            }
            ConversationScreen.BackgroundType.DEF_BG -> if (ZangiMainApplication.getDefaultBackground() != null) {
                setBitmap(ZangiMainApplication.getDefaultBackground())
            } else {
                setBitmap(null)
            }
            ConversationScreen.BackgroundType.CUSTOM_BG -> {
                setBitmap(ZangiMainApplication.getChatBackgroundByBackgroundPath(conversation.background))
                // Loading starts only when the application returns no bitmap for the path; the
                // callback may later replace what is shown, even with null.
                if (bitmap == null) {
                    ZangiMainApplication.loadChatBackground(conversation, object : ChatBackgroundCallback {
                        override fun onBitmapLoaded(bitmap: Bitmap?) {
                            setBitmap(bitmap)
                        }
                    })
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bitmap != null) {
            // The whole bitmap is the source and it is scaled into dst, so in ROTATION_0 it is
            // stretched to the display's width and height without keeping its own aspect ratio.
            val src = Rect(0, 0, bitmap!!.width - 1, bitmap!!.height - 1)
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val width: Int
            val height: Int

            if (display.rotation == Surface.ROTATION_0) {
                width = ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.width
                height = ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.height
            } else {
                val screenWidth = ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.width
                val screenHeight = ConversationManager.getHostActivityRef()!!.get()!!.windowManager.defaultDisplay.height
                // Outside ROTATION_0 the width fills the screen and the height is scaled by
                // width/height, keeping portrait proportions. For example, 1920x1080 gives an aspect
                // of about 1.78, so the bitmap is drawn at 1920x3413 and the overflow is clipped.
                val aspect = screenWidth.toFloat() / screenHeight.toFloat()
                width = screenWidth
                height = (screenWidth * aspect).toInt()
            }
            val dst = Rect(0, 0, width - 1, height - 1)

            canvas.drawBitmap(bitmap!!, src, dst, paint)
        }
    }

    init {
        paint = Paint()
    }
}
