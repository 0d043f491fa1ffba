/*
 * Passes non-empty results to FirestoreDataBase.createNewPlaces, then gives each kept place its
 * distance from the fragment's current position and adds it to allStoresList. Unlike
 * NearByPlacesConsumer, it does no type matching and requests no further pages. storesList becomes
 * the whole accumulated list sorted nearest first. The merged shared list is saved, and a new
 * StoresAdapter is handed to NearByPlacesForAllUiRunnable on the UI thread.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.view.View

import com.google.android.gms.maps.model.LatLng
import com.norlafen.daniApp.adapters.StoresAdapter
import com.norlafen.daniApp.models.PlacesModel
import com.norlafen.daniApp.utils.Constants
import com.norlafen.daniApp.utils.FirestoreDataBase

import io.reactivex.functions.Consumer

internal class NearByPlacesForAllConsumer(val storesFragment: StoresFragment, val view: View?) :
    Consumer<PlacesModel> {


    /**
     * Requires a non-null currentLatLng, dereferenced with !! for every kept place, and an
     * attached fragment, or requireActivity throws.
     */
    override fun accept(nearByPlacesModel: PlacesModel) {
        if (nearByPlacesModel.results != null && nearByPlacesModel.results.size > 0)
            FirestoreDataBase.createNewPlaces(nearByPlacesModel)

        if (storesFragment.selectedType == "") {
            var counter: Int = 0
            for (place in nearByPlacesModel.results) {
                // without a selected category only the first six results are kept
                if (counter <= 5) {
                    val distance: Double =
                        storesFragment.getDistance(storesFragment.currentLatLng!!, LatLng(place.geometry.location.lat, place.geometry.location.lng))
                    place.distance = distance
                    storesFragment.allStoresList.add(place)
                }
                counter++
            }
        } else {
            for (place in nearByPlacesModel.results) {
                val distance: Double =
                    storesFragment.getDistance(storesFragment.currentLatLng!!, LatLng(place.geometry.location.lat, place.geometry.location.lng))
                place.distance = distance
                storesFragment.allStoresList.add(place)
            }
        }


        // After deduplicating by geometry, the descending sort reversed puts the nearest first.
        // For example, distances 500, 90 become 90, 500.
        storesFragment.allStoresList = storesFragment.allStoresList.distinctBy { it.geometry }.toMutableList()
        val sortedList = storesFragment.allStoresList.sortedByDescending { model -> model.distance }.toMutableList()
        storesFragment.storesList = sortedList.reversed().toMutableList()
        storesFragment.storesList =
            storesFragment.storesList.distinctBy { it.geometry }.toMutableList()
        // Adds to the shared list without repeating a geometry already in it, so saveStores
        // receives everything gathered so far once.
        Constants.allStoresList_ = (Constants.allStoresList_ + storesFragment.storesList).distinctBy { it.geometry }.toMutableList()
        storesFragment.saveStores(Constants.allStoresList_)

        val adapter =
            StoresAdapter(
                storesFragment.storesList,
                storesFragment.requireActivity().applicationContext,
                storesFragment.currentLatLng!!,
                storesFragment.requireActivity()
            )

        // The runnable receives this consumer and the adapter. runOnUiThread runs it at once on
        // the main thread or posts it there otherwise.
        storesFragment.requireActivity().runOnUiThread(NearByPlacesForAllUiRunnable(this, adapter))
    }
}
