/*
 * Shared flag that blocks swipe touches while a zoom animation runs.
 */
package com.zalrebex.zangi.mediabrowser

object AnimationLock {

    var locked: Boolean = false
        set(value){
            field = value
        }
}
