/*
 * Declares the app's HTTP calls as a Retrofit interface, with Gson turning each JSON reply into
 * the model named in its Observable type. The companion's create points the calls at the
 * api_base_url setting and createDirections at maps_base_url, so the maps calls only work on a
 * createDirections client. Each Observable is cold: nothing is sent until a caller subscribes, and
 * each subscription sends the request again. The calls that need the signed-in user take the token
 * as an explicit Authorization argument.
 */
package com.norlafen.daniApp.utils

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.DaniApp
import com.norlafen.daniApp.models.AboutResponse
import com.norlafen.daniApp.models.CategoriesResponse
import com.norlafen.daniApp.models.CouponResponse
import com.norlafen.daniApp.models.DirectionsModel
import com.norlafen.daniApp.models.NewOrderResponse
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.models.PlacesModel
import com.norlafen.daniApp.models.TimesResponse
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
import retrofit2.http.Path
import retrofit2.http.Query

// The app's server and Google's map services. Their addresses are the settings api_base_url and
// maps_base_url (res/values/settings.xml).
interface APIClient {

    /**
     * Sent form-encoded; the fcmToken argument goes out under the field name access_token.
     */
    @FormUrlEncoded
    @POST("auth/social")
    fun socialLogin(@Field("provider") type: String, @Field("email") email: String,
                    @Field("access_token") fcmToken: String): Observable<UserResponse>

    /**
     * The JsonObject body is written out as JSON by the Gson converter. The reply is a
     * UserResponse, the same type that sign-in and registration return.
     */
    @POST("auth/check-phone")
    fun checkPhoneExist(@Body body: JsonObject): Observable<UserResponse>

    @POST("auth/login")
    fun loginUser(@Body body: JsonObject): Observable<UserResponse>

    /**
     * Each text value is its own multipart part. The birthYear argument goes out under the part
     * name birthday. A null image is skipped by Retrofit, so registration can go without a
     * picture.
     */
    @Multipart
    @POST("auth/register")
    fun registerUser(@Part("access_token") token: RequestBody, @Part("name") name: RequestBody,
                     @Part("email") email: RequestBody, @Part("phone") phone: RequestBody,
                     @Part("gender") gender: RequestBody, @Part("birthday") birthYear: RequestBody,
                     @Part("device_os") deviceOS: RequestBody, @Part("social_provider") socialProvider: RequestBody,
                     @Part image: MultipartBody.Part?): Observable<UserResponse>

    /**
     * Multipart like registerUser; passing a null image leaves the picture out of the request.
     */
    @Multipart
    @POST("user/update")
    fun updateUserInfo(@Part("name") name: RequestBody, @Part("email") email: RequestBody,
                       @Part("phone") phone: RequestBody, @Part("country_code") countryCode: RequestBody,
                       @Part("gender") gender: RequestBody, @Part("birthYear") birthYear: RequestBody,
                       @Part image: MultipartBody.Part?): Observable<UserResponse>

    /**
     * The header value is sent exactly as passed; Constants.logout passes the saved userToken
     * unchanged. The reply stays a raw JsonElement because callers only wait for success.
     */
    @POST("auth/logout")
    fun logout(@Header("Authorization") token: String, @Body body: JsonObject): Observable<JsonElement>

    @GET("user/profile")
    fun getUserData(@Header("Authorization") token: String): Observable<UserDataResponse>

    @GET("user/orders")
    fun getUserOrders(@Header("Authorization") token: String): Observable<OrdersResponse>

    /**
     * This call and the next two take no token. Constants.getAboutData and Constants.getTimes keep
     * their results in shared fields.
     */
    @GET("about")
    fun getAbout(): Observable<AboutResponse>

    @GET("categories")
    fun getCategories(): Observable<CategoriesResponse>

    @GET("times")
    fun getTimes(): Observable<TimesResponse>

    @POST("coupons/check")
    fun checkCoupon(@Header("Authorization") token: String, @Body body: JsonObject): Observable<CouponResponse>

    /**
     * Retrofit leaves out any field whose value is null, so optional fields such as coupon_code or
     * store_id are simply not sent. The Double coordinates are sent as their string form.
     */
    @FormUrlEncoded
    @POST("orders")
    fun createNewOrder(@Header("Authorization") token: String, @Field("type") type: String,
                       @Field("client_lat") clientLat: Double, @Field("client_lng") clientLng: Double,
                       @Field("delivering_lat") deliveringLat: Double, @Field("delivering_lng") deliveringLng: Double,
                       @Field("delivery_time_id") deliveryTimeId: Int, @Field("payment_type") paymentType: String,
                       @Field("order_note") orderNote: String?, @Field("coupon_code") couponCode: String?,
                       @Field("store_id") storeId: Int?, @Field("store_name") storeName: String?,
                       @Field("service_id") serviceId: Int?, @Field("image") image: String?): Observable<NewOrderResponse>

    /**
     * Unlike the list calls, the body is decoded straight into OrderData, with no data wrapper
     * around it.
     */
    @GET("orders/{id}")
    fun getOrder(@Path("id") id: Int): Observable<OrderData>

    /**
     * The order id fills the {id} placeholder in the path, and status is sent as a form field.
     */
    @FormUrlEncoded
    @POST("orders/{id}/cancel")
    fun cancelOrder(@Path("id") id: Int, @Header("Authorization") token: String,
                    @Field("status") status: Int): Observable<JsonElement>

    @FormUrlEncoded
    @POST("orders/{id}/status")
    fun changeOrderStatus(@Path("id") id: Int, @Field("status") status: String): Observable<JsonElement>

    /**
     * The JsonObject body is written as JSON.
     */
    @POST("orders/{id}/rate")
    fun addOrderRate(@Path("id") id: Int, @Body body: JsonObject): Observable<JsonElement>

    /**
     * The text travels as the msg part, and a null image is skipped. Constants.addNewMessage calls
     * this and ignores the result.
     */
    @Multipart
    @POST("orders/{id}/messages")
    fun addNewMessage(@Header("Authorization") token: String, @Path("id") id: Int,
                      @Part("msg") message: RequestBody, @Part image: MultipartBody.Part?): Observable<JsonElement>

    // Google Maps web services, on the maps_base_url setting (createDirections).
    @GET("maps/api/place/nearbysearch/json")
    fun getNearByPlaces(@Query("location") location: String, @Query("rankby") rankBy: String,
                        @Query("type") type: String, @Query("pagetoken") pageToken: String?,
                        @Query("key") key: String): Observable<PlacesModel>

    /**
     * The reply holds each route's line as an encoded polyline string.
     */
    @GET("maps/api/directions/json")
    fun getDirections(@Query("origin") origin: String, @Query("destination") destination: String,
                      @Query("mode") mode: String, @Query("key") key: String): Observable<DirectionsModel>

    /**
     * Nothing is cached: every create or createDirections call builds a new Retrofit instance.
     */
    companion object {
        // The context is used only to read the base URL string.
        fun create(context: Context): APIClient = build(context.getString(R.string.api_base_url))

        // The setting is read through DaniApp.instance, so the application object must exist
        // before this is called.
        fun createDirections(): APIClient = build(DaniApp.instance.getString(R.string.maps_base_url))

        // Retrofit throws IllegalArgumentException unless baseUrl ends in "/". The relative paths
        // above are resolved against it.
        private fun build(baseUrl: String): APIClient = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(APIClient::class.java)
    }
}
