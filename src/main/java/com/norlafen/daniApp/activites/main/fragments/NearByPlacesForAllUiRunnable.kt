/*
 * Switches the stores tab from loading to showing results. It installs the prepared StoresAdapter,
 * hides the consumer's own view and the loading layout, stops the typing dots and reveals
 * relativeLayout3. Everything is looked up through the fragment's current view, so nothing happens
 * once that view is gone.
 */
package com.norlafen.daniApp.activites.main.fragments

import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.daniApp.R
import com.norlafen.daniApp.adapters.StoresAdapter
import com.udevel.widgetlab.TypingIndicatorView

/** The UI half of NearByPlacesForAllConsumer: shows the list and ends the loading state. */
internal class NearByPlacesForAllUiRunnable(
    private val consumer: NearByPlacesForAllConsumer,
    private val adapter: StoresAdapter
) : Runnable {

    override fun run() {
        // Returns without touching anything if the fragment has no view by the time this runs, for
        // example after onDestroyView.
        val root = consumer.storesFragment.view ?: return
        root.findViewById<RecyclerView>(R.id.storesRecyclerView).adapter = adapter
        // consumer.view may be null; the ?. then skips hiding it.
        consumer.view?.visibility = View.GONE
        root.findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
        root.findViewById<TypingIndicatorView>(R.id.typing).stopDotAnimation()
        root.findViewById<RelativeLayout>(R.id.relativeLayout3).visibility = View.VISIBLE
    }
}
