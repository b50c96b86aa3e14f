package com.dormeno.engine

import java.time.Instant
import kotlin.math.sqrt

/**
 * Finds tide events (high/low and half-tide rising/falling crossings) between two
 * instants, for a [TidePredictor].
 *
 * Strategy: scan in fixed steps for local extrema, refine each with golden-section
 * search, then find half-tide crossings by bisection between alternating extrema.
 */
object EventFinder {

    /** Sample resolution for the extremum scan. */
    private const val SAMPLE_MINUTES = 6L

    /** Padding applied at the ends of the scan window (in hours). */
    private const val PAD_HOURS = 13L

    private const val GOLDEN_ITERS = 60

    // Inverse golden ratio.
    private val INV_PHI = (sqrt(5.0) - 1.0) / 2.0

    /**
     * Returns events in [from, to] sorted by time.
     *
     * @throws IllegalArgumentException if [to] < [from].
     */
    fun events(predictor: TidePredictor, from: Instant, to: Instant): List<TideEvent> {
        require(!to.isBefore(from)) { "to < from" }

        // Scan a padded window so extrema and half-tide crossings near the edges are
        // found, then filter the final list back to [from, to].
        val scanFrom = from.minusSeconds(PAD_HOURS * 3600)
        val scanTo = to.plusSeconds(PAD_HOURS * 3600)

        val extrema = findExtrema(predictor, scanFrom, scanTo)
        // Half-tide crossings are found between consecutive extrema, so extrema must be complete
        // and in time order before this call.
        val halfTides = findHalfTides(predictor, extrema)

        return (extrema + halfTides)
            .filter { !it.time.isBefore(from) && !it.time.isAfter(to) }
            .sortedBy { it.time }
    }

    private fun findExtrema(p: TidePredictor, start: Instant, end: Instant): List<TideEvent> {
        // Sample the curve.
        val instants = mutableListOf<Instant>()
        val heights = mutableListOf<Double>()
        var t = start
        while (!t.isAfter(end)) {
            instants.add(t)
            heights.add(p.heightMetersAt(t))
            t = t.plusSeconds(SAMPLE_MINUTES * 60)
        }

        val out = mutableListOf<TideEvent>()
        // Interior samples only; fewer than three samples yields no extrema. A flat top (equal
        // neighbours) counts once, at its first rising-to-flat sample.
        for (i in 1 until heights.lastIndex) {
            val dPrev = heights[i] - heights[i - 1]
            val dNext = heights[i + 1] - heights[i]
            if (dPrev > 0.0 && dNext <= 0.0) {
                // The true peak lies within one sample step either side of the sampled maximum, so
                // [i-1, i+1] brackets it.
                out.add(refine(p, instants[i - 1], instants[i + 1], maximize = true, type = TideEventType.HIGH))
            } else if (dPrev < 0.0 && dNext >= 0.0) {
                out.add(refine(p, instants[i - 1], instants[i + 1], maximize = false, type = TideEventType.LOW))
            }
        }
        return out
    }

    /** Refine an extremum lying in [a, c] by golden-section search. */
    private fun refine(
        p: TidePredictor,
        a: Instant,
        c: Instant,
        maximize: Boolean,
        type: TideEventType,
    ): TideEvent {
        var lo = a.toEpochMilli().toDouble()
        var hi = c.toEpochMilli().toDouble()

        // For minima, search -h(t) so both branches use the same maximize logic.
        fun signed(x: Double): Double {
            val h = p.heightMetersAt(Instant.ofEpochMilli(x.toLong()))
            return if (maximize) h else -h
        }

        // Interior points split [lo, hi] in the golden ratio so one of them is reused each round
        // and only one new height is evaluated per iteration.
        var m1 = hi - INV_PHI * (hi - lo)
        var m2 = lo + INV_PHI * (hi - lo)
        var f1 = signed(m1)
        var f2 = signed(m2)

        // Each round shrinks the bracket by about 0.618; over a 12-minute bracket, 60 rounds fall
        // far below the 1 ms resolution used for times.
        repeat(GOLDEN_ITERS) {
            if (f1 < f2) {
                lo = m1
                m1 = m2
                f1 = f2
                m2 = lo + INV_PHI * (hi - lo)
                f2 = signed(m2)
            } else {
                hi = m2
                m2 = m1
                f2 = f1
                m1 = hi - INV_PHI * (hi - lo)
                f1 = signed(m1)
            }
        }

        // Times are truncated to whole epoch milliseconds.
        val instant = Instant.ofEpochMilli(((lo + hi) / 2.0).toLong())
        return TideEvent(
            type = type,
            time = instant,
            heightM = p.heightMetersAt(instant),
        )
    }

    /**
     * For each pair of consecutive extrema of different types, find the half-tide
     * crossing between them.
     */
    private fun findHalfTides(p: TidePredictor, extrema: List<TideEvent>): List<TideEvent> {
        val out = mutableListOf<TideEvent>()
        for (i in 0 until extrema.lastIndex) {
            val e1 = extrema[i]
            val e2 = extrema[i + 1]
            if (e1.type == e2.type) continue

            val mid = (e1.heightM + e2.heightM) / 2.0
            val rising = e1.type == TideEventType.LOW && e2.type == TideEventType.HIGH
            val falling = e1.type == TideEventType.HIGH && e2.type == TideEventType.LOW
            // Unreachable after the equal-type check while only HIGH and LOW come from
            // findExtrema; it guards any other type pairing.
            if (!rising && !falling) continue

            val tCross = bisectCrossing(p, e1.time, e2.time, mid, rising)
            out.add(
                TideEvent(
                    type = if (rising) TideEventType.HALF_RISING else TideEventType.HALF_FALLING,
                    time = tCross,
                    heightM = p.heightMetersAt(tCross),
                )
            )
        }
        return out
    }

    private fun bisectCrossing(
        p: TidePredictor,
        a: Instant,
        c: Instant,
        target: Double,
        rising: Boolean,
    ): Instant {
        var lo = a.toEpochMilli().toDouble()
        var hi = c.toEpochMilli().toDouble()
        // Halving a bracket of a few hours 60 times is far finer than 1 ms, the resolution of the
        // returned time.
        repeat(BISECT_ITERS) {
            val mid = (lo + hi) / 2.0
            val h = p.heightMetersAt(Instant.ofEpochMilli(mid.toLong())) - target
            // Keeps the crossing inside [lo, hi]: for a rising tide, below target means the
            // crossing is later.
            if (if (rising) h < 0 else h > 0) lo = mid else hi = mid
        }
        return Instant.ofEpochMilli(((lo + hi) / 2.0).toLong())
    }

    private const val BISECT_ITERS = 60
}
