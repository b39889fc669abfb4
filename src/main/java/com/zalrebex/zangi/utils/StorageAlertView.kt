/*
 * Builds the body of a settings alert dialog as a view tree whose rows depend on the alert type,
 * and reports taps back through an AlertDelegate. The constructor fills the option labels and then
 * runs one layout builder that stores the finished view in contentLayout, so a caller only reads
 * contentLayout after construction. For the cache alert, each row pairs a checkbox with a media
 * type and its formatted size, and toggling a box recomputes the total shown on the positive
 * button. bindPositiveButton must run before checkbox taps have any effect, since the click
 * handler returns early while no button is bound.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dp
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.services.impl.ServiceRegistry
import com.zalrebex.zangi.screens.LayoutUtils
import com.x2one.flow.R
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * data is read only as a ConversationSize, and only by the cache-size helpers; for any other value
 * they yield an empty list or zero.
 */
class StorageAlertView(private val context: Context, private val data: Any, val delegate: AlertDelegate, private val alertType: AlertType) {

    /**
     * Every alert type's builder assigns this during init, so it is non-null once construction
     * finishes.
     */
    var contentLayout: LinearLayout? = null
        private set
    private var options: List<String>? = null
    private var positiveButton: Button? = null
    private var negativeButton: Button? = null
    /**
     * Reassigned for every text row created, so after a builder runs it holds the last row's text
     * view, not a particular one.
     */
    lateinit var optionText: TextView
    /**
     * cacheSizeView, checkBoxView and relativeLayout hold the views of the row currently being
     * built; createOptionText positions itself against the first two.
     */
    private lateinit var cacheSizeView: TextView
    private lateinit var checkBoxView: AppCompatCheckBox
    private lateinit var relativeLayout: RelativeLayout
    private var cacheSizeTexts: List<String>? = null
    /**
     * Filled only for CACHE_USAGE_MEDIA_TYPE; holds localized media-type labels, not keys, so
     * membership tests compare against the same strings shown in the rows.
     */
    var selectedMediaTypes: ArrayList<String>? = null
        private set

