package com.dormeno.engine

/**
 * Source of stations, constituents and astronomical factors for the engine.
 */
interface StationRepository {
    /**
     * Each station is identified by id.
     */
    fun allStations(): List<Station>
    fun station(id: String): Station?
    fun searchStations(query: String, limit: Int = 50): List<Station>
    /** constituents for one station */
    fun constituents(stationId: String): List<Constituent>
    /**
     * Constituent speeds keyed by name, in degrees per hour.
     */
    fun speeds(): Map<String, Double>
    /** per-constituent (F, V+u) within-year corrections for a year, keyed by constituent name */
    fun yearFactors(year: Int): Map<String, Pair<Double, Double>>
}
