package com.zalrebex.zangi.core.services.impl

/**
 * Reply of the HTTP API's rates and virtual-network calls: [error] is true when the call failed, and
 * [result] then is null.
 */
class RequestResponse<T>(val error: Boolean, val result: T?)
