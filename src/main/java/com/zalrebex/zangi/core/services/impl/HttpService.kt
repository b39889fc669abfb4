package com.zalrebex.zangi.core.services.impl

/**
 * The name some callers give the API client: it hands out the one [ZangiHTTPServices].
 */
object HttpService {
    @JvmStatic
    fun getInstance(): ZangiHTTPServices = ZangiHTTPServices.getInstance()
}
