package com.norlafen.daniApp.utils

import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.norlafen.daniApp.models.PlacesModel

// The app's Cloud Firestore data: every place a search found, by place id.
object FirestoreDataBase {

    fun createNewPlaces(placesModel: PlacesModel) {
        val places = FirebaseFirestore.getInstance().collection("places")
        for (place in placesModel.results) {
            @Suppress("UNCHECKED_CAST")
            val data = Gson().fromJson(Gson().toJson(place), Map::class.java) as Map<String, Any?>
            places.document(place.place_id).set(data)
        }
    }
}
