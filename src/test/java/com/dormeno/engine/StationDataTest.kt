/*
 * Runs TideCalculator on the bundled station repository and checks its highs and lows at two
 * stations against reference times and heights, along with nearest-station ranking and one
 * station's datum offset. Each reference event is searched for in a window from 3 hours before to
 * 3 hours after, and exactly one event of the expected type must fall in it.
 */
package com.dormeno.engine

import androidx.test.core.app.ApplicationProvider
import com.dormeno.app.data.AndroidStationRepository
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine on the bundled station data, against an independent prediction from the same constants. */
@RunWith(RobolectricTestRunner::class)
class StationDataTest {
    private val repo = AndroidStationRepository.open(ApplicationProvider.getApplicationContext())
    private val calc = TideCalculator(repo)

    @Test fun highsAndLowsMatchAnIndependentPrediction() {
        // (station, UTC time, type, metres above MSL)
        val reference = listOf(
            Triple("9414290", "2027-01-04T10:21:09Z", TideEventType.LOW to 0.054),
            Triple("9414290", "2027-01-04T16:24:54Z", TideEventType.HIGH to 0.940),
            Triple("9414290", "2027-01-04T23:46:02Z", TideEventType.LOW to -1.090),
            Triple("8443970", "2027-01-04T13:38:15Z", TideEventType.HIGH to 1.342),
            Triple("8443970", "2027-01-04T20:08:35Z", TideEventType.LOW to -1.424),
        )
        for ((id, time, expected) in reference) {
            val t = Instant.parse(time)
            val found = calc.events(id, t.minus(Duration.ofHours(3)), t.plus(Duration.ofHours(3)))
                .filter { it.type == expected.first }
            // Times must fall within 3 minutes of the reference and heights within 0.03 m.
            assertEquals("$id $time", 1, found.size)
            assertTrue("$id $time: ${found[0].time}", Duration.between(t, found[0].time).abs() < Duration.ofMinutes(3))
            assertEquals("$id $time", expected.second, found[0].heightM, 0.03)
            // The event's height must equal the calculator's own height at that instant to within
            // 1e-9.
            assertEquals(found[0].heightM, calc.heightMetersAt(id, found[0].time), 1e-9)
        }
        val sf = repo.station("9414290")!!
        assertEquals(listOf("Seattle", "San Francisco (Golden Gate)"),
            Geo.nearest(repo.allStations(), 47.0, -122.4, n = 2).map { it.first.name })
        assertEquals(0.951, sf.datumOffsetM!!, 1e-3)
    }
}
