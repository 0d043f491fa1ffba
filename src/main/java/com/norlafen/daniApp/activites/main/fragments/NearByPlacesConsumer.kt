/*
 * Handles one page of nearby-place results. Each place gets its distance from the fragment's
 * current position and is appended to allStoresList. It is copied into storesList when its types
 * hold the selected type or, with none selected, any listed category's type. Both lists live on
 * the fragment, so each call adds to what earlier calls left. Either the next page is requested
 * with its token, or storesList is sorted nearest first, deduplicated and shown through a new
 * StoresAdapter.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.StoresAdapter
import com.norlafen.daniApp.models.PlacesModel
import com.norlafen.daniApp.utils.Constants
import com.udevel.widgetlab.TypingIndicatorView

import io.reactivex.functions.Consumer

internal class NearByPlacesConsumer(private val storesFragment: StoresFragment, private val view: View?) :
    Consumer<PlacesModel> {


    /**
     * currentLatLng must be non-null, since it is dereferenced with !! for every place. The
     * fragment must be attached, or requireActivity and requireView throw.
     */
    override fun accept(nearByPlacesModel: PlacesModel) {

        // Both branches do the same work in a different order. The distance is stored on the
        // place, and its types are sorted in natural order when there are two or more, before the
        // place is appended.
        if (storesFragment.selectedType == "") {
            for (place in nearByPlacesModel.results) {
                val distance: Double =
                    storesFragment.getDistance(
                        storesFragment.currentLatLng!!,
                        LatLng(place.geometry.location.lat, place.geometry.location.lng)
                    )
                place.distance = distance
                if (place.types.size > 1) {
                    place.types.sortBy { it }
                }
                storesFragment.allStoresList.add(place)
            }
        } else {
            for (place in nearByPlacesModel.results) {
                if (place.types.size > 1) {
                    place.types.sortBy { it }
                }
                val distance: Double =
                    storesFragment.getDistance(
                        storesFragment.currentLatLng!!,
                        LatLng(place.geometry.location.lat, place.geometry.location.lng)
                    )
                place.distance = distance
                storesFragment.allStoresList.add(place)
            }
        }

        // Places with equal geometry collapse to the first one, so a place returned on two pages
        // is kept once.
        storesFragment.allStoresList =
            storesFragment.allStoresList.distinctBy { it.geometry }.toMutableList()

        // With no selected type, a place is added once per matching category other than the
        // excluded name_ar, and places from earlier calls are added again. For example, a place
        // matching two categories enters storesList twice. The distinctBy before display removes
        // these repeats.
        if (storesFragment.selectedType == "") {
            for (category in Constants.categoriesList) {
                if (category.name_ar != "الكل") {
                    for (place in storesFragment.allStoresList) {
                        if (place.types.contains(category.type)) {
                            storesFragment.storesList.add(place)
                        }
                    }
                }
            }
        } else {
            // contains skips places already in storesList, so results from earlier calls are not
            // added twice.
            for (place in storesFragment.allStoresList) {
                if (!storesFragment.storesList.contains(place)) {
                    if (place.types.contains(storesFragment.selectedType)) {
                        storesFragment.storesList.add(place)
                    }
                }
            }
        }

        storesFragment.allStoresList = storesFragment.allStoresList.distinctBy { it.geometry }.toMutableList()

        // Saves the whole accumulated list on every call, not just this page.
        storesFragment.saveStores(storesFragment.allStoresList)

        // When searchPage equals indexpage, the list is shown at once. Otherwise, pages keep being
        // requested while a token exists, and only a page without one shows the list.
        if (storesFragment.searchPage != storesFragment.indexpage) {
            if (nearByPlacesModel.next_page_token != null) {
                storesFragment.getNearByPlaces(nearByPlacesModel.next_page_token, view)
            } else {
                // Sorting in descending order and then reversing gives nearest first. For example,
                // distances 300, 120, 800 become 800, 300, 120, then 120, 300, 800.
                val sortedList = storesFragment.storesList.sortedByDescending { model -> model.distance }.toMutableList()
                storesFragment.storesList = sortedList.reversed().toMutableList()
                storesFragment.storesList = storesFragment.storesList.distinctBy { it.geometry }.toMutableList()

                // Only this branch adds to the shared allStoresList_, without repeating a geometry
                // already in it. The branch below leaves it unchanged.
                Constants.allStoresList_ = (Constants.allStoresList_ + storesFragment.storesList).distinctBy { it.geometry }.toMutableList()

                val adapter =
                    StoresAdapter(
                        storesFragment.storesList,
                        storesFragment.requireActivity().applicationContext,
                        storesFragment.currentLatLng!!,
                        storesFragment.requireActivity()
                    )

                // View changes go through runOnUiThread, which runs the block at once on the main
                // thread and posts it there otherwise. A null view is left alone.
                storesFragment.requireActivity().runOnUiThread {
                    val recyclerView: RecyclerView = storesFragment.requireView().findViewById(R.id.storesRecyclerView)
                    recyclerView.adapter = adapter
                    view?.visibility = View.GONE
                    val loadingLayout: RelativeLayout = storesFragment.requireView().findViewById(R.id.loadingLayout)
                    loadingLayout.visibility = View.GONE

                    val typing: TypingIndicatorView = storesFragment.requireView().findViewById(R.id.typing)
                    typing.stopDotAnimation()

                    val contentLayout: RelativeLayout = storesFragment.requireView().findViewById(R.id.relativeLayout3)
                    contentLayout.visibility = View.VISIBLE
                }
            }
        } else {
            // Same sort, deduplication and display as the token-less path above.
            val sortedList = storesFragment.storesList.sortedByDescending { model -> model.distance }.toMutableList()
            storesFragment.storesList = sortedList.reversed().toMutableList()

            storesFragment.storesList = storesFragment.storesList.distinctBy { it.geometry }.toMutableList()

            val adapter =
                StoresAdapter(
                    storesFragment.storesList,
                    storesFragment.requireActivity().applicationContext,
                    storesFragment.currentLatLng!!,
                    storesFragment.requireActivity()
                )

            storesFragment.requireActivity().runOnUiThread {
                val recyclerView: RecyclerView = storesFragment.requireView().findViewById(R.id.storesRecyclerView)
                recyclerView.adapter = adapter
                view?.visibility = View.GONE
                val loadingLayout: RelativeLayout = storesFragment.requireView().findViewById(R.id.loadingLayout)
                loadingLayout.visibility = View.GONE

                val typing: TypingIndicatorView = storesFragment.requireView().findViewById(R.id.typing)
                typing.stopDotAnimation()

                val contentLayout: RelativeLayout = storesFragment.requireView().findViewById(R.id.relativeLayout3)
                contentLayout.visibility = View.VISIBLE
            }
        }
    }

}
