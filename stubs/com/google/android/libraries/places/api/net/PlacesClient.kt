// Stand-in for the Places SDK's client: fetches a place's details from the local server stand-in.
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.OpeningHours
import com.google.android.libraries.places.api.model.PhotoMetadata
import com.google.android.libraries.places.api.model.Place
import com.google.gson.JsonParser
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class FetchPlaceRequest private constructor(val placeId: String, val placeFields: List<Place.Field>) {
    companion object {
        @JvmStatic
        fun newInstance(placeId: String, placeFields: List<Place.Field>) = FetchPlaceRequest(placeId, placeFields)
    }
}

class FetchPlaceResponse(val place: Place)

class PlacesClient internal constructor(private val baseUrl: String, private val key: String) {

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> = Tasks.call(executor) {
        val url = baseUrl + "maps/api/place/details/json?place_id=" +
            URLEncoder.encode(request.placeId, "UTF-8") + "&key=" + URLEncoder.encode(key, "UTF-8")
        val result = JsonParser.parseString(URL(url).readText()).asJsonObject["result"].asJsonObject
        val fields = request.placeFields
        fun strings(name: String) = result[name]?.asJsonArray?.map { it.asString }
        // The id is filled from place_id even when Place.Field.ID was not requested, whereas the
        // Places SDK leaves unrequested fields null. Here PhotoMetadata's attributions holds the
        // photo_reference rather than attribution text.
        FetchPlaceResponse(Place(
            result["place_id"]?.asString,
            if (Place.Field.NAME in fields) result["name"]?.asString else null,
            if (Place.Field.TYPES in fields) strings("types") else null,
            if (Place.Field.OPENING_HOURS in fields) result["opening_hours"]?.asJsonObject
                ?.get("weekday_text")?.asJsonArray?.map { it.asString }?.let { OpeningHours(it) } else null,
            if (Place.Field.PHOTO_METADATAS in fields) result["photos"]?.asJsonArray
                ?.map { PhotoMetadata(it.asJsonObject["photo_reference"].asString) } else null))
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()
    }
}
