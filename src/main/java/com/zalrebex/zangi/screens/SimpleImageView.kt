package com.zalrebex.zangi.screens

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * A plain image view (e.g. the check mark of a gallery cell).
 */
class SimpleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs)
