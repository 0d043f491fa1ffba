/*
 * Lets the user pick a map point, starting from the userLat and userLng extras. The map loads
 * asynchronously, is centred on that point at zoom 15, and each tap replaces pickedLatLng. Confirm
 * returns whatever pickedLatLng holds at that moment, whether or not the user tapped.
 */
package com.norlafen.daniApp.activites.store.new_order.location

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.norlafen.daniApp.R
import com.norlafen.daniApp.classes.BaseActivity
import kotlinx.android.synthetic.main.activity_location.*

// Picks a point: the one passed in, moved by a tap on the map; "confirm" returns it.
class LocationActivity : BaseActivity(), OnMapReadyCallback {

    var pickedLatLng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // Missing extras give 0.0, so the map would open at latitude 0, longitude 0.
        pickedLatLng = LatLng(intent.getDoubleExtra("userLat", 0.0), intent.getDoubleExtra("userLng", 0.0))
        (supportFragmentManager.findFragmentById(R.id.locationMap) as SupportMapFragment).getMapAsync(this)
        // Confirm already works before the map is ready, since onCreate set pickedLatLng; it then
        // returns the starting point.
        confirmBtn.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent()
                .putExtra("locationLat", pickedLatLng!!.latitude)
                .putExtra("locationLng", pickedLatLng!!.longitude))
            finish()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Zoom level 15 around the starting point.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickedLatLng, 15f))
        // The last tap before confirm is the point returned.
        googleMap.setOnMapClickListener { pickedLatLng = it }
    }
}