    init {
        // Options must exist before any builder runs, because every builder iterates over them
        // with options!!.
        options = buildOptions(context, alertType)
        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> {
                createDataStorageTimeView(context)
            }
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                // Must come before initSelectedMediaTypes, whose row builder reads cacheSizeTexts
                // by row index.
                cacheSizeTexts = createCacheSizeTexts()
                initSelectedMediaTypes(context)
            }
            AlertType.DELETE_USER_HISTORE -> {
                createDeleteHistoryLayout(context)
            }
            AlertType.DELETE_MESSAGE -> {
                createDeleteMessageLayout(context)
            }
            AlertType.SAME_CONTACT -> {
                createSameContactLayout(context)
            }
        }
    }

    private fun createCacheSizeTexts(): List<String> {
        val cacheSizeTexts = ArrayList<String>()
        // Entries are added in the same order as the cache options (photos, videos, voice, files),
        // so index i here is the size for row i; files and voice are swapped relative to the field
        // read order above.
        if (data is ConversationSize) {
            val imagesSize = data.imagesSize
            val videosSize = data.videosSize
            val filesSize = data.filesSize
            val voiceSize = data.voiceSize
            cacheSizeTexts.add(0, PhoneNumberUtils.formatSize(imagesSize))
            cacheSizeTexts.add(1, PhoneNumberUtils.formatSize(videosSize))
            cacheSizeTexts.add(2, PhoneNumberUtils.formatSize(voiceSize))
            cacheSizeTexts.add(3, PhoneNumberUtils.formatSize(filesSize))
        }
        return cacheSizeTexts
    }

    fun bindPositiveButton(positiveButton: Button) {
        this.positiveButton = positiveButton
        if (this.positiveButton == null) {
            return
        }
        when (alertType) {
            AlertType.CACHE_USAGE_MEDIA_TYPE ->  {
                // Sums the sizes of the currently selected types, which right after init is all
                // four, so the label starts with the full total.
                val convertedSize = PhoneNumberUtils.formatSize(getSelectedCacheSize())
                // The label is the uppercased clear_cache string followed by the formatted size in
                // parentheses; for example selected sizes of 1000, 2000, 300 and 400 bytes give
                // formatSize(3700) inside the brackets.
                val string = this.positiveButton?.let { context.resources.getString(R.string.clear_cache).uppercase() + " (" + convertedSize + ")" }
                this.positiveButton?.setText(string)
            }
            else -> {

            }
        }

    }

    fun setNegativeButton(negativeButton: Button) {
        this.negativeButton = negativeButton
    }

    /**
     * Row order matters, because createCacheSizeTexts and the row index depend on it. SAME_CONTACT
     * adds no rows, so its list is empty.
     */
    private fun buildOptions(context: Context, alertType: AlertType): List<String> {
        // Rows are inserted at explicit indices in ascending order, so each add lands at the end
        // and the list order matches the index order.
        val optionsList = ArrayList<String>()
        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> {
                optionsList.add(0, context.getString(R.string.three_days))
                optionsList.add(1, context.getString(R.string.one_week))
                optionsList.add(2, context.getString(R.string.one_month))
                optionsList.add(3, context.getString(R.string.forever))
            }
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                optionsList.add(0, context.getString(R.string.photos))
                optionsList.add(1, context.getString(R.string.videos))
                optionsList.add(2, context.getString(R.string.voice))
                optionsList.add(3, context.getString(R.string.files))
            }
            AlertType.DELETE_USER_HISTORE -> {
                optionsList.add(0, context.getString(R.string.keep_history).uppercase())
                optionsList.add(1, context.getString(R.string.delete_history).uppercase())
                optionsList.add(2, context.getString(R.string.cancel).uppercase())
            }
            AlertType.DELETE_MESSAGE -> {
                optionsList.add(0, context.getString(R.string.delete_for_me))
                optionsList.add(1, context.getString(R.string.delete_message_everywhere))
            }
            AlertType.SAME_CONTACT -> {}
        }
        return optionsList
    }

    fun createDataStorageTimeView(context: Context) {
        context.verticalLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // The stored setting is read once while building, so the check mark reflects the value
            // at dialog creation and is not refreshed later.
            val dao = ZangiEngine.getInstance().getStorageService()

            // A missing setting falls back to the FOREVER value, so a fresh install shows the
            // check mark on the forever row.
            val time = dao.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
            var duration = ""
            // Each nested test skips an enum entry whose value is null and otherwise compares the
            // stored time to it; the first match picks the label, for example a time equal to
            // ONE_WEEK.value fails the THREE_DAY test and then matches at the second level.
            if (LiveDuration.KeepMediaEnums.THREE_DAY.value == null || time != LiveDuration.KeepMediaEnums.THREE_DAY.value) {
                if (LiveDuration.KeepMediaEnums.ONE_WEEK.value == null || time != LiveDuration.KeepMediaEnums.ONE_WEEK.value) {

                    if (LiveDuration.KeepMediaEnums.ONE_MONTH.value == null || time != LiveDuration.KeepMediaEnums.ONE_MONTH.value) {

                        // If the stored time matches none of the four values, duration stays empty
                        // and no row receives the check mark.
                        if (LiveDuration.KeepMediaEnums.FOREVER.value != null && time == LiveDuration.KeepMediaEnums.FOREVER.value) {
                            duration = this.resources.getString(R.string.forever)
                        }

                    } else {
                        duration = this.resources.getString(R.string.one_month)
                    }

                } else {
                    duration = this.resources.getString(R.string.one_week)
                }

            } else {
                duration = this.resources.getString(R.string.three_days)
            }
            // Each option becomes a row holding a label and, for the current choice only, a check
            // icon.
            for (i in options!!.indices) {
                relativeLayout {
                    optionText = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 18f
                        textColor = this.resources.getColor(R.color.color_black)
                        text = options!![i]
                        typeface = Typeface.SANS_SERIF
                        onClick {
                            // Passes the row's displayed text, not its index, so the delegate must
                            // compare against the same localized strings.
                            delegate.onItemSelected(this@textView.text.toString())
                            // Selecting a storage time also closes the dialog; the other layouts
                            // in this class leave dismissal to the delegate or to the buttons.
                            DialogUtils.dismissAlertDialog()
                        }
                    }.lparams(matchParent, dip(50)) {
                        // marginStart exists only from API 17
                        val startMargin = dip(30)
                        if (Build.VERSION.SDK_INT >= 17) {
                            marginStart = startMargin
                        } else {
                            leftMargin = startMargin
                        }
                        alignParentStart()
                    }
                    // The check icon is chosen by comparing localized labels, so it depends on
                    // buildOptions and the lookup above using the same string resources.
                    if (duration == options!![i]) {
                        imageView {
                            imageResource = R.drawable.roaming_set
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }.lparams(dip(50), dip(50)) {
                            LayoutUtils.setMarginEndCompat(this, dip(20))
                            alignParentEnd()
                        }
                    }
                }
            }
        }.also {
            contentLayout = it
        }
    }

    /**
     * Adds up the byte sizes of the types present in selectedMediaTypes by matching each entry
     * against the localized labels; for example with only photos (1000) and voice (300) selected
     * it returns 1300, and it returns 0 when data is not a ConversationSize.
     */
    fun getSelectedCacheSize(): Long {
        var sizeInBytes: Long = 0
        if (data is ConversationSize) {
            val imagesSize = data.imagesSize
            val videosSize = data.videosSize
            val filesSize = data.filesSize
            val voiceSize = data.voiceSize
            // Entries matching no label add nothing, and a duplicate entry would be counted twice.
            for (s in selectedMediaTypes!!) {
                if (s == context.getString(R.string.photos)) {
                    sizeInBytes += imagesSize
                } else if (s == context.getString(R.string.videos)) {
                    sizeInBytes += videosSize
                } else if (s == context.getString(R.string.files)) {
                    sizeInBytes += filesSize
                } else if (s == context.getString(R.string.voice)) {
                    sizeInBytes += voiceSize
                }
            }
        }
        return sizeInBytes
    }

    fun createDeleteHistoryLayout(context: Context) {
        context.verticalLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // Produces three bold, end-aligned rows whose taps report the uppercased label to the
            // delegate without closing the dialog.
            for (i in options!!.indices) {
                textView {
                    text = options!![i]
                    typeface = Typeface.DEFAULT_BOLD
                    textColor = context.resources.getColor(R.color.app_main_color)
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    onClick {
                        delegate.onItemSelected(this@textView.text.toString())
                    }
                }.lparams(matchParent, dip(60)) {
                    LayoutUtils.setMarginEndCompat(this, dip(25))
                }
            }
        }.also {
            contentLayout = it
        }
    }

    fun createSameContactLayout(context: Context) {
        context.verticalLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // SAME_CONTACT gets no options from buildOptions, so this loop adds nothing and the
            // layout stays an empty container.
            for (i in options!!.indices) {
                optionText = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = options!![i]
                    typeface = Typeface.SANS_SERIF
                    onClick {
                        delegate.onItemSelected(this@textView.text.toString())
                    }
                }.lparams(wrapContent, dip(50)) {
                    val startMargin = dip(25)
                    if (Build.VERSION.SDK_INT >= 17) {
                        marginStart = startMargin
                    } else {
                        leftMargin = startMargin
                    }
                }
            }
        }.also {
            contentLayout = it
        }
    }

    fun createDeleteMessageLayout(context: Context) {
        context.verticalLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // A non-clickable heading row placed above the two delete choices; it is not part of
            // options, so the delegate never receives its text.
            textView {
                text = context.resources.getString(R.string.delete)
                textColor = context.resources.getColor(R.color.login_registration_disable_button_riple_color)
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 16f
            }.lparams(matchParent, dip(60)) {
                val startMargin = dip(25)
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }
            for (i in options!!.indices) {
                optionText = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = options!![i]
                    typeface = Typeface.SANS_SERIF
                    onClick {
                        delegate.onItemSelected(this@textView.text.toString())
                    }
                }.lparams(matchParent, dip(50)) {
                    val startMargin = dip(25)
                    if (Build.VERSION.SDK_INT >= 17) {
                        marginStart = startMargin
                    } else {
                        leftMargin = startMargin
                    }
                }
            }
        }.also {
            contentLayout = it
        }
    }

    /**
     * Every method has an empty default body, so implementers override only what they need; this
     * class only ever calls onItemSelected.
     */
    interface AlertDelegate {

        fun onItemSelected(_itemStr: String) {

        }

        fun onIndexSelected(pos: Int) {

        }

        fun onItemListSelected(_strList: List<String>) {

        }

    }

    /**
     * All four media types start selected, matching the checkboxes, which are created already
     * checked.
     */
    fun initSelectedMediaTypes(context: Context) {
        selectedMediaTypes = ArrayList()
        selectedMediaTypes?.add(context.resources.getString(R.string.photos))
        selectedMediaTypes?.add(context.resources.getString(R.string.videos))
        selectedMediaTypes?.add(context.resources.getString(R.string.voice))
        selectedMediaTypes?.add(context.resources.getString(R.string.files))
        buildCacheUsageRows()
    }

    fun buildCacheUsageRows() {
        // Built by hand rather than with the layout DSL, so each row's helper views can be kept in
        // fields and referenced by the next helper.
        contentLayout = LinearLayout(context)
        contentLayout!!.orientation = LinearLayout.VERTICAL
        contentLayout!!.backgroundResource = R.drawable.list_item_or_button_click_riple_hover
        // The outer container's params are wrapContent wide and 50dp tall, independent of how many
        // rows are added.
        val layoutParams = LinearLayout.LayoutParams(wrapContent, 50.dp)
        contentLayout!!.layoutParams = layoutParams
        var i = 0
        // i counts rows in step with options so that createCacheSizeView reads the size text for
        // the same media type.
        for (s in options!!) {
            relativeLayout = RelativeLayout(context)
            val relativeParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            relativeLayout.layoutParams = relativeParams
            // The checkbox and size view are created before the option text because
            // createOptionText anchors itself between checkBoxView and cacheSizeView, which must
            // already refer to this row's views.
            relativeLayout.addView(createCheckBox(s))
            relativeLayout.addView(createCacheSizeView(i))
            relativeLayout.addView(createOptionText(s))
            i++
            contentLayout!!.addView(relativeLayout)

        }
    }

    private fun createCheckBox(mediaType: String): AppCompatCheckBox {
        // Themed from ServiceRegistry.context with CheckBoxStyle rather than from this view's own
        // context, so the checkbox style comes from that style resource.
        checkBoxView = AppCompatCheckBox(ContextThemeWrapper(ServiceRegistry.context, R.style.CheckBoxStyle)).apply {
            // Each row reuses the same ids; the endOf/startOf rules resolve within each row's own
            // RelativeLayout, so the repetition does not mix rows up.
            id = R.id.dialog_check_box
            layoutParams = RelativeLayout.LayoutParams(wrapContent, 50.dp).apply {
                val startMargin = 18.dp
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
            }
            isChecked = true

            onClick {
                // Taps before bindPositiveButton are ignored entirely, so the checkbox state can
                // then drift from selectedMediaTypes.
                if (positiveButton == null) return@onClick
                // Toggles membership by label, then rebuilds the positive button text from the new
                // total, e.g. unchecking videos in a 3700-byte selection with 2000 bytes of video
                // shows formatSize(1700).
                if (selectedMediaTypes!!.contains(mediaType)) {
                    selectedMediaTypes!!.remove(mediaType)
                } else {
                    selectedMediaTypes!!.add(mediaType)
                }
                val convertedSize = PhoneNumberUtils.formatSize(getSelectedCacheSize())
                val string = this@StorageAlertView.context.getString(R.string.clear_cache).uppercase() + " (" + convertedSize + ")"
                this@StorageAlertView.positiveButton!!.setText(string)
            }
        }
        return checkBoxView
    }

    private fun createOptionText(s: String): TextView {
        optionText = TextView(context).apply {
            id = R.id.dialog_data_storage_text_id
            layoutParams = RelativeLayout.LayoutParams(wrapContent, 50.dp).apply {
                val startMargin = 12.dp
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = startMargin
                } else {
                    leftMargin = startMargin
                }
                // Places the label after the checkbox and before the size text, so a long label is
                // cut with an ellipsis instead of overlapping the size.
                endOf(checkBoxView)
                startOf(cacheSizeView)
            }
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 15f
            ellipsize = TextUtils.TruncateAt.END
            textColor = context.resources.getColor(R.color.primary_text_color_in_settings_page)
            text = s
            typeface = Typeface.SANS_SERIF
        }
        return optionText
    }

    private fun createCacheSizeView(i: Int): TextView {
        cacheSizeView = TextView(context).apply {
            id = R.id.dialog_data_storage_chashe_size_id
            layoutParams = RelativeLayout.LayoutParams(wrapContent, 50.dp).apply {
                LayoutUtils.setMarginEndCompat(this, 21.dp)
                alignParentEnd()
            }
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 14f
            textColor = context.resources.getColor(R.color.additional_text_color_in_settings_page)
            // Indexes the precomputed size list by row, so cacheSizeTexts must hold an entry for
            // every option, which is the case only when data is a ConversationSize.
            text = cacheSizeTexts!![i]
            typeface = Typeface.SANS_SERIF
        }
        return cacheSizeView
    }

    /**
     * Picks both the option list in buildOptions and the layout builder run from init; every
     * constant has a branch in each.
     */
    enum class AlertType {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT
    }
}
