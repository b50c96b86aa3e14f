package com.dormeno.engine

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.PI
import kotlin.math.cos

/**
 * Computes predicted tide height h(t) from harmonic constituents, including
 * within-year node factors:
 *
 *   h(t) = sum_k A_k * F_k(year) * cos( sigma_k * tHours + (V_k + u_k) - g_k )
 *
 * where tHours = hours from 01 Jan 00:00 UTC of the year of t, F_k and (V_k + u_k)
 * come from the per-year factors, and g_k is the constituent phase in degrees.
 *
 * Constituents without a known speed or year factor are skipped.
 */
class TidePredictor(
    private val constituents: List<Constituent>,
    private val speeds: Map<String, Double>,
    private val yearFactors: (Int) -> Map<String, Pair<Double, Double>>,
) {
    /**
     * Per-year precomputed coefficients:
     *   omega[i] = sigma in degrees/hour
     *   ampF[i]  = A_i * F_k(year)
     *   phase[i] = (V_k + u_k) - g_k in degrees
     */
    private class YearCoeffs(
        val omega: DoubleArray,
        val ampF: DoubleArray,
        val phase: DoubleArray,
    )

    private val cache = HashMap<Int, YearCoeffs>()

    /**
     * Coefficients are built once per year and reused; yearFactors is called at most once per year
     * per predictor.
     */
    private fun coeffs(year: Int): YearCoeffs = cache.getOrPut(year) {
        val factors = yearFactors(year)
        val size = constituents.size
        val omega = ArrayList<Double>(size)
        val ampF = ArrayList<Double>(size)
        val phase = ArrayList<Double>(size)
        for (c in constituents) {
            // A constituent with no speed or no factor for this year is dropped, so the three
            // arrays stay aligned by index.
            val sigma = speeds[c.name] ?: continue
            val (f, vu) = factors[c.name] ?: continue
            omega += sigma
            ampF += c.amplitudeM * f
            phase += vu - c.phaseDeg
        }
        YearCoeffs(omega.toDoubleArray(), ampF.toDoubleArray(), phase.toDoubleArray())
    }

    fun heightMetersAt(t: Instant): Double {
        // The year is taken in UTC so it matches the UTC year start used by hoursFromYearStart; a
        // local-zone year could give negative hours near New Year.
        val year = t.atZone(ZoneOffset.UTC).year
        val c = coeffs(year)
        val tHours = hoursFromYearStart(t, year)
        var h = 0.0
        for (i in c.omega.indices) {
            h += c.ampF[i] * cos((c.omega[i] * tHours + c.phase[i]) * DEG_TO_RAD)
        }
        return h
    }

    fun curve(from: Instant, to: Instant, stepMinutes: Long = 6): List<Pair<Instant, Double>> {
        // An equal from and to yields a single sample.
        require(!to.isBefore(from)) { "to < from" }
        val stepSec = stepMinutes * 60
        val out = mutableListOf<Pair<Instant, Double>>()
        var t = from
        // The end is inclusive: from 00:00 to 00:12 with 6-minute steps gives three points.
        while (!t.isAfter(to)) {
            out += t to heightMetersAt(t)
            t = t.plusSeconds(stepSec)
        }
        return out
    }

    private companion object {
        const val DEG_TO_RAD = PI / 180.0

        fun hoursFromYearStart(t: Instant, year: Int): Double {
            val start = LocalDate.of(year, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant()
            // Nanoseconds over nanoseconds per hour, e.g. 90 minutes gives 1.5 hours; toNanos
            // throws on overflow beyond about 292 years.
            return Duration.between(start, t).toNanos() / 3_600_000_000_000.0
        }
    }
}
