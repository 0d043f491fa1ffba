// Stand-in for the Places SDK's place model: the fields the app reads.
package com.google.android.libraries.places.api.model

import java.io.Serializable

class Place(
    val id: String?,
    val name: String?,
    val types: List<String>?,
    val openingHours: OpeningHours?,
    val photoMetadatas: List<PhotoMetadata>?
) : Serializable {
    enum class Field { ID, NAME, LAT_LNG, TYPES, OPENING_HOURS, PHOTO_METADATAS }
}

class OpeningHours(val weekdayText: List<String>) : Serializable

class PhotoMetadata(val attributions: String) : Serializable
