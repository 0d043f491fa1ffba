package com.norlafen.daniApp.utils

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.models.AboutResponse
import com.norlafen.daniApp.models.OrdersResponse
import com.norlafen.daniApp.models.UserDataResponse
import com.norlafen.daniApp.models.UserResponse
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

// The app's server. Its address is the setting api_base_url (res/values/settings.xml).
interface APIClient {

    @FormUrlEncoded
    @POST("auth/social")
    fun socialLogin(@Field("provider") type: String, @Field("email") email: String,
                    @Field("access_token") fcmToken: String): Observable<UserResponse>

    @POST("auth/check-phone")
    fun checkPhoneExist(@Body body: JsonObject): Observable<UserResponse>

    @POST("auth/login")
    fun loginUser(@Body body: JsonObject): Observable<UserResponse>

    @Multipart
    @POST("auth/register")
    fun registerUser(@Part("access_token") token: RequestBody, @Part("name") name: RequestBody,
                     @Part("email") email: RequestBody, @Part("phone") phone: RequestBody,
                     @Part("gender") gender: RequestBody, @Part("birthday") birthYear: RequestBody,
                     @Part("device_os") deviceOS: RequestBody, @Part("social_provider") socialProvider: RequestBody,
                     @Part image: MultipartBody.Part?): Observable<UserResponse>

    @Multipart
    @POST("user/update")
    fun updateUserInfo(@Part("name") name: RequestBody, @Part("email") email: RequestBody,
                       @Part("phone") phone: RequestBody, @Part("country_code") countryCode: RequestBody,
                       @Part("gender") gender: RequestBody, @Part("birthYear") birthYear: RequestBody,
                       @Part image: MultipartBody.Part?): Observable<UserResponse>

    @POST("auth/logout")
    fun logout(@Header("Authorization") token: String, @Body body: JsonObject): Observable<JsonElement>

    @GET("user/profile")
    fun getUserData(@Header("Authorization") token: String): Observable<UserDataResponse>

    @GET("user/orders")
    fun getUserOrders(@Header("Authorization") token: String): Observable<OrdersResponse>

    @GET("about")
    fun getAbout(): Observable<AboutResponse>

    companion object {
        fun create(context: Context): APIClient = build(context.getString(R.string.api_base_url))

        private fun build(baseUrl: String): APIClient = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(APIClient::class.java)
    }
}
