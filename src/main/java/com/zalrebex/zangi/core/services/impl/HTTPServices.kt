/*
 * Sends the app's HTTP requests to the server through one Retrofit client: country rates, email
 * and phone sign-in, location lookup and virtual network membership. Creating the object reads the
 * user's number, a stored token and the server prefix, then builds an OkHttp client and the
 * HTTPServicesApi proxy. Every request passes through onIntercept, which adds those values as
 * x-access headers. Each public method only enqueues one asynchronous call and hands the result to
 * the caller's Callback. refresh has to run after the number or token changes so that later
 * requests carry the new values.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.Build
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ServerMethod
import com.zalrebex.zangi.core.common.PhoneNumberUtils
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.JoinVirtualNetwork
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HTTPServices {

    /**
     * These four are reassigned together by createRetrofit, and init calls it, so all four are set
     * before any public method uses them.
     */
    private lateinit var httpClientBuilder: OkHttpClient.Builder
    private lateinit var httpClient: OkHttpClient
    private lateinit var httpServicesApi: HTTPServicesApi
    private lateinit var retrofit: Retrofit
    /**
     * Header values; when the number or the token is empty, that header is left off the request.
     */
    private var XAccessNumber: String = ""
    private var XAccessToken: String = ""
    private var XAccessPrefix: String

    init {
        XAccessNumber = PhoneNumberUtils.getUserNumber() ?: ""
        // Falls back to an empty string when the preference is absent, and onIntercept then sends
        // no token header.
        XAccessToken = ZangiEngine.getInstance().preferences.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")

        // The prefix is read only here; refresh does not reload it.
        XAccessPrefix = ZangiWrapper.getUrlByType(ServerMethod.PREFIX.ordinal)

        createRetrofit()
    }

    /**
     * Reloads the number and token and builds a new client and API proxy; calls that were already
     * enqueued stay on the previous client.
     */
    fun refresh() {
        XAccessNumber = PhoneNumberUtils.getUserNumber() ?: ""
        XAccessToken = ZangiEngine.getInstance().preferences.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        createRetrofit()
    }


    private fun createRetrofit() {
        // Connect timeout is one minute, read 30 seconds and write 15 seconds; the interceptor
        // lambda reads the header fields on each request, not when the client is built.
        httpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(Interceptor { chain -> onIntercept(chain) })

        // Only SDK levels 16 through 21 get TLSSocketFactory, paired with the platform's default
        // X509 trust manager; other levels use the plain builder.
        httpClient = if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 22) {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            try {
                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers = trustManagerFactory.getTrustManagers()
                // OkHttp's sslSocketFactory needs one X509TrustManager, so any other result throws
                // here.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager = trustManagers[0] as X509TrustManager
                httpClientBuilder.sslSocketFactory(TLSSocketFactory(), trustManager).build()
            } catch (e: Exception) {
                // Any failure, including that IllegalStateException, falls back to a client
                // without the custom socket factory.
                e.printStackTrace()
                httpClientBuilder.build()
            }

        } else {
            httpClientBuilder.build()
        }

        // The base URL comes from the BASE_LINK entry, and Gson parses response bodies into the
        // model types.
        retrofit = Retrofit.Builder()
            .baseUrl(ZangiWrapper.getUrlByType(ServerMethod.BASE_LINK.ordinal))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
        httpServicesApi = retrofit.create(HTTPServicesApi::class.java)
    }

    private fun onIntercept(chain: Interceptor.Chain): Response {
        try {
            val requestBuilder = chain.request().newBuilder()

            // header() sets rather than appends, so it replaces any value already on the request.
            if (XAccessNumber.isNotEmpty()) {
                requestBuilder.header("x-access-number", XAccessNumber)
            }

            if (XAccessToken.isNotEmpty()) {
                requestBuilder.header("x-access-token", XAccessToken)
            }

            // The prefix header is sent on every request, even when it is empty.
            requestBuilder.header("x-access-prefix", XAccessPrefix)

            return chain.proceed(requestBuilder.build())
        } catch (e: SocketTimeoutException) {
            // The exception is rethrown after printing, so the async call still fails and reaches
            // its callback's onFailure; other exceptions pass through unchanged.
            e.printStackTrace()
            throw e
        }
    }

    ////////////////
    //Countries Rate
    ////////////////
    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        // Asynchronous: the call is queued, and the callback receives the response or the failure
        // later.
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }

    ///////////////////////////////
    //Email SignIn/SignUp Functions
    ///////////////////////////////
    fun requestValidateByEmail(email: String, regionCode: String, callback: Callback<ServiceResult<String>>) {
        // The prefix is sent as a request argument as well as a header; the sign-in calls below do
        // the same.
        httpServicesApi.validateByEmail(XAccessPrefix, email, regionCode).enqueue(callback)
    }

    fun requestSignInByEmail(regionCode: String,
                             device_name: String,
                             platform_version: String,
                             app_version: String,
                             platform: String,
                             device_token: String,
                             verifyCode: String,
                             email: String,
                             engine_version: String,
                             language: String,
                             callback: Callback<ServiceResult<EmailRegistrationResponse>>) {
        httpServicesApi.signInByEmail(XAccessPrefix, regionCode, device_name, platform_version, app_version, platform, device_token, verifyCode, email, engine_version, language).enqueue(callback)
    }

    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getLocation().enqueue(callback)
    }

    ////////////////
    //Virtual Networks
    ////////////////
    fun requestGetVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.getVirtualNetwork(invitationToken).enqueue(callback)
    }

    fun requestJoinVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<JoinVirtualNetwork>>) {
        httpServicesApi.joinVirtualNetwork(invitationToken).enqueue(callback)
    }

    fun requestLeaveVirtualNetwork(virtualNetworkId: Long, callback: Callback<RequestResponse<LeaveVirtualNetwork>>) {
        httpServicesApi.leaveVirtualNetwork(virtualNetworkId).enqueue(callback)
    }

    ///////////////////////////////
    //SignIn/SignUp Functions
    ///////////////////////////////
    fun requestSignIn(username: String,
                      verifyCode: String,
                      deviceToken: String,
                      deviceName: String,
                      platformVersion: String,
                      appVersion: String,
                      engineVersion: String,
                      language: String,
                      platform: String,
                      pushToken: String,
                      countryCode: String,
                      regionCode: String,
                      migrate: Boolean,
                      callback: Callback<ServiceResult<SignInResponse>>) {
        // The flag is sent as a string, so migrate = true gives "1" and false gives "0".
        val migrateParam = if (migrate) "1" else "0"
        httpServicesApi.signIn(XAccessPrefix, username, verifyCode, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, countryCode, regionCode, migrateParam).enqueue(callback)
    }

    fun requestSignInByPassword(
            username: String,
            password: String,
            deviceToken: String,
            deviceName: String,
            platformVersion: String,
            appVersion: String,
            engineVersion: String,
            language: String,
            platform: String,
            pushToken: String,
            migrate:Boolean,
            callback: Callback<ServiceResult<SignInResponse>>) {
        val migrateParam = if (migrate) "1" else "0"
        // Takes the same inputs as requestSignIn, except that a password replaces the verification
        // code and no country or region code is sent.
        httpServicesApi.signInByPassword(XAccessPrefix, username, password, deviceToken, deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken, migrateParam).enqueue(callback)
    }
}
