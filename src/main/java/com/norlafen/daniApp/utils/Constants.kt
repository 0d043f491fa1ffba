package com.norlafen.daniApp.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.models.AboutData
import com.norlafen.daniApp.models.CategoryModel
import com.norlafen.daniApp.models.PlaceResult
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.models.TimeModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

// Preference keys and the state the screens share.
class Constants {
    companion object {
        const val isLogged = "isLogged"
        const val userID = "userID"
        const val userName = "userName"
        const val userEmail = "userEmail"
        const val userType = "userType"
        const val userGender = "userGender"
        const val userBirthYear = "userBirthYear"
        const val userImageUrl = "userImageUrl"
        const val userPhone = "userPhone"
        const val userToken = "userToken"
        const val USER_LOGGED_OUT = "userLoggedOut"
        const val mandoobID = "mandoobID"
        const val clientID = "clientID"
        const val mandoobImageUrl = "mandoobImageUrl"
        const val orderID = "orderID"

        // Google Maps key sent with place and directions requests (the stand-ins take any key).
        const val GOOGLEMAPSAPIKEY = ""

        var userSendRequest = false
        var categoriesList: ArrayList<CategoryModel> = ArrayList()
        var selectedCategory = ""
        var selectedCategoryImg = ""
        var selectedImg = ""
        var allStoresList_: MutableList<PlaceResult> = mutableListOf()
        var timesList: ArrayList<TimeModel> = ArrayList()
        // Set once the offers screen has been opened for a new offer, so it opens only once.
        var hasOffer = false
        // Set by the offer screen so that the chat it came from closes on its return.
        var dismissChatFromAddOffer = false

        /** An order status as the person reads it. */
        fun getStatus(status: String, context: Context): String = when (status) {
            "accepted" -> context.getString(R.string.accepted)
            "received" -> context.getString(R.string.received)
            "on_way" -> context.getString(R.string.on_way)
            "arrived" -> context.getString(R.string.arrived)
            "delivered" -> context.getString(R.string.delivered)
            "canceled" -> context.getString(R.string.canceled)
            else -> context.getString(R.string.pending)
        }

        /** Sends a chat message, with an optional image, to the server's copy of the order chat. */
        fun addNewMessage(context: Context, orderId: Int, message: RequestBody, image: MultipartBody.Part?) {
            val sp = MyPreferenceManager.getInstance(context)!!
            APIClient.create(context).addNewMessage(sp.getString(userToken).toString(), orderId, message, image)
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { })
        }

        /** The bitmap as Base64 text of its PNG bytes. */
        fun bitmapToString(bitmap: Bitmap): String {
            val bytes = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
            return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)
        }
        var profileList: ArrayList<ProfileModel> = ArrayList()
        var aboutData: AboutData? = null

        fun saveUserData(
            context: Context, logged: Boolean, id: Int, name: String?, email: String?, type: String?,
            gender: String?, birthYear: String?, image: String?, phone: String?, token: String?
        ) {
            val sp = MyPreferenceManager.getInstance(context)!!
            sp.putBoolean(isLogged, logged)
            sp.putInt(userID, id)
            sp.putString(userName, name)
            sp.putString(userEmail, email)
            sp.putString(userType, type)
            sp.putString(userGender, gender)
            sp.putString(userBirthYear, birthYear)
            sp.putString(userImageUrl, image)
            sp.putString(userPhone, phone)
            sp.putString(userToken, token)
        }

        // Tells the server to forget this device's token, then signs out everywhere in the app.
        fun logout(context: Context, obj: JsonObject) {
            val sp = MyPreferenceManager.getInstance(context)!!
            APIClient.create(context).logout(sp.getString(userToken).toString(), obj)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(USER_LOGGED_OUT))
                }, { })
        }

        fun getTimes(context: Context) {
            APIClient.create(context).getTimes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ timesList = ArrayList(it.data) }, { })
        }

        fun getAboutData(context: Context) {
            APIClient.create(context).getAbout()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ aboutData = it.data }, { })
        }
    }
}
