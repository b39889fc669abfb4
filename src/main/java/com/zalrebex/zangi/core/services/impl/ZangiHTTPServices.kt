package com.zalrebex.zangi.core.services.impl

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ServerMethod
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Synchronous client of the API calls named by [ServerMethod] (call it off the main thread). Each call
 * is a URL-encoded form POST to `ZangiWrapper.getUrlByType(method.ordinal)`, with the access headers
 * [HTTPServices] sends, and the reply is a [ServiceResult].
 */
class ZangiHTTPServices private constructor() {

    private val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    private val gson = Gson()

    /**
     * Posts [form] to the call [method] names and reads the reply as a ServiceResult whose body has
     * the type [bodyType]. Throws IOException when the server can't be reached or its reply can't be read.
     */
    @Throws(IOException::class)
    fun <T> request(method: ServerMethod, form: List<Pair<String, String>>, bodyType: Type): ServiceResult<T> {
        val body = FormBody.Builder()
        for ((name, value) in form) {
            body.add(name, value)
        }
        val builder = Request.Builder()
                .url(ZangiWrapper.getUrlByType(method.ordinal))
                .post(body.build())
        val number = PhoneNumberUtils.getUserNumber() ?: ""
        val token = ZangiEngine.getInstance().preferences.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        if (number.isNotEmpty()) {
            builder.header("x-access-number", number)
        }
        if (!token.isNullOrEmpty()) {
            builder.header("x-access-token", token)
        }
        builder.header("x-access-prefix", ZangiWrapper.getUrlByType(ServerMethod.PREFIX.ordinal))

        client.newCall(builder.build()).execute().use { response ->
            val text = response.body()?.string() ?: throw IOException("${method.name}: empty reply (HTTP ${response.code()})")
            try {
                return gson.fromJson<ServiceResult<T>>(text, resultType(bodyType))
                        ?: throw IOException("${method.name}: empty reply (HTTP ${response.code()})")
            } catch (e: JsonParseException) {
                throw IOException("${method.name}: unreadable reply (HTTP ${response.code()})", e)
            }
        }
    }

    /**
     * Sends a text as an SMS from the user's account. The body is "OK" once sent; with too little
     * credit the message is "Not enough credit". A server that can't be reached gives a failed result.
     */
    fun sendSms(to: String, message: String, retry: Boolean): ServiceResult<String> {
        return try {
            attempt(retry) { request<String>(ServerMethod.SEND_SMS, listOf("to" to to, "message" to message), String::class.java) }
        } catch (e: IOException) {
            ServiceResult(false, null, e.message ?: "No connection")
        }
    }

    /** Adds the contact's numbers to the user's favourites on the server, or removes them. */
    @Throws(IOException::class)
    fun setFavorite(contact: ZangiContact, favorite: Boolean): ServiceResult<String> {
        val form = ArrayList<Pair<String, String>>()
        for (n in contact.numbers.orEmpty()) {
            val number = n.e164Number ?: n.number
            if (!number.isNullOrEmpty()) {
                form.add("number" to number)
            }
        }
        form.add("favorite" to favorite.toString())
        return request(ServerMethod.ADD_TO_FAVORITE, form, String::class.java)
    }

    /** The numbers among [numbers] that belong to registered users; null when the server can't be reached. */
    fun checkNumbers(numbers: List<String>, retry: Boolean): ServiceResult<List<String>>? {
        return try {
            attempt(retry) {
                request<List<String>>(ServerMethod.CHECK_NUMBERS, numbers.map { "number" to it },
                        TypeToken.getParameterized(List::class.java, String::class.java).type)
            }
        } catch (e: IOException) {
            null
        }
    }

    /** Runs [call]; with [retry], a call that fails to reach the server is made once more. */
    private inline fun <R> attempt(retry: Boolean, call: () -> R): R {
        return try {
            call()
        } catch (e: IOException) {
            if (!retry) throw e
            call()
        }
    }

    private fun resultType(bodyType: Type): Type = TypeToken.getParameterized(ServiceResult::class.java, bodyType).type

    companion object {
        private val shared: ZangiHTTPServices by lazy { ZangiHTTPServices() }

        @JvmStatic
        fun getInstance(): ZangiHTTPServices = shared
    }
}
