package com.zalrebex.zangi.screens.sms

import android.os.Handler
import android.os.Looper

/**
 * Handler bound to the given looper, so its messages run on that looper's thread.
 */
class LooperHandler internal constructor(looper: Looper) : Handler(looper)
