package com.dormeno.engine

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Geographic helpers. Pure Kotlin, no Android dependencies. */
object Geo {

    /** Earth mean radius in nautical miles. */
    private const val EARTH_RADIUS_NM = 3440.065

    /**
     * Great-circle distance in nautical miles between two points expressed in
     * decimal degrees.
     */
    fun distanceNm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lon2 - lon1)

        // Haversine term; rounding can push it slightly above 1 for near-antipodal points.
        val a = sin(dPhi / 2).pow(2) +
            cos(phi1) * cos(phi2) * sin(dLam / 2).pow(2)
        // Clamping keeps asin's argument in its domain so antipodal points give pi instead of NaN.
        val c = 2 * asin(minOf(1.0, sqrt(a)))
        return EARTH_RADIUS_NM * c
    }

    /**
     * Returns at most [n] stations ranked by distance from the supplied point,
     * paired with the distance in nautical miles.
     */
    fun nearest(
        stations: List<Station>,
        lat: Double,
        lon: Double,
        n: Int = 15,
    ): List<Pair<Station, Double>> = stations
        .map { it to distanceNm(lat, lon, it.lat, it.lon) }
        .sortedBy { it.second }
        .take(n)
}
