package com.norlafen.daniApp.activites.order

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import com.norlafen.daniApp.classes.NotificationCenter
import com.norlafen.daniApp.classes.NotificationType
import com.norlafen.daniApp.models.OrderData
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants

// This file shows part 8 of OrderChatActivity. It covers the lifecycle hooks that
// register chat observers and connect or disconnect the location client, the location
// callbacks, the smooth scroll and bottom-scroll helpers, and the lazily created API client.
// Members used here but declared in other parts:
//   private fun checkLocation()
//   private fun getOrderChat()
class OrderChatActivity : BaseActivity(), 
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private val PERMISSION_ID = 1000
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * UPDATE_INTERVAL is 10 * 10 = 100 ms between updates, and FASTEST_INTERVAL allows fixes as
     * close as 10 ms apart; both are in milliseconds.
     */
    private val UPDATE_INTERVAL = (10 * 10).toLong()
    private val FASTEST_INTERVAL: Long = 10
    private var mLocationRequest: LocationRequest? = null
    private var mLocation: Location? = null
    private var currentLatLng: LatLng? = null
    lateinit var orderData: OrderData

    /**
     * The API client is built on first use only, then reused for the life of the activity.
     */
    private val client by lazy { APIClient() }

    private val newChatMessage: BroadcastReceiver = NewChatMessageReceiver()
    private val newOrderOffer: BroadcastReceiver = NewOrderOfferReceiver()

    @SuppressLint("WrongConstant")
    override fun onResume() {
        super.onResume()
        // Register to receive message events.
        NotificationCenter().addObserver(this, NotificationType.newChatMessage, newChatMessage)
        NotificationCenter().addObserver(this, NotificationType.newOffer, newOrderOffer)

        var fireDB = FirebaseDatabase.getInstance()

        // Reads orderOffers/<order owner id>/<order id>/<current user id>; sp must already be set
        // and hold the user ID.
        val newOffer = fireDB.reference.child("orderOffers").child(this.orderData.user.id.toString())
            .child(this.orderData.id.toString()).child(sp!!.getInt(Constants.userID).toString())


        // A one-time read, so the offer state is checked again on each resume rather than tracked
        // live.
        newOffer.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // An empty node leaves the buttons as they are. Otherwise orderid and mandoobID
                // must be stored as numbers, which arrive as Long.
                if (dataSnapshot.childrenCount > 0) {
                    val data = dataSnapshot.value as HashMap<*, *>?
                    val orderid = (data!!["orderid"] as Long?)!!.toInt()
                    // A missing status becomes an empty string, which counts as not pending and
                    // hides the button.
                    val status = if (data["status"] != null) data["status"] as String? else ""
                    val mandoobID = (data["mandoobID"] as Long?)!!.toInt()

                    if (status != "pending") {
                        val btn = findViewById<Button>(R.id.readyToDeliverBtn)
                        btn.setVisibility(View.GONE)
                    }
                    else {
                        // A pending offer from this user on this order hides both the offer layout
                        // and the ready button.
                        if (orderid == orderData.id){
                            if (mandoobID == sp!!.getInt(Constants.userID)){
                                val lay = findViewById<LinearLayout>(R.id.linearLayoout)
                                lay.visibility = View.GONE

                                val btn = findViewById<Button>(R.id.readyToDeliverBtn)
                                btn.setVisibility(View.GONE)
                            }
                        }
                    }

                }
            }
        })

        // The flag is cleared before finishing, so it closes the chat only once.
        if (Constants.dismissChatFromAddOffer){
            Constants.dismissChatFromAddOffer = false
            finish()
        }
        else{
            // Chat history is loaded only once the order has left the pending state.
            if (orderData.status_slug != "pending") {
                getOrderChat()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        NotificationCenter().removeObserver(this, newChatMessage)
        NotificationCenter().removeObserver(this, newOrderOffer)
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter().removeObserver(this, newChatMessage)
        NotificationCenter().removeObserver(this, newOrderOffer)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode === PERMISSION_ID) {
            // An empty result, as when the request is cancelled, or a denial does nothing.
            if (grantResults.isNotEmpty() && grantResults[0] === PackageManager.PERMISSION_GRANTED) checkLocation()
        }
    }

    protected fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)

        if (ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // With neither fine nor coarse permission, no updates are requested.
            return;
        }

        if(mGoogleApiClient != null){
            if(mGoogleApiClient!!.isConnected()){
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest, this)
            } else {
                // Connecting leads to onConnected, which calls this method again once connected.
                mGoogleApiClient!!.connect()
            }
        }
        else {
            mGoogleApiClient!!.connect()
        }

    }

    override fun onConnected(bundle: Bundle?) {

        if (ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if(mGoogleApiClient!!.isConnected){
            startLocationUpdates()
        } else {
            mGoogleApiClient!!.connect()
        }

        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // getLastLocation returns null when no fix is cached; updates are then requested and
        // onLocationChanged sets currentLatLng later.
        if (mLocation == null) {
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            } else {
                mGoogleApiClient!!.connect()
            }
        }
        if (mLocation != null) {
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            }

            currentLatLng = LatLng(mLocation!!.latitude, mLocation!!.longitude)

            val location: MutableList<Double> = ArrayList()
            location.add(currentLatLng!!.latitude)
            location.add(currentLatLng!!.longitude)
        }

    }

    override fun onConnectionSuspended(i: Int) {
        println("Connection Suspended")
        mGoogleApiClient!!.connect()
    }
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        println("Connection failed. Error: " + connectionResult.getErrorCode())
    }
    override fun onLocationChanged(location1: Location?) {
        var lati = location1!!.latitude.toString()
        var longi = location1.longitude.toString()

        // Each new fix replaces currentLatLng.
        currentLatLng = LatLng(location1.latitude, location1.longitude)

        val location: MutableList<Double> = ArrayList()
        location.add(currentLatLng!!.latitude)
        location.add(currentLatLng!!.longitude)
    }

    override fun onStart() {
        super.onStart()
        if(mGoogleApiClient != null){
            // The connection follows onStart/onStop; with no client created, both do nothing.
            mGoogleApiClient!!.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        if(mGoogleApiClient != null){
            if(mGoogleApiClient!!.isConnected)
            {
                mGoogleApiClient!!.disconnect()
            }
        }
    }

    /**
     * Declared inside the activity, so this extension is visible only here. SNAP_TO_START aligns
     * the target item with the top of the list.
     */
    fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
        val smoothScroller = SmoothSnapScroller(this, snapMode, this.context)
        smoothScroller.targetPosition = position
        this.layoutManager?.startSmoothScroll(smoothScroller)
    }

    private fun scrollToBottom(recyclerView: RecyclerView){
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
        val count = recyclerView.adapter!!.itemCount - 1

        layoutManager!!.scrollToPositionWithOffset(count, 0)
        // Repeated after the next layout pass so that late-measured items still end at the bottom.
        // It is skipped if the activity is finishing.
        recyclerView.post(Runnable {
            if(!isFinishing) {
                layoutManager.scrollToPositionWithOffset(count, 0)
            }
        })
    }
}
