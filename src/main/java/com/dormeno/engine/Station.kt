/*
 * Holds one station's identity, coordinates, optional timezone and datum details, and data source.
 */
package com.dormeno.engine

data class Station(
    val id: String,
    val name: String,
    val lat: Double,
    val lon: Double,
    val timezone: String?,
    val datumName: String?,
    val datumOffsetM: Double?,
    val source: String,
    val sourceRef: String?,
)
