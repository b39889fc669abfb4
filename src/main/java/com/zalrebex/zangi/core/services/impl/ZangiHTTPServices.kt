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
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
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
        return send(method.name, builder, bodyType)
    }

    /** Sends the request with the access headers and reads the reply as a ServiceResult of [bodyType]. */
    @Throws(IOException::class)
    private fun <T> send(name: String, builder: Request.Builder, bodyType: Type): ServiceResult<T> {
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
            val text = response.body()?.string() ?: throw IOException("$name: empty reply (HTTP ${response.code()})")
            try {
                return gson.fromJson<ServiceResult<T>>(text, resultType(bodyType))
                        ?: throw IOException("$name: empty reply (HTTP ${response.code()})")
            } catch (e: JsonParseException) {
                throw IOException("$name: unreadable reply (HTTP ${response.code()})", e)
            }
        }
    }

    /** The URL of a picture ([type] "avatar" or "image") on the API server: the user's own, or the number's. */
    private fun pictureUrl(type: String, number: String? = null): String =
            ZangiWrapper.getUrlByType(ServerMethod.BASE_LINK.ordinal) + "api/profile/picture" +
                    (if (number == null) "" else "/$number") + "?type=" + type

    /** Uploads the user's own picture of [type] from [file]; the body is the hash that names it. */
    @Throws(IOException::class)
    fun uploadPicture(type: String, file: File): ServiceResult<String> =
            send("upload picture", Request.Builder().url(pictureUrl(type)).post(RequestBody.create(MediaType.parse("image/png"), file)), String::class.java)

    /** Removes the user's own picture of [type] from the server. */
    @Throws(IOException::class)
    fun deletePicture(type: String): ServiceResult<String> =
            send("delete picture", Request.Builder().url(pictureUrl(type)).delete(), String::class.java)

    /** Writes the number's picture of [type] from the server to [target]; false when the server has none. */
    @Throws(IOException::class)
    fun downloadPicture(number: String, type: String, target: File): Boolean {
        client.newCall(Request.Builder().url(pictureUrl(type, number)).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return false
            target.parentFile?.mkdirs()
            target.writeBytes(body.bytes())
            return true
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
