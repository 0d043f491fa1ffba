/*
 * Reacts to a category tap by marking only that category as selected in the shared Constants list
 * and recording its type and image in Constants and on the stores fragment. It then empties the
 * fragment's store lists and starts a new search.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.view.View

import com.norlafen.daniApp.adapters.CategoriesAdapter
import com.norlafen.daniApp.utils.Constants

//Categories Adapter
internal class CategoryClickListener(private val owner: LoadCategoriesReceiver) :
    CategoriesAdapter.categoriesAdapterClickListener {
    override fun onBtnClick(position: Int, view: View) {
        for (cat in Constants.categoriesList)
            cat.selected = false
        Constants.categoriesList[position].selected = true
        owner.storesFragment.categoriesAdapter!!.notifyDataSetChanged()
        view.visibility = View.VISIBLE

        Constants.selectedCategoryImg = Constants.categoriesList[position].image
        Constants.selectedCategory = Constants.categoriesList[position].type

        owner.storesFragment.selectedType = Constants.categoriesList[position].type

        if (position == 0) {
            Constants.selectedCategoryImg = ""
        } else {
            Constants.selectedImg = Constants.categoriesList[position].image
        }

        // The lists are emptied before the search so the previous category's stores are dropped.
        // With no known location, no search starts and the lists stay empty.
        owner.storesFragment.storesList = mutableListOf()
        owner.storesFragment.allStoresList = mutableListOf()

        if (owner.storesFragment.currentLatLng != null) {
            // Position 0 runs nearestStores and has its selectedCategoryImg cleared above. Any
            // other position runs filterData.
            if (position == 0) {
                owner.storesFragment.nearestStores(view)
            } else {
                owner.storesFragment.filterData(view)
            }
        }
    }
}
