/*
 * Drives the stores tab from a single location fix. onViewCreated starts the categories request
 * and then findLocation. The first fix is kept in currentLatLng and starts either the unfiltered
 * nearby search or the category search, depending on selectedType. Searches run on an IO thread
 * and pass this fragment to NearByPlacesForAllConsumer or NearByPlacesConsumer. Every request
 * shares one CompositeDisposable, and the location listener is registered on this fragment, so
 * onDestroyView cancels the requests and removes the listener.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.CategoriesAdapter
import com.norlafen.daniApp.models.PlaceResult
import com.norlafen.daniApp.utils.APIClient
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.MyPreferenceManager
import com.udevel.widgetlab.TypingIndicatorView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The stores tab: the categories row and the places near the device, nearest first. The nearby
 * search follows next_page_token until searchPage pages have been read (indexpage counts them).
 */
class StoresFragment : Fragment(), LocationListener {

    /**
     * Null until the first fix. latLngText uses !! on it, so nearestStores, filterData and
     * getNearByPlaces may only run after a fix.
     */
    var currentLatLng: LatLng? = null
    /**
     * Empty means no category filter, and onLocationChanged then calls nearestStores instead of
     * filterData.
     */
    var selectedType = ""
    var storesList: MutableList<PlaceResult> = mutableListOf()
    var allStoresList: MutableList<PlaceResult> = mutableListOf()
    var categoriesAdapter: CategoriesAdapter? = null
    /**
     * Page cap and page counter of a category search. filterData sets indexpage to 0, and each
     * getNearByPlaces call adds 1, so with the cap 3 the third request leaves it at 3.
     */
    var searchPage = 3
    var indexpage = 0
    /**
     * Holds every request made here. clear cancels them but keeps the container usable if the view
     * is created again.
     */
    private val disposables = CompositeDisposable()
    /**
     * Built on first use from createDirections and shared by both searches.
     */
    private val client by lazy { APIClient.createDirections() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_stores, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.storesRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.categoriesRecyclerView).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The dots keep running until the results path stops them.
        view.findViewById<TypingIndicatorView>(R.id.typing).startDotAnimation()
        // Categories load whether or not there is a location. A failed request is swallowed and
        // the row stays empty.
        disposables.add(APIClient.create(requireContext()).getCategories()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(LoadCategoriesReceiver(this), { }))
        // Called after both layout managers are set, so a cached fix that starts a search at once
        // finds the lists ready.
        findLocation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any location updates that findLocation requested and no fix has ended yet.
        disposables.clear()
        (requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    // The last known fix if there is one, else the next one the device reports.
    private fun findLocation() {
        // Without fine-location permission there is no fix and so no store search; only the
        // categories load.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val manager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried before network, and the first provider with a cached fix wins. For example,
        // with no GPS fix but a network fix, the network one is used.
        val last = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { manager.getLastKnownLocation(it) }.firstOrNull()
        // With no cached fix, every enabled provider is asked for updates with zero time and
        // distance spacing. The first report to arrive is the one used.
        if (last != null) onLocationChanged(last)
        else for (provider in manager.getProviders(true)) manager.requestLocationUpdates(provider, 0L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        // Only the first fix counts: later reports return here, and updates from all providers are
        // then removed.
        if (currentLatLng != null) return
        (requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        currentLatLng = LatLng(location.latitude, location.longitude)
        if (selectedType == "") nearestStores(null) else filterData(null)
    }

    /** The nearest places of any kind: one page, at most six kept. */
    fun nearestStores(view: View?) {
        // Asks for places ranked by distance with an empty type and no page token. subscribeOn
        // without observeOn delivers the result to NearByPlacesForAllConsumer off the main thread.
        // Errors are ignored.
        disposables.add(client.getNearByPlaces(latLngText(), "distance", "", null, Constants.GOOGLEMAPSAPIKEY)
            .subscribeOn(Schedulers.io())
            .subscribe(NearByPlacesForAllConsumer(this, view), { }))
    }

    /** The places of the selected category, over up to searchPage pages. */
    fun filterData(view: View?) {
        // Restarting the count lets a new category search go through all searchPage pages again.
        indexpage = 0
        getNearByPlaces(null, view)
    }

    fun getNearByPlaces(pageToken: String?, view: View?) {
        // Counted before the request, so indexpage includes the page being asked for.
        indexpage++
        disposables.add(client.getNearByPlaces(latLngText(), "distance", selectedType, pageToken, Constants.GOOGLEMAPSAPIKEY)
            .subscribeOn(Schedulers.io())
            .subscribe(NearByPlacesConsumer(this, view), { }))
    }

    /**
     * Formats the fix as "lat,lng", for example "24.7,46.6".
     */
    private fun latLngText() = "${currentLatLng!!.latitude},${currentLatLng!!.longitude}"

    /** Distance from a to b in kilometres. */
    fun getDistance(a: LatLng, b: LatLng): Double {
        // distanceBetween writes metres into result[0]. Dividing by 1000 gives kilometres, so 2500
        // m becomes 2.5.
        val result = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        return result[0] / 1000.0
    }

    /** Keeps the last places found, for the next start. */
    fun saveStores(list: MutableList<PlaceResult>) {
        // Stored with Gson under the key "stores"; an empty list is saved as [].
        MyPreferenceManager.getInstance(requireContext())!!.putString("stores", Gson().toJson(list))
    }
}
