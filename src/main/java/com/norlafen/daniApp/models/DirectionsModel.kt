package com.norlafen.daniApp.models

/** A directions answer: each route's line, encoded as a polyline. */
data class DirectionsModel(val routes: List<Route>)

data class Route(val overview_polyline: OverviewPolyline)

data class OverviewPolyline(val points: String)
