/*
 * Mutable boolean wrapper, false until set, so several holders of the same object can share one
 * flag.
 */
package com.zalrebex.zangi.core.util

class FlagHolder{
    var enabled: Boolean = false
}
