package com.zalrebex.zangi.listeners

/**
 * The row-tap listener of the action sheet, under the name the contact screens import.
 */
typealias ItemClickListener2 = com.zalrebex.zangi.interfaces.ItemClickListener2
