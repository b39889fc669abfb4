package com.zalrebex.zangi.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ContactInfoAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.common.AppConstants
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentGroup
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.navigation.ActivityLauncher
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoHost
import com.zalrebex.zangi.screens.interfaces.ContactsListener
import com.zalrebex.zangi.utils.DateFormatter
import com.zalrebex.zangi.utils.DialogUtils
import com.x2one.flow.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoScreen : BaseScreenFragment(), ContactInfoAdapter.NumbersListener, ContactsListener, AlertScreen.AlertListener {
    companion object {

        /**
         * Held weakly so this reference never keeps a destroyed screen alive; get() may return
         * null.
         */
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)

    }

    private var chatButtonLayout: Button? = null
    private var zangiOutButtonLayout: Button? = null
    private var parentLayoutV: LinearLayout? = null
    private var inviteLayout: LinearLayout? = null
    private var createNewContactLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var addToFavoriteLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null
    private var avatarBitmap: Bitmap? = null
    private var recentAdapter: RecentInfoAdapter? = null
    private var numbersAdapter: ContactInfoAdapter? = null
    private var numbersListView: ListView? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var numberEmailPairs = ArrayList<Pair<String, String>>()
    private var recentItems2: ArrayList<RecentEntry>? = null
    private var scrollView: NestedScrollView? = null
    private var contact: ZangiContact? = null
    private var recentInfo: RecentGroup? = null
    private var conversation: SmsConversation? = null
    private var blockInfo: ContactInfo? = null
    private var host: ContactInfoHost? = null

    /**
     * Lazy values read resources on first use, so they need the fragment attached and are computed
     * once per instance.
     */
    private val isRtl: Boolean by lazy { resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }

    private val screenWidth: Int by lazy { resources.displayMetrics.widthPixels }

    private val screenHeight: Int by lazy { resources.displayMetrics.heightPixels }

    private val dividerSpacing: Float by lazy { ViewUtils.dpToPx(1).toFloat() }

    private val nameLayoutY: Float by lazy { ViewUtils.dpToPx(40).toFloat() }

    private val endOffset: Float by lazy { ViewUtils.dpToPx(16).toFloat() }

    private val titleStartX: Float by lazy { ViewUtils.dpToPx(72).toFloat() }

    private val titleEndX: Float by lazy { ViewUtils.dpToPx(16).toFloat() }

    // Width of the action buttons under the header
    private val titleMarginStart: Int by lazy { screenWidth / 4 }

    private val avatarMarginTop: Int by lazy { ViewUtils.dpToPx(24) }

    private val avatarStartY: Float by lazy { ViewUtils.dpToPx(56).toFloat() }

    private val avatarEndY: Float by lazy { ViewUtils.dpToPx(8).toFloat() }

    private val titleOffsetY: Float by lazy { ViewUtils.dpToPx(4).toFloat() }

    private val textSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics) }

    private val subtextSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val buttonTextSize: Float by lazy { TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    private val minHeight: Int by lazy { ViewUtils.dpToPx(56) }

    // Moves, fades and scales the header views while the app bar collapses
    private val offsetListener: AppBarLayout.OnOffsetChangedListener
        get() = object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                var x = startX.toFloat()
                var yOffset = 0.0f
                val percentage: Float
                val scale: Float
                val marginOffset: Float

                // verticalOffset is 0 while the app bar is fully expanded and grows more negative
                // as it collapses, so this branch runs only once the thumbnail has scrolled past
                // collapseStart.
                if (thumbnailSize + verticalOffset < collapseStart) {
                    // Goes from 1 at collapseStart to 0 at collapseEnd; for example, with
                    // collapseStart 200, collapseEnd 100 and thumbnailSize + verticalOffset = 150,
                    // percentage is 0.5. Below collapseEnd it goes negative.
                    percentage = (thumbnailSize + verticalOffset - collapseEnd) / (collapseStart.toFloat() - collapseEnd)
                    // Equals 1 when percentage is 1, matching the else branch so the name does not
                    // jump at the boundary, and startScale / endScale when percentage is 0.
                    scale = (startScale + (endScale - startScale) * percentage) / endScale
                    val titleShift = startHeight * (1 - startScale / endScale)
                    val heightShift = startWidth * (1 - startScale / endScale)
                    yOffset = (heightShift - heightShift * percentage) / 2.0f + startOffsetY
                    val remaining = 1.0f - percentage
                    // 0 at the boundary and the full top-minus-bottom margin difference when fully
                    // collapsed.
                    marginOffset = (topMargin - bottomMargin).toFloat() * remaining
                    // At percentage 1 this equals contactScale, the same value the else branch
                    // assigns; the half-shift is added in RTL and subtracted otherwise.
                    titleX = if (isRtl) contactScale + (titleShift - titleShift * percentage) / 2.0f else contactScale - (titleShift - titleShift * percentage) / 2.0f
                    // Moves from startX at percentage 1 towards avatarSize as the bar collapses,
                    // mirrored for RTL.
                    x = if (isRtl) startX - (avatarSize - startX) * remaining else startX + (avatarSize - startX) * remaining
                } else {
                    // titleX stays null until the first collapse sets it, so the name keeps its
                    // laid-out x until then.
                    if (titleX != null) {
                        titleX = contactScale
                    }
                    percentage = 1.0f
                    scale = 1.0f
                    marginOffset = 0.0f
                }

                titleX?.let {
                    this@ContactInfoScreen.contactName.x = it
                }
                // With no status text, the name is pushed down by half the margin offset so it
                // sits centred in the row. The offset is truncated to Int before halving, so 7.6
                // becomes 3.
                this@ContactInfoScreen.contactName.y = yOffset + if (contactStatus.text.isEmpty()) marginOffset.toInt() / 2 else 0

                // These views are opaque at collapseStart and fade out completely at collapseEnd.
                this@ContactInfoScreen.contactImage.alpha = percentage
                this@ContactInfoScreen.collapsingTopBackground.alpha = percentage
                this@ContactInfoScreen.collapsingBottomBackground.alpha = percentage

                this@ContactInfoScreen.nameStatusLayout.x = x
                this@ContactInfoScreen.nameStatusLayout.y = marginOffset + toolbarHeight

                this@ContactInfoScreen.contactName.scaleX = scale
                this@ContactInfoScreen.contactName.scaleY = scale
            }

        }

    private fun styleButton(button: Button, drawableId: Int, textId: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(titleMarginStart, ViewUtils.dpToPx(70))
        val outValue = TypedValue()
        // Passing true resolves attribute references, so resourceId holds the ripple drawable
        // itself.
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        var drawable: Drawable

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            drawable = button.context.resources.getDrawable(drawableId, button.context.theme)
        else
            drawable = button.context.resources.getDrawable(drawableId)

        // Mutating gives this button its own drawable state, so changes to it do not affect other
        // users of the same resource.
        drawable.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        val colorStateLists = arrayOfNulls<IntArray>(2)
        // ColorStateList takes the first state set that matches; enabled buttons get the call
        // colour and disabled ones grey.
        colorStateLists[0] = intArrayOf(android.R.attr.state_enabled)
        colorStateLists[1] = intArrayOf(-android.R.attr.state_enabled)

        val cl: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cl = button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
        else
            cl = ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)

        val ot: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ot = button.resources.getColor(R.color.color_gray, button.context.theme)
        else
            ot = ContextCompat.getColor(button.context, R.color.color_gray)

        val intArray = intArrayOf(cl, ot)

        button.setTextColor(ColorStateList(colorStateLists, intArray))
        button.text = button.context.resources.getText(textId)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        // Two minimum lines keep buttons the same height whether or not their label wraps.
        button.setMinLines(2)
        return button
    }

    // Builds a settings row: a title and, when requested, a value aligned to the end
    private fun styleRow(layout: LinearLayout, colorId: Int, textId: Int, showValue: Boolean = false, value: String = ""): LinearLayout {
        // Child order is fixed: the title is child 0 and the optional value is child 1, which the
        // row getters below rely on.
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(49))
        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val title = TextView(layout.context)
        title.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        title.text = layout.resources.getString(textId)
        title.setTextColor(ContextCompat.getColor(layout.context, colorId))
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        layout.addView(title)

        if (showValue) {
            val valueView = TextView(layout.context)
            // Fills the rest of the row, so END gravity pins the value to the row's end edge.
            valueView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtextSize)
            valueView.gravity = Gravity.END
            valueView.text = value
            valueView.setTextColor(ContextCompat.getColor(layout.context, R.color.contact_info_call_button_color))
            layout.addView(valueView)
        }
        return layout
    }

    private fun setRowTitle(layout: LinearLayout, textId: Int) {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            child.setText(textId)
        }
    }

    private fun getRowTitle(layout: LinearLayout): String? {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            return child.text.toString()
        }
        return null
    }

    private fun getRowTitleView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(0)
        if (child is TextView) {
            return child
        }
        return null
    }

    /**
     * Returns null for rows built without showValue, since they have only one child.
     */
    private fun getRowValueView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(1)
        if (child is TextView) {
            return child
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Rebuilds the screen for the returned phone number, keeping the current block and
            // recent info. A missing extra or null data leaves the screen unchanged.
            2445 -> if (data != null) {
                val phone = data.getStringExtra("com.x2one.flow.USER_PHONE_NUMBER")

                if (phone != null) {
                    setContactInfo(ContactService.getInstance().getContactByNumber(phone), blockInfo, recentInfo, true)
                }
            }
        }
    }

    override fun onItemClick(item: ContactItem?) {
        val isZangi = PhoneNumberUtils.isZangiNumber(item?.number)
        // Lookup uses the normalized form; the raw number is still passed on to the call screens.
        val number = PhoneNumberUtils.normalizeNumber(item?.number, PhoneNumberUtils.getCountryCode(), true)
        val provider = ZangiEngine.getInstance().contactService
        val contact = provider.getContact(number)

        // Calls start only when no saved contact matches the number.
        if (contact == null) {
            if (isZangi) {
                ActivityLauncher.startZangiCall(activity, item?.number, number, item?.name, true)

            } else {
                // Video is turned off before either kind of audio call is started.
                ActivityLauncher.setVideoCall(false)
                if (item != null && item.isZangiUser) {
                    ActivityLauncher.startCall(activity, item.number, item.name)
                } else {
                    ActivityLauncher.startOutCall(activity, item?.number, item?.name)
                }

                // The raw, not normalized, number is stored after a non-Zangi call starts.
                Engine.getInstance().configService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.number, true)
            }
        }
    }

    override fun onItemLongClick(item: ContactItem?) {
        // Returns only when both name and number are missing.
        if (item?.number == null && item?.name == null) {
            return
        }
        val builder = DialogUtils.getAlertDialogBuilder(context)
        builder.setCancelable(true)

        // The copied text is this title, so the name is copied when present and the number
        // otherwise.
        val title = if (TextUtils.isEmpty(item?.name)) item?.number else item?.name

        builder.setTitle(title)
        builder.setItems(arrayOf<CharSequence>(context!!.getString(R.string.copy_title_message))) { _, which ->
            when (which) {
                0 -> {
                    // Copy
                    val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = ClipData.newPlainText("phone_number", title)
                    clipboard?.setPrimaryClip(clip)
                }
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        // Sized after show(), once the dialog's window exists.
        window!!.setLayout(AppConstants.counter, ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleAlertDialog(dialog)
    }

    override fun onItemCall(item: ContactItem?) {

        // Without a network connection only a toast is shown, and no call dialog opens.
        if (Engine.getInstance().networkService.isConnected()) {
            DialogUtils.showCallDialog(activity, this, item?.number, item?.name)
        } else {
            BaseScreenFragment.showToast(context, R.string.not_connected)
        }

    }

    fun getNumberStatusText(number: ZangiNumber): String? {
        var statusString: String? = null
        when (number.status) {
            0 -> {
                // lastActivity is in seconds ago, and -1 means unknown; for example, 90 gives a
                // time 90,000 ms before now. Unknown gives null.
                if (number.lastActivity != -1) {
                    val calendar = GregorianCalendar()
                    calendar.time = Date(System.currentTimeMillis() - number.lastActivity * 1000L)
                    statusString = DateFormatter.formatLastSeen(calendar, true)
                }
            }
            // Null when the fragment is detached; any status other than 0 or 1 also yields null.
            1 -> {
                statusString = context?.resources?.getString(R.string.online)
            }
        }

        return statusString
    }

}
