/*
 * Callbacks that report a version check's JSON response and a finished download.
 */
package com.zalrebex.zangi.core.services

interface UpdateListener {
    fun versionCheckFinished(jsonResponse: String)

    fun downloadCompeted()
}
