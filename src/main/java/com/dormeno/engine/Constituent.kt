package com.dormeno.engine

/**
 * A single harmonic constituent.
 *
 * @param amplitudeM Amplitude in meters.
 * @param phaseDeg Phase in degrees.
 */
data class Constituent(
    val name: String,
    val amplitudeM: Double,
    val phaseDeg: Double,
)
