package com.zalrebex.zangi.core.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.x2one.flow.R
import com.zalrebex.zangi.ZangiApplication
import java.util.concurrent.atomic.AtomicInteger

/**
 * The user's own number and avatar, new message ids, and (as CallAvailability) what calls are open.
 */
object AvatarDefaults {

    private val counter = AtomicInteger()

    @JvmStatic
    fun getUserNumber(): String = PhoneNumberUtils.getUserNumber()

    @JvmStatic
    fun currentNumber(): String = PhoneNumberUtils.getUserNumber()

    /** A new message id, unique also for several messages made in the same millisecond. */
    @JvmStatic
    fun createId(): String = "msgId" + System.currentTimeMillis() + "_" + counter.incrementAndGet()

    @JvmStatic
    fun isCallOutDisabled(): Boolean = !CallAvailability.isAvailable()

    /** The avatar shown for the user: the default contact picture. */
    fun getDefaultAvatar(): Bitmap? =
        BitmapFactory.decodeResource(ZangiApplication.getContext().resources, R.drawable.default_contact_avatar)

    /** The same as core.common.CallAvailability. */
    object CallAvailability {
        @JvmStatic
        fun getNumber(): String = com.zalrebex.zangi.core.common.CallAvailability.getNumber()

        @JvmStatic
        fun getDefault(): String = com.zalrebex.zangi.core.common.CallAvailability.getDefault()

        @JvmStatic
        fun useAlias(): Boolean = com.zalrebex.zangi.core.common.CallAvailability.useAlias()

        @JvmStatic
        fun getAlias(): String = com.zalrebex.zangi.core.common.CallAvailability.getAlias()

        @JvmStatic
        fun isAvailable(): Boolean = com.zalrebex.zangi.core.common.CallAvailability.isAvailable()
    }
}
