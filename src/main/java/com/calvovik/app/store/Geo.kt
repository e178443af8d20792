package com.calvovik.app.store

/**
 * Coordinates and gate may be null; corridors holds several point lists.
 */
data class Geo(
    val lat: Double?,
    val lon: Double?,
    val mode: String,
    val corridors: List<List<Prefs.GeoPoint>>,
    val gate: Int?
)
