package com.norlafen.daniApp.models

import java.io.Serializable

/** One page of the nearby places search. */
data class PlacesModel(val results: List<PlaceResult>, val next_page_token: String?)

data class PlaceResult(
    val place_id: String,
    val store_id: Int?,
    val name: String,
    val vicinity: String,
    val icon: String,
    val geometry: Geometry,
    val types: MutableList<String>,
    val opening_hours: OpeningHours?,
    var distance: Double
) : Serializable

data class Geometry(val location: LatLngModel) : Serializable

data class LatLngModel(val lat: Double, val lng: Double) : Serializable

data class OpeningHours(val open_now: Boolean) : Serializable

/** A store category: its search type, names and image; one is selected at a time. */
data class CategoryModel(val type: String, val name_ar: String, val name_en: String, val image: String, var selected: Boolean)

data class CategoriesResponse(val data: List<CategoryModel>)
