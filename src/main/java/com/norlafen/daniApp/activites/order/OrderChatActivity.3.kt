package com.norlafen.daniApp.activites.order

import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.RealTimeDataBase
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,LocationListener {

    private lateinit var disposable: Disposable

    lateinit var orderData: OrderData
    private var rate: Int = 0

    private fun sendRate() {

        val jsonElement = JsonObject().apply {
            addProperty("rate", rate)
            addProperty("comment", findViewById<EditText>(R.id.commentTxt).text.toString())
        }
        hideKeyboard()
        disposable = getClient().addOrderRate(orderData.id, jsonElement)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                           // The rate is mirrored to the realtime database only after the server
                           // stores it.
                           RealTimeDataBase.createOrderRate(
                                    sp!!.getInt(Constants.userID),
                               orderData.id,
                                    rate.toString()
                            )
                findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.GONE
                findViewById<EditText>(R.id.commentTxt).setText("")
            }, { it.printStackTrace() })

    }

    fun cancelOrder() {
        // Pending orders are cancelled with code 3, all others with code 1
        val status = if (orderData.status_slug == "pending") {
            3
        } else {
            1
        }
        disposable = getClient().cancelOrder(
            orderData.id,
            sp!!.getString(Constants.userToken).toString(),
            status
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RealTimeDataBase.updateOrderStatus(
                        orderData.id,
                        "canceled"
                    )

                this.finish()

            }, {
                // Runs the same steps as the success branch, so the realtime record becomes
                // "canceled" and the screen closes whether or not the server accepted the cancel.
                RealTimeDataBase.updateOrderStatus(
                        orderData.id,
                        "canceled"
                    )

                this.finish()


            }



            )

    }


    fun isGoogleMapsInstalled(): Boolean {
        return try {
            // Throws NameNotFoundException when the Maps package is absent.
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private fun changeOrderStatus(status: String) {
        disposable = getClient().changeOrderStatus(orderData.id, status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The local status changes only after the server accepts it, so orderStatus()
                // redraws from the confirmed value.
                orderData.status_slug = status
                RealTimeDataBase.updateOrderStatus(
                    orderData.id,
                    status
                )
                // Only a move to "delivered" creates a rate entry, keyed to the order's customer
                // id.
                if(status == "delivered"){
                    RealTimeDataBase.createOrderRate(
                        orderData.user.id,
                        orderData.id
                    )
                }
                orderStatus()
            }, { it.printStackTrace() })

    }

    private fun getAddressName(
        location: LatLng
    ): String {
        try {
            val lat =  location.latitude
            val lng =  location.longitude
            val coder = Geocoder(this, Locale.getDefault())
            val address: List<Address>?
            if (Geocoder.isPresent()) {
                address = coder.getFromLocation(lat, lng, 1)
                // A null or empty result throws here; the catch below turns that into an empty
                // string.
                val addressLineOne = address?.get(0)!!.getAddressLine(0)
                val addressLineTwo = address.get(0)!!.getAddressLine(1)
                val location_1 = address.get(0).locality

                val city = address.get(0).adminArea
                val country = address.get(0).countryName
                val postal = address.get(0).postalCode
                val knownName = address.get(0).featureName
                // Only the feature name, locality, admin area and country are joined, e.g. "12,
                // Main St, Region, Country". Any null part prints as "null".
                return "$knownName, $location_1, $city, $country"
            } else return ""
        } catch (e: Exception) {
            return ""
        }
    }


}
