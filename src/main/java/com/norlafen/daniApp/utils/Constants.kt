package com.norlafen.daniApp.utils

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.norlafen.daniApp.models.AboutData
import com.norlafen.daniApp.models.CategoryModel
import com.norlafen.daniApp.models.PlaceResult
import com.norlafen.daniApp.models.ProfileModel
import com.norlafen.daniApp.models.TimeModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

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

        // Google Maps key sent with place and directions requests (the stand-ins take any key).
        const val GOOGLEMAPSAPIKEY = ""

        var userSendRequest = false
        var categoriesList: ArrayList<CategoryModel> = ArrayList()
        var selectedCategory = ""
        var selectedCategoryImg = ""
        var selectedImg = ""
        var allStoresList_: MutableList<PlaceResult> = mutableListOf()
        var timesList: ArrayList<TimeModel> = ArrayList()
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
