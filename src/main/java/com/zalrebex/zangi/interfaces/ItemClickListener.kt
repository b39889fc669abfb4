package com.zalrebex.zangi.interfaces

/**
 * The row-tap callback of the conversation's action sheets: the same callback as
 * ItemClickListener2, under the name the conversation screen uses.
 */
interface ItemClickListener : ItemClickListener2
