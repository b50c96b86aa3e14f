/*
 * Creates one TidePredictor per station on first request and caches it, then routes height and
 * event queries through it.
 */
package com.dormeno.engine

class TideCalculator(private val repo: StationRepository) {

    /**
     * Speeds are fetched once and shared by every predictor.
     */
    private val speeds: Map<String, Double> by lazy { repo.speeds() }
    private val predictors = HashMap<String, TidePredictor>()

    /**
     * Constituents load only on a station's first request; per-year factors are fetched later, on
     * demand.
     */
    fun predictorFor(stationId: String): TidePredictor = predictors.getOrPut(stationId) {
        TidePredictor(
            constituents = repo.constituents(stationId),
            speeds = speeds,
            yearFactors = repo::yearFactors,
        )
    }

    fun heightMetersAt(stationId: String, t: java.time.Instant): Double =
        predictorFor(stationId).heightMetersAt(t)

    fun events(stationId: String, from: java.time.Instant, to: java.time.Instant): List<TideEvent> =
        EventFinder.events(predictorFor(stationId), from, to)
}
