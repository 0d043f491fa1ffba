// Stand-in for the Places SDK (only another major version is served): answers place details from
// the local server stand-in at the maps_base_url setting.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient
import com.norlafen.daniApp.R

object Places {
    private var apiKey: String? = null

    @JvmStatic
    fun initialize(context: Context, key: String) { apiKey = key }

    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(apiKey != null) { "Places must be initialized first." }
        return PlacesClient(context.getString(R.string.maps_base_url), apiKey!!)
    }
}
