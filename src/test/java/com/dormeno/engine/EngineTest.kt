/*
 * Unit tests of the prediction engine on synthetic inputs: EventFinder against a single pure
 * cosine, TidePredictor's per-year factors and skipped constituents, and Geo's distance and
 * ranking. wave builds a one-constituent predictor whose factor pair defaults to (1, 0), so the
 * expected extrema and half tides fall exactly on multiples of 3 hours.
 */
package com.dormeno.engine

import java.time.Duration
import java.time.Instant
import kotlin.math.PI
import kotlin.math.cos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    private val t0 = Instant.parse("2027-01-01T00:00:00Z")

    /** h(t) = cos(30°/h · t): highs every 12 h from t0, lows 6 h later, half tides between. */
    private fun wave(factors: (Int) -> Map<String, Pair<Double, Double>> = { mapOf("X" to (1.0 to 0.0)) }) =
        TidePredictor(listOf(Constituent("X", 1.0, 0.0)), mapOf("X" to 30.0), factors)

    @Test fun eventFinderFindsExtremaAndHalfTidesOfASyntheticCurve() {
        // Starting one minute after t0 skips the high at t0 itself, so the first event is the half
        // tide at 3 h and the last is the high at 24 h, eight events in all.
        val events = EventFinder.events(wave(), t0.plusSeconds(60), t0.plus(Duration.ofHours(24)))
        val expected = listOf(
            3 to TideEventType.HALF_FALLING, 6 to TideEventType.LOW, 9 to TideEventType.HALF_RISING,
            12 to TideEventType.HIGH, 15 to TideEventType.HALF_FALLING, 18 to TideEventType.LOW,
            21 to TideEventType.HALF_RISING, 24 to TideEventType.HIGH,
        )
        assertEquals(expected.map { it.second }, events.map { it.type })
        for ((e, exp) in events.zip(expected)) {
            val (hour, type) = exp
            val off = Duration.between(t0.plus(Duration.ofHours(hour.toLong())), e.time).abs()
            // Times must match within 5 s, and heights must be 1, -1 or 0 within 0.001.
            assertTrue("$type at ${e.time}", off.seconds < 5)
            val h = when (type) { TideEventType.HIGH -> 1.0; TideEventType.LOW -> -1.0; else -> 0.0 }
            assertEquals(h, e.heightM, 1e-3)
        }
        // An empty window yields at most one event.
        assertTrue(EventFinder.events(wave(), t0, t0).size <= 1)
    }

    @Test fun predictorSkipsConstituentsWithoutSpeedOrFactorAndRestartsEachYear() {
        val p = TidePredictor(
            listOf(Constituent("X", 1.0, 0.0), Constituent("NOSPEED", 5.0, 0.0), Constituent("NOFACTOR", 7.0, 0.0)),
            mapOf("X" to 30.0, "NOFACTOR" to 15.0),
        ) { year ->
            when (year) {
                2027 -> mapOf("X" to (1.0 to 0.0), "NOSPEED" to (1.0 to 0.0))
                2028 -> mapOf("X" to (2.0 to 90.0))
                else -> emptyMap()
            }
        }
        // Only X counts, because NOSPEED has no speed and NOFACTOR no factor. After 2 h the
        // argument is 60°, giving 0.5.
        assertEquals(cos(30.0 * 2 * PI / 180), p.heightMetersAt(t0.plus(Duration.ofHours(2))), 1e-9)
        // A new year takes its own factors, with hours counted from its own 1 January.
        val newYear = Instant.parse("2028-01-01T00:00:00Z")
        // Twelve hours before the new year is hour 8,748 of the first year, and 30° × 8,748 is
        // exactly 729 full turns, so the height is the full amplitude 1.
        assertEquals(1.0, p.heightMetersAt(newYear.minusSeconds(3600 * 12)), 1e-9)
        // One hour into the next year, with factor 2 and 90° added, gives 2·cos(30° + 90°) = -1.
        assertEquals(2.0 * cos(PI / 2 + PI / 6), p.heightMetersAt(newYear.plusSeconds(3600)), 1e-9)
        // A year with no factors gives exactly zero.
        assertEquals(0.0, p.heightMetersAt(Instant.parse("2030-06-01T00:00:00Z")), 0.0)
        val curve = p.curve(t0, t0.plus(Duration.ofMinutes(12)))
        // The curve samples every 6 minutes and includes both ends, so a 12-minute span gives 3
        // points.
        assertEquals(listOf(t0, t0.plusSeconds(360), t0.plusSeconds(720)), curve.map { it.first })
    }

    @Test fun geoDistanceAndNearest() {
        assertEquals(60.04, Geo.distanceNm(0.0, 0.0, 1.0, 0.0), 0.01)
        // Halfway round the equator is half a great circle, π times the constant that the distance
        // uses.
        assertEquals(PI * 3440.065, Geo.distanceNm(0.0, 0.0, 0.0, 180.0), 1e-6)
        fun st(id: String, lat: Double, lon: Double) = Station(id, id, lat, lon, null, null, null, "T", null)
        val stations = listOf(st("far", 10.0, 10.0), st("near", 0.1, 0.0), st("mid", 1.0, 1.0))
        val ranked = Geo.nearest(stations, 0.0, 0.0, n = 2)
        assertEquals(listOf("near", "mid"), ranked.map { it.first.id })
        // nearest returns pairs of station and distance, closest first, and 0.1° of latitude is
        // about 6.0 nm.
        assertEquals(6.0, ranked[0].second, 0.01)
    }
}
