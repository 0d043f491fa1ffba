/*
 * Serves as the success callback of StoresFragment's getCategories request on the main thread. It
 * keeps the categories in the shared Constants.categoriesList and makes sure one of them is marked
 * selected. It then installs a new CategoriesAdapter, whose clicks go to a CategoryClickListener
 * wrapping this receiver.
 */
package com.norlafen.daniApp.activites.main.fragments

import androidx.recyclerview.widget.RecyclerView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.CategoriesAdapter
import com.norlafen.daniApp.models.CategoriesResponse
import com.norlafen.daniApp.utils.Constants
import io.reactivex.functions.Consumer

/** Receives the server's categories and shows them as the stores tab's category row. */
internal class LoadCategoriesReceiver(val storesFragment: StoresFragment) : Consumer<CategoriesResponse> {

    override fun accept(response: CategoriesResponse) {
        // A new ArrayList copies the response's items into a mutable list of its own.
        Constants.categoriesList = ArrayList(response.data)
        // If the server marks none as selected, the first becomes selected. For example, three
        // unselected categories leave index 0 highlighted. An empty response stays empty.
        if (Constants.categoriesList.isNotEmpty() && Constants.categoriesList.none { it.selected })
            Constants.categoriesList[0].selected = true
        storesFragment.categoriesAdapter = CategoriesAdapter(Constants.categoriesList,
            storesFragment.requireContext(), CategoryClickListener(this))
        // requireView needs the fragment's view. StoresFragment clears this request in
        // onDestroyView, so the reply is not delivered after the view is gone.
        storesFragment.requireView().findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter =
            storesFragment.categoriesAdapter
    }
}
