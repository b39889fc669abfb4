/*
 * Declares the server calls as a Retrofit interface: Retrofit builds the implementation, and each
 * method returns a Call that the caller executes or enqueues. GET calls carry their arguments as
 * query or path parts, and each @FormUrlEncoded POST sends its parameters as named form fields.
 * Rate and virtual-network calls answer in RequestResponse, while the email, location and sign-in
 * calls answer in ServiceResult, so callers read two different response wrappers.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.JoinVirtualNetwork
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The HTTP API that [HTTPServices] calls, relative to the BASE_LINK URL. Forms are sent URL-encoded.
 */
interface HTTPServicesApi {

    /**
     * Both rate calls send currency as a query parameter; getCountryPrice adds countryCode.
     */
    @GET("api/rates")
    fun getCountriesPriceList(@Query("currency") currency: String): Call<RequestResponse<CountriesRateResponse>>

    @GET("api/rates/country")
    fun getCountryPrice(@Query("currency") currency: String,
                        @Query("countryCode") countryCode: String): Call<RequestResponse<CountryRateResponse>>

    /** Sends a code to the address; the body is "true" when it went out. */
    @FormUrlEncoded
    @POST("api/email/validate")
    fun validateByEmail(@Field("prefix") prefix: String,
                        @Field("email") email: String,
                        @Field("regionCode") regionCode: String): Call<ServiceResult<String>>

    /**
     * The email sign-in uses snake_case field names such as device_name, while the number sign-ins
     * use camelCase such as deviceName. The server reads the exact annotation names, so renaming
     * one changes the request.
     */
    @FormUrlEncoded
    @POST("api/email/signin")
    fun signInByEmail(@Field("prefix") prefix: String,
                      @Field("regionCode") regionCode: String,
                      @Field("device_name") deviceName: String,
                      @Field("platform_version") platformVersion: String,
                      @Field("app_version") appVersion: String,
                      @Field("platform") platform: String,
                      @Field("device_token") deviceToken: String,
                      @Field("verifyCode") verifyCode: String,
                      @Field("email") email: String,
                      @Field("engine_version") engineVersion: String,
                      @Field("language") language: String): Call<ServiceResult<EmailRegistrationResponse>>

    /** The body maps "countryCode" to the caller's ISO country code. */
    @GET("api/location")
    fun getLocation(): Call<ServiceResult<Map<String, String>>>

    /**
     * The token becomes a URL path segment, which Retrofit URL-encodes by default.
     */
    @GET("api/networks/{invitationToken}")
    fun getVirtualNetwork(@Path("invitationToken") invitationToken: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * The join call sends the same token as a form field rather than in the path.
     */
    @FormUrlEncoded
    @POST("api/networks/join")
    fun joinVirtualNetwork(@Field("token") invitationToken: String): Call<RequestResponse<JoinVirtualNetwork>>

    /**
     * The network id is sent as the decimal text of the Long.
     */
    @FormUrlEncoded
    @POST("api/networks/leave")
    fun leaveVirtualNetwork(@Field("networkId") virtualNetworkId: Long): Call<RequestResponse<LeaveVirtualNetwork>>

    /** Sign-in with the PIN sent to the number. */
    @FormUrlEncoded
    @POST("api/signin")
    fun signIn(@Field("prefix") prefix: String,
               @Field("username") username: String,
               @Field("verifyCode") verifyCode: String,
               @Field("deviceToken") deviceToken: String,
               @Field("deviceName") deviceName: String,
               @Field("platformVersion") platformVersion: String,
               @Field("appVersion") appVersion: String,
               @Field("engineVersion") engineVersion: String,
               @Field("language") language: String,
               @Field("platform") platform: String,
               @Field("pushToken") pushToken: String,
               @Field("countryCode") countryCode: String,
               @Field("regionCode") regionCode: String,
               @Field("migrate") migrate: String): Call<ServiceResult<SignInResponse>>

    /**
     * Takes the same fields as signIn without verifyCode, countryCode and regionCode, with
     * password in place of the code.
     */
    @FormUrlEncoded
    @POST("api/signin/password")
    fun signInByPassword(@Field("prefix") prefix: String,
                         @Field("username") username: String,
                         @Field("password") password: String,
                         @Field("deviceToken") deviceToken: String,
                         @Field("deviceName") deviceName: String,
                         @Field("platformVersion") platformVersion: String,
                         @Field("appVersion") appVersion: String,
                         @Field("engineVersion") engineVersion: String,
                         @Field("language") language: String,
                         @Field("platform") platform: String,
                         @Field("pushToken") pushToken: String,
                         @Field("migrate") migrate: String): Call<ServiceResult<SignInResponse>>
}
