package com.norlafen.daniApp.activites.order

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.LocaleHelper
import com.norlafen.daniApp.utils.SocketService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

/**
 * Order chat screen that also checks location settings and shows the rating prompt when an order
 * of this user still has an empty rate.
 */
class OrderChatActivity : BaseActivity(), LocationListener,
    GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener  {
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationManager: LocationManager? = null


    lateinit var orderData: OrderData
    private var database: DatabaseReference? = null
    private var chatListener: ChildEventListener? = null
    private var disposable: Disposable? = null


    private fun checkLocation() {
        // Build the Play services client with the location services API.
        mGoogleApiClient = GoogleApiClient.Builder(applicationContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        checkLocation_()
    }

    /**
     * Shows the prompt when location is off, but the dialog does not block, so the result is the
     * state at call time, not after the user acts.
     */
    private fun checkLocation_(): Boolean {
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    private fun showAlert() {

        // Any failure while building or showing the dialog is swallowed, so no prompt appears.
        try {

            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.enableLocation))
                .setMessage(getString(R.string.locationSettings))
                .setPositiveButton(getString(R.string.locationSetting),
                    DialogInterface.OnClickListener() { paramDialogInterface, paramInt ->

                        try {
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(myIntent)
                        } catch (e: Exception) {
                            // If the plain start fails, the settings screen is started again in a
                            // new task.
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(myIntent)
                        }

                    })
                .setNegativeButton(getString(R.string.Cancel),
                    DialogInterface.OnClickListener() { paramDialogInterface, paramInt -> })
            dialog.show()
        } catch (e: Exception) {


        }
    }

    private fun getOrderData() {
        val client = getClient()


            // On success, orderData is replaced on the main thread and orderStatus runs against
            // the fresh data.
            disposable = client.getOrder(orderData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                this@OrderChatActivity?.let {
                    orderData = result
                    orderStatus()
                }
            }, { error ->
                // Retry until the order is loaded
                getOrderData()

            })



    }

    private fun checkRate() {
        val database = FirebaseDatabase.getInstance()
        // Ratings are read under ordersRate/<user id>; sp must be set before this runs.
        val myRef = database.reference.child("ordersRate").child(sp!!.getInt(Constants.userID).toString())


        myRef.addListenerForSingleValueEvent(object : ValueEventListener {
            @SuppressLint("RestrictedApi")
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (dataSnapshot.childrenCount > 0) {

                    // Firebase returns a List when child keys are sequential integers and a Map
                    // otherwise, so both shapes are handled.
                    if (dataSnapshot.value is List<*>) {

                        for (values in dataSnapshot.value as List<Any?>) {
                            // Missing indexes in the List form come back as null entries.
                            if (values != null) {
                                val values: HashMap<*, *> = values as HashMap<*, *>
                                if (values["rate"] != null) {
                                    // rate must be stored as a string; any other type throws here.
                                    val rate: String = values["rate"] as String

                                    // An empty rate means the order still waits for a rating
                                    if (rate.isEmpty()) {
                                        findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.VISIBLE
                                        // In the List form the order id comes from the orderid
                                        // field, read as a Long.
                                        setOrderID((values["orderid"] as Long).toInt())

                                    }

                                }
                            }

                        }

                    } else if (dataSnapshot.value is java.util.HashMap<*, *>) {

                        for ((key, values) in dataSnapshot.value as HashMap<*, *>) {

                            val values: HashMap<*, *> = values as HashMap<*,  *>
                            if (values["rate"] != null) {
                                val rate = values["rate"] as String
                                if (rate.isEmpty()) {
                                    try {
                                        // In the Map form the key is the order id, tried as a
                                        // String and then as a Long; if both fail the layout is
                                        // still shown without setting an id.
                                        setOrderID((key as String).toInt())
                                    } catch (e: Exception) {

                                        try {
                                            setOrderID((key as Long).toInt())
                                        } catch (f: Exception) {

                                        }

                                    }
                                    findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.VISIBLE


                                }
                            }
                        }
                    }




                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })


    }

    private fun getOrderChat() {


        listenForNewMessages()


    }

    fun listenForNewMessages() {


        // The listener is attached only once, so repeated calls do not duplicate incoming
        // messages.
        if(chatListener == null) {

            chatListener = newMessagesListener(this)

            // Messages live under chat/<user id>/<order id>/msgs; database must already be set.
            database!!.child("chat")
                    .child(orderData.user.id.toString())
                    .child(orderData.id.toString()).child("msgs")
                    .addChildEventListener(chatListener!!)
        }




    }

    @Throws(JSONException::class)
    private fun addMessages() {
        val myID = if (sp!!.getString(Constants.userType) == "driver") orderData.user.id else if(sp!!.getString(Constants.userType) == "client") orderData.provider.id else 0
        val lang_c = LocaleHelper.getLanguage(applicationContext)
        // Any locale containing "ar" gives Arabic map labels; every other locale gives English.
        val lang = if (lang_c!!.contains("ar")) "ar" else "en"
        var ragrab: String? = null

        // Four messages are sent in order: an empty one with no image, the pickup map, the
        // delivery map, then the welcome text.
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            "",
            ragrab,
            orderData.id
        )


         // Static map with one marker; client_lat 24.7 and client_lng 46.6 give
         // markers=color:blue|24.7,46.6.
         ragrab = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=" + lang + "&markers=color:blue|" + orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(R.string.pickup_location),
            ragrab,
            orderData.id
        )

         ragrab = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=" + lang + "&markers=color:blue|" + orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(R.string.delivery_location),
            ragrab,
            orderData.id
        )

        // The welcome text is formatted with the provider name and carries no image.
        SocketService.sendNewMsg(
            sp!!.getInt(Constants.userID),
            orderData.provider.id,
            getString(
                R.string.welcomeMsg,
                orderData.provider.name
            ),
            null,
            orderData.id
        )




    }


}
