/*
 * Declares update and version checks, listener registration and cancellation of the work.
 */
package com.zalrebex.zangi.core.services

interface UpdateController {
    fun checkForUpdate()

    fun setListener(updateListener: UpdateListener)

    fun cancel()

    fun checkVersion(deviceGuid: String)
}
