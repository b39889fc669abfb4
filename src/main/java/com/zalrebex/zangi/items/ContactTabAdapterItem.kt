/*
 * Draws one contact-list row by hand inside a FrameLayout: an avatar with a name, plus optional
 * children (letter header with divider line, label badge, secondary number line, selection mark,
 * search text). Each optional child is built only when its public getter is first read, and that
 * read also adds it to this layout. onMeasure and onLayout read the underscore-prefixed backing
 * fields instead of the getters, so a child that was never requested is skipped rather than
 * created. isSingleLetter switches the row between a short section header and a full contact row,
 * and onLayout sends RTL locales to isLeft and others to isRight, which place the same children
 * mirrored.
 */
package com.zalrebex.zangi.items

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class ContactTabAdapterItem(context: Context) : FrameLayout(context) {
    /**
     * Read from the is_rtl boolean resource in init and never changed afterwards. It picks the
     * layout branch in onLayout and the text gravity given to children when they are created.
     */
    private var isRtl: Boolean = false

    /**
     * Runs before IMAGE_HEIGHT and the other size values below are initialised, so nothing called
     * from here may read them; they are still zero at this point.
     */
    init {
        isRtl = context.resources.getBoolean(R.bool.is_rtl)
        createImageView()
        createTextView()
    }

    /**
     * Side of the avatar box and the selection mark box, and the width reserved for the avatar
     * when the name or search text is sized.
     */
    private val IMAGE_HEIGHT = ViewUtils.dpToPx(40)
    /**
     * Fixed height given to the name and to the search text.
     */
    private val TEXT_VIEW_HEIGHT = ViewUtils.dpToPx(20)
    /**
     * Fixed height given to the letter header and to the label badge.
     */
    private val LABEL_TEXT_VIEW_HEIGHT = ViewUtils.dpToPx(14)
    /**
     * Horizontal margin. Text widths subtract three of these without a label and four with one.
     */
    private val LEFT_MARGIN = ViewUtils.dpToPx(16)

    /**
     * These stay null until their getter runs. Measure and layout test these fields rather than
     * the getters, so those passes never add a child as a side effect.
     */
    var _letterTextView: SimpleTextView? = null
    var _labelTextView: SimpleTextView? = null
    var _personalSimpleTextView: SimpleTextView? = null
    var _selectedImageView: ImageView? = null
    var _searchTextView: TextView? = null


    var _seperatorLineView: View? = null

    lateinit var imageView: AvatarImageView
    /**
     * Switches between a section-header row and a contact row. onMeasure reads it to pick the row
     * height, and both layout branches return right after placing the header when it is true.
     */
    var isSingleLetter = false
        set(value) {
            // Acts only on a change. Turning it on reads the letter and divider getters, which
            // creates and adds both if they are missing.
            if (value != field) {
                if (value) {
                    letterTextView.visibility = View.VISIBLE
                    seperatorLineView.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    imageView.visibility = View.GONE
                    // Optional children are hidden only if they already exist; the null checks
                    // keep this path from creating them.
                    if (_labelTextView != null) {
                        _labelTextView!!.visibility = View.GONE
                    }
                    if (_personalSimpleTextView != null) {
                        _personalSimpleTextView!!.visibility = View.GONE
                    }
                    if (_searchTextView != null) {
                        _searchTextView!!.visibility = View.GONE
                    }
                } else {
                    // Turning it off restores only the name and avatar. The letter header,
                    // divider, label, number line and search text keep whatever visibility they
                    // had, so callers must reset those themselves.
                    textView.visibility = View.VISIBLE
                    imageView.visibility = View.VISIBLE
                }
            }
            // Stored after the visibility changes, even when unchanged, so the next measure pass
            // sees the new value.
            field = value
        }


    /**
     * Created on first read with a 16sp black style and added as a child. While it exists and is
     * visible, it takes the name's place in both measuring and layout.
     */
    val searchTextView: TextView
        get() {
            if (_searchTextView == null) {
                _searchTextView = TextView(context).apply {
                    setTextSize(16f)
                    textColor = ContextCompat.getColor(context, R.color.color_black)
                    addView(this)
                }
            }

            return _searchTextView!!
        }

    lateinit var textView: SimpleTextView


    var profileNumber: String? = null

    /**
     * Created on first read and added to this layout. Once it exists and is visible, onMeasure
     * grows a contact row to 58dp and layout pushes the contact content down below it.
     */
    val letterTextView: SimpleTextView

        get() {
            if (_letterTextView == null) {
                _letterTextView = SimpleTextView(context).apply {
                    id = R.id.abc_letter
                    textColor = ContextCompat.getColor(context, R.color.contact_tab_title_color)
                    textSize = 12
                    typeface = Typeface.DEFAULT_BOLD
                    isClickable = false
                    if (isRtl) {
                        gravity = Gravity.START
                    }
                    addView(this)
                }
            }
            return _letterTextView!!
        }

    /**
     * Secondary line under the name. When it exists and is visible, layout stacks it directly
     * below the name and centres the pair vertically as one block.
     */
    val personalSimpleTextView: SimpleTextView

        get() {

            if (_personalSimpleTextView == null) {
                _personalSimpleTextView = SimpleTextView(context).apply {
                    id = R.id.number
                    textColor = ContextCompat.getColor(context, R.color.app_gray_2)
                    textSize = 13
                    if (isRtl) {
                        gravity = Gravity.END
                    }
                    addView(this)
                }
            }

            return _personalSimpleTextView!!
        }

    /**
     * Divider drawn beside the letter header. It is measured to the row width minus the letter
     * width and two margins, with its height taken from the horizontal_line_height dimension.
     */
    val seperatorLineView: View
        get() {

            if (_seperatorLineView == null) {
                _seperatorLineView = View(context).apply {
                    id = R.id.contact_item_divider
                    backgroundColor = ContextCompat.getColor(context, R.color.divider_color)
                    isClickable = false
                    addView(this)
                }
            }

            return _seperatorLineView!!
        }

    /**
     * The badge's mere existence makes the name and search text give up its text width plus 5dp.
     * It sits at the right edge in LTR and the left edge in RTL.
     */
    val labelTextView: SimpleTextView
        get() {

            if (_labelTextView == null) {
                _labelTextView = SimpleTextView(context).apply {
                    backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.zangi_number_icon_grey)
                    textColor = ContextCompat.getColor(context, R.color.color_white)
                    textSize = 10
                    text = context.resources.getString(R.string.titel_zangi_lowCase)
                    addView(this)
                }
            }
            return _labelTextView!!
        }


    /**
     * Selection mark, laid out in the same end slot as the label badge.
     */
    val selectedImageView: ImageView
        get() {

            if (_selectedImageView == null) {
                _selectedImageView = ImageView(context).apply {
                    id = R.id.selected_image
                    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.roaming_set))
                    addView(this)
                }
            }

            return _selectedImageView!!

        }

    var viewType: Int = 0

    /**
     * Must run before anything reads imageView, since that property is lateinit; init calls it
     * first.
     */
    fun createImageView() {
        imageView = AvatarImageView(context).apply {
            defaultImageResId = R.drawable.default_contact_avatar_big
            addView(this)
        }
    }

    /**
     * Must also run before any read of the lateinit textView. RTL gravity END keeps the name
     * against the avatar side.
     */
    fun createTextView() {

        textView = SimpleTextView(context).apply {
            textSize = 16

            if (isRtl) {
                gravity = Gravity.END
            }
            addView(this)
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the spec's size whatever its mode, so the row always fills the width its parent
        // offers.
        val width = MeasureSpec.getSize(widthMeasureSpec)

        val height: Int

        // Height is fixed, never derived from children. It is 30dp for a header row and 58dp for a
        // contact row that also shows its letter. Otherwise it is 48dp, including when the letter
        // view was never created.
        if (isSingleLetter) {
            height = ViewUtils.dpToPx(30)
        } else {
            if (_letterTextView != null) {
                if (_letterTextView!!.visibility == View.VISIBLE) {
                    height = ViewUtils.dpToPx(58)

                } else {
                    height = ViewUtils.dpToPx(48)
                }
            } else {
                height = ViewUtils.dpToPx(48)
            }
        }


        // The letter header may be no wider than its own painted text, at a fixed 14dp height.
        if (_letterTextView != null)
            _letterTextView!!.measure(
                    MeasureSpec.makeMeasureSpec(_letterTextView!!.textWidthPaint, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))


        if (_seperatorLineView != null)
            // For example, in a 360dp row with a 10dp-wide letter, the divider may span up to 360
            // - 10 - 32 = 318dp.
            _seperatorLineView!!.measure(MeasureSpec.makeMeasureSpec(width - (_letterTextView?.measuredWidth ?: 0) - LEFT_MARGIN * 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height), MeasureSpec.EXACTLY))


        // In header mode the contact children are GONE, so they are left unmeasured.
        if (!isSingleLetter) {
            imageView.measure(MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST))

            if (_labelTextView != null)
                _labelTextView!!.measure(MeasureSpec.makeMeasureSpec(_labelTextView!!.textWidthPaint, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(LABEL_TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))

            if (_selectedImageView != null)
                _selectedImageView!!.measure(MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(IMAGE_HEIGHT, MeasureSpec.AT_MOST))


            // Search text replaces the name while it is shown. In dp for a 360dp row, it gets 360
            // - 40 - 48 = 272dp without a label, or 360 - 40 - 64 - 35 = 221dp with a label whose
            // text is 30dp wide.
            if (_searchTextView != null && ViewUtils.isVisible(_searchTextView!!)) {
                if (_labelTextView != null) {
                    _searchTextView!!.measure(MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 4 - (_labelTextView!!.textWidthPaint + ViewUtils.dpToPx(5)), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))

                } else {
                    _searchTextView!!.measure(MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 3, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
                }

            } else {
                // The name uses the same width budget as the search text, so swapping between them
                // does not change the available space.
                if (_labelTextView != null) {
                    textView.measure(MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 4 - (_labelTextView!!.textWidthPaint + ViewUtils.dpToPx(5)), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
                } else {
                    textView.measure(MeasureSpec.makeMeasureSpec(width - IMAGE_HEIGHT - LEFT_MARGIN * 3, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(TEXT_VIEW_HEIGHT, MeasureSpec.EXACTLY))
                }
            }



            if (_personalSimpleTextView != null)
                _personalSimpleTextView!!.measure(textView.measuredWidth, textView.measuredHeight)

        }
        setMeasuredDimension(width, height)
    }

    /**
     * Only the orientation read at construction decides the branch; the view's current layout
     * direction is not read here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        if (isRtl) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }

    }

    // Right-to-left layout: avatar and text aligned to the right edge.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        // Top offset of the letter header, in raw pixels rather than dp. Both branches use the
        // same value.
        val letterTextStartPadding = 16

        // Half the difference between the letter height and the line height. Adding the same top
        // padding to it centres the divider on the letter line.
        val heightSeperatorLayout = ((_letterTextView?.measuredHeight ?: 0) - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2

        val horzontalLineViewTop = heightSeperatorLayout + letterTextStartPadding
        val horzontalLineViewLeft = LEFT_MARGIN


        if (_seperatorLineView != null)
            _seperatorLineView!!.layout(horzontalLineViewLeft, horzontalLineViewTop,
                    horzontalLineViewLeft + _seperatorLineView!!.measuredWidth - (_letterTextView?.measuredHeight ?: 0),
                    horzontalLineViewTop + _seperatorLineView!!.measuredHeight)


        // Letter sits against the right edge, one margin in.
        val letterLeft = width - (_letterTextView?.measuredWidth ?: 0) - LEFT_MARGIN

        if (_letterTextView != null)
            _letterTextView!!.layout(letterLeft, letterTextStartPadding, letterLeft + _letterTextView!!.measuredWidth, letterTextStartPadding + _letterTextView!!.measuredHeight)

        // Header rows stop here, and the hidden contact children keep their previous positions.
        if (isSingleLetter)
            return

        val letterTextViewVisibility = _letterTextView != null && _letterTextView!!.visibility == View.VISIBLE

        // When the letter shows, every contact child moves down by the letter height less 3dp so
        // it sits under the header. Otherwise the offset is 0: a 40dp avatar in a 48dp row, for
        // example, gets top (48 - 40) / 2 = 4dp.
        val imageViewTop =  if (letterTextViewVisibility) _letterTextView!!.measuredHeight - ViewUtils.dpToPx(3) else  0

        val imageViewTop2 = (height - imageView.measuredHeight) / 2 + imageViewTop
        // Avatar sits against the right edge, one margin in.
        val imageViewLeft = width - imageView.measuredWidth - LEFT_MARGIN

        imageView.layout(imageViewLeft, imageViewTop2,
                imageViewLeft + imageView.measuredWidth, imageViewTop2 + imageView.measuredHeight)

        val _lableTextViewTop2 = (height - (_labelTextView?.measuredHeight ?: 0)) / 2 + imageViewTop
        // Label and selection mark take the left edge, opposite the avatar.
        val _lableTextViewLeft = LEFT_MARGIN

        if (_labelTextView != null)
            _labelTextView!!.layout(_lableTextViewLeft, _lableTextViewTop2,
                    _lableTextViewLeft + _labelTextView!!.measuredWidth, _lableTextViewTop2 + _labelTextView!!.measuredHeight)

        // The selection mark sits at the label's edge, which selection modes leave free.
        if (_selectedImageView != null) {
            val selectedTop = (height - _selectedImageView!!.measuredHeight) / 2 + imageViewTop
            val selectedLeft = LEFT_MARGIN
            _selectedImageView!!.layout(selectedLeft, selectedTop,
                    selectedLeft + _selectedImageView!!.measuredWidth, selectedTop + _selectedImageView!!.measuredHeight)
        }


        // Search text replaces both the name and the number line, right-aligned to end one margin
        // before the avatar.
        if (_searchTextView != null && ViewUtils.isVisible(_searchTextView!!)) {

            val _searchTextViewTop2 = (height - _searchTextView!!.measuredHeight) / 2 + imageViewTop
            val _searchTextViewLeft = width - (_searchTextView?.measuredWidth
                    ?: 0) - LEFT_MARGIN * 2 - imageView.measuredWidth

            _searchTextView!!.layout(_searchTextViewLeft, _searchTextViewTop2,
                    _searchTextViewLeft + _searchTextView!!.measuredWidth, _searchTextViewTop2 + _searchTextView!!.measuredHeight)

        } else {

            val textViewTop2 = (height - textView.measuredHeight) / 2 + imageViewTop
            // Right-aligned, so the name's right edge is width minus two margins and the avatar
            // width, one margin left of the avatar.
            val textViewLeft = width - textView.measuredWidth - LEFT_MARGIN * 2 - imageView.measuredWidth

            if (_personalSimpleTextView != null && ViewUtils.isVisible(_personalSimpleTextView!!)) {

                // Centres name and number as one block. For example, with both 20dp tall in a 48dp
                // row, the name starts at (48 - 40) / 2 = 4dp and the number at 24dp.
                val _textViewTop3 = (height - textView.measuredHeight - personalSimpleTextView.measuredHeight) / 2 + imageViewTop

                textView.layout(textViewLeft, _textViewTop3,
                        textViewLeft + textView.measuredWidth, _textViewTop3 + textView.measuredHeight)

                val _personalSimpleTextViewTop2 = _textViewTop3 + textView.measuredHeight

                personalSimpleTextView.layout(textViewLeft, _personalSimpleTextViewTop2,
                        textViewLeft + personalSimpleTextView.measuredWidth, _personalSimpleTextViewTop2 + personalSimpleTextView.measuredHeight)

            } else {
                textView.layout(textViewLeft, textViewTop2,
                        textViewLeft + textView.measuredWidth, textViewTop2 + textView.measuredHeight)
            }
        }
    }

    // Left-to-right layout: avatar and text aligned to the left edge.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        // Letter sits at the left margin.
        val letterLeft = LEFT_MARGIN
        val letterTextStartPadding = 16

        if (_letterTextView != null)
            _letterTextView!!.layout(letterLeft, letterTextStartPadding, letterLeft + _letterTextView!!.measuredWidth, letterTextStartPadding + _letterTextView!!.measuredHeight)

        val heightSeperatorLayout = ((_letterTextView?.measuredHeight ?: 0) - context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)) / 2

        val horzontalLineViewTop = heightSeperatorLayout + letterTextStartPadding
        // Divider starts half a margin after the letter; with a 10dp letter that is 16 + 10 + 8 =
        // 34dp.
        val horzontalLineViewLeft = LEFT_MARGIN + (_letterTextView?.measuredWidth ?: 0) + LEFT_MARGIN / 2


        if (_seperatorLineView != null)
            _seperatorLineView!!.layout(horzontalLineViewLeft, horzontalLineViewTop,
                    horzontalLineViewLeft + LEFT_MARGIN / 2 + _seperatorLineView!!.measuredWidth,
                    horzontalLineViewTop + _seperatorLineView!!.measuredHeight)



        // Header rows stop here, exactly as in the RTL branch.
        if (isSingleLetter)
            return

        val letterTextViewVisibility = _letterTextView != null && _letterTextView!!.visibility == View.VISIBLE

        val imageViewTop =  if (letterTextViewVisibility) _letterTextView!!.measuredHeight - ViewUtils.dpToPx(3) else  0

        val imageViewTop2 = (height - imageView.measuredHeight) / 2 + imageViewTop
        val imageViewLeft = LEFT_MARGIN

        imageView.layout(imageViewLeft, imageViewTop2,
                imageViewLeft + imageView.measuredWidth, imageViewTop2 + imageView.measuredHeight)

        val _lableTextViewTop2 = (height - (_labelTextView?.measuredHeight ?: 0)) / 2 + imageViewTop
        // Label sits against the right edge, one margin in.
        val _lableTextViewLeft = width - (_labelTextView?.measuredWidth ?: 0) - LEFT_MARGIN

        if (_labelTextView != null)
            _labelTextView!!.layout(_lableTextViewLeft, _lableTextViewTop2,
                    _lableTextViewLeft + _labelTextView!!.measuredWidth, _lableTextViewTop2 + _labelTextView!!.measuredHeight)

        // The selection mark sits at the label's edge, which selection modes leave free.
        if (_selectedImageView != null) {
            val selectedTop = (height - _selectedImageView!!.measuredHeight) / 2 + imageViewTop
            val selectedLeft = width - _selectedImageView!!.measuredWidth - LEFT_MARGIN
            _selectedImageView!!.layout(selectedLeft, selectedTop,
                    selectedLeft + _selectedImageView!!.measuredWidth, selectedTop + _selectedImageView!!.measuredHeight)
        }



        if (_searchTextView != null && ViewUtils.isVisible(_searchTextView!!)) {

            val _searchTextViewTop2 = (height - _searchTextView!!.measuredHeight) / 2 + imageViewTop
            // Text starts after the avatar plus two margins, which is 16 + 40 + 16 = 72dp when the
            // avatar measures 40dp.
            val _searchTextViewLeft = LEFT_MARGIN * 2 + imageView.measuredWidth

            _searchTextView!!.layout(_searchTextViewLeft, _searchTextViewTop2,
                    _searchTextViewLeft + _searchTextView!!.measuredWidth, _searchTextViewTop2 + _searchTextView!!.measuredHeight)

        } else {

            val textViewTop2 = (height - textView.measuredHeight) / 2 + imageViewTop
            val textViewLeft = LEFT_MARGIN * 2 + imageView.measuredWidth

            // Number line goes directly below the name, sharing its left edge.
            if (_personalSimpleTextView != null && ViewUtils.isVisible(_personalSimpleTextView!!)) {

                val _textViewTop3 = (height - textView.measuredHeight - personalSimpleTextView.measuredHeight) / 2 + imageViewTop

                textView.layout(textViewLeft, _textViewTop3,
                        textViewLeft + textView.measuredWidth, _textViewTop3 + textView.measuredHeight)

                val _personalSimpleTextViewTop2 = _textViewTop3 + textView.measuredHeight

                personalSimpleTextView.layout(textViewLeft, _personalSimpleTextViewTop2,
                        textViewLeft + personalSimpleTextView.measuredWidth, _personalSimpleTextViewTop2 + personalSimpleTextView.measuredHeight)

            } else {
                textView.layout(textViewLeft, textViewTop2,
                        textViewLeft + textView.measuredWidth, textViewTop2 + textView.measuredHeight)
            }
        }
    }

    /**
     * Sets only the name and avatar. The label, number line, letter and selection mark are driven
     * through their getters and isSingleLetter.
     */
    fun configureItem(text: CharSequence, image: Int) {
        textView.text = text
        imageView.setImageResource(image)
    }
}
