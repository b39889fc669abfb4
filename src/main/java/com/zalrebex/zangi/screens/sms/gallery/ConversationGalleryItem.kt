/*
 * A square gallery thumbnail cell with an image, a check-box icon, and a duration label and
 * dimming selection mask that are created only when first needed. configureItem loads the image,
 * shows a formatted duration for video entries, then applies the selection state. onMeasure and
 * onLayout place every child by hand inside a thumbnailSize square. The lazily created children
 * are measured and laid out only once they exist and are shown. The mask is inserted beneath the
 * icon and the label, which are taken out and added back on top of it.
 */
package com.zalrebex.zangi.screens.sms.gallery

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.GalleryItem
import com.zalrebex.zangi.core.enums.ConversationType
import com.zalrebex.zangi.screens.SimpleImageView
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.x2one.flow.R

class ConversationGalleryItem(context: Context) : FrameLayout(context) {

    /**
     * These stay null until first needed. Code that must not create the views checks these backing
     * fields instead of the lazy getters.
     */
    private var _selectedMask: FrameLayout? = null
    private var _durationTextView: TextView? = null

    var source: GalleryItem? = null

    private lateinit var imageView: GalleryImageView
    private lateinit var selectedIcon: SimpleImageView

    private val durationTextView: TextView
        get() {
            var textView = _durationTextView
            if (textView == null) {
                // On creation the label is added as the last child, so it draws above the image
                // and the icon.
                textView = TextView(context).also {
                    _durationTextView = it
                    it.setShadowLayer(15f, 0f, 0f, ContextCompat.getColor(context, R.color.color_black))
                    it.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                    it.setTypeface(null, Typeface.BOLD)
                    this.addView(it)
                }
            }
            return textView
        }

    private val selectedMask: FrameLayout
        get() {
            var selectedMask = _selectedMask
            if (selectedMask == null) {
                selectedMask = FrameLayout(context).also {
                    _selectedMask = it
                    it.setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_50p))

                    // FrameLayout draws children in the order they were added. Removing the icon
                    // and label, then adding them back after the mask, keeps both visible above
                    // the dimming layer.
                    removeView(selectedIcon)
                    _durationTextView?.let { durationTextView -> removeView(durationTextView) }

                    addView(it)

                    addView(selectedIcon)
                    _durationTextView?.let { durationTextView -> addView(durationTextView) }
                }
            }
            // Set inside the also block above, so it is non-null here.
            return _selectedMask!!
        }

    init {
        ViewUtils.dpToPx(1).let {
            // Adds 1 dp of padding on every side. The image view is added before the icon, so the
            // icon draws on top of it.
            setPadding(it, it, it, it)
            createImageView()
            createSelectedIcon()
        }
    }

    private fun createImageView() {
        imageView = GalleryImageView(context).also {
            it.scaleType = ImageView.ScaleType.CENTER_CROP
            it.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray))
            addView(it)
        }
    }

    private fun createSelectedIcon() {
        selectedIcon = SimpleImageView(context).apply {
            id = R.id.selected_icon
            setImageResource(R.drawable.check_box_gallery)
            addView(this)
        }
    }

    /**
     * The incoming specs are ignored, and the cell always reports itself as a thumbnailSize
     * square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val thumbnailSize = GalleryImageView.thumbnailSize(context)

        imageView.measure(
                MeasureSpec.makeMeasureSpec(thumbnailSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(thumbnailSize, MeasureSpec.EXACTLY)
        )
        selectedIcon.measure(
                MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(25), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(25), MeasureSpec.EXACTLY)
        )
        // The backing field is checked first so that measuring never creates the label; a GONE
        // label is not shown and is skipped.
        _durationTextView?.let {
            if (it.isShown) {
                durationTextView.measure(
                        MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(200), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(ViewUtils.dpToPx(20), MeasureSpec.EXACTLY)
                )
            }
        }
        _selectedMask?.let {
            if (it.isShown) {
                selectedMask.measure(
                        MeasureSpec.makeMeasureSpec(thumbnailSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(thumbnailSize, MeasureSpec.EXACTLY)
                )
            }
        }

        setMeasuredDimension(thumbnailSize, thumbnailSize)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val parentWidth = right - left

        with(imageView) {
            layout(0, 0, measuredWidth, imageView.measuredHeight)
        }

        with(selectedIcon) {
            // The icon's right edge sits 10 dp from the right. For example, at width 300 px with 1
            // px per dp, l = 265 and the 25 px icon spans 265 to 290. In RTL, l = 300 - 265 - 25 =
            // 10, mirroring it to the left.
            var l = parentWidth - ViewUtils.dpToPx(35)
            val t = ViewUtils.dpToPx(10)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.resources.getBoolean(R.bool.is_rtl)) {
                l = parentWidth - l - measuredWidth
            }

            layout(l, t, l + measuredWidth, t + measuredHeight)
        }

        _durationTextView?.let {
            if (it.isShown) {
                with(durationTextView) {
                    var l = ViewUtils.dpToPx(8)
                    val t = ViewUtils.dpToPx(4)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context.resources.getBoolean(R.bool.is_rtl)) {
                        // Mirrors the 8 dp left inset for RTL. With width 300 and a 200 px label,
                        // l = 300 - 8 - 200 = 92, so the label ends 8 px from the right.
                        l = parentWidth - l - measuredWidth
                    }

                    layout(l, t, l + measuredWidth, t + measuredHeight)
                }
            }
        }
        _selectedMask?.let {
            if (it.isShown) {
                with(selectedMask) {
                    layout(0, 0, measuredWidth, measuredHeight)
                }
            }
        }
    }

    fun configureItem(source: GalleryItem, selected: Boolean) {
        this.source = source
        imageView.loadGalleryImage(source)
        // A photo hides the label only if it already exists, while a video creates it. When the
        // type is null or something else, the label keeps the visibility it had before.
        source.getType()?.let {
            when (it) {
                ConversationType.PHOTO_ENTRY -> {
                    _durationTextView?.let {
                        durationTextView.visibility = View.GONE
                    }
                }
                ConversationType.VIDEO_ENTRY -> {
                    durationTextView.visibility = View.VISIBLE
                    durationTextView.text = FileUtils.formatDuration((source as VideoEntry).duration)
                }
                else -> {
                }
            }
        }
        setSelected(selected)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selecting creates the mask if needed; deselecting only hides a mask that already exists.
        if (selected) {
            selectedIcon.setImageResource(R.drawable.check_box_checked)
            selectedMask.visibility = View.VISIBLE
        } else {
            selectedIcon.setImageResource(R.drawable.check_box_gallery)
            _selectedMask?.let {
                selectedMask.visibility = View.GONE
            }
        }
    }
}
