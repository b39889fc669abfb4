/*
 * Immutable pair of username and device token, both required and non-null.
 */
package com.zalrebex.zangi.core.model.http

data class EmailRegistrationResponse(val username: String, val deviceToken: String)
