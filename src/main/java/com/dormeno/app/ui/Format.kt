package com.dormeno.app.ui

import com.dormeno.app.data.Units
import com.dormeno.engine.Station
import com.dormeno.engine.TideEventType
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun Station.zone(): ZoneId =
    try {
        // A null timezone and an ID that ZoneId.of rejects both fall back to the device zone
        // instead of failing.
        timezone?.let(ZoneId::of) ?: ZoneId.systemDefault()
    } catch (e: Exception) {
        ZoneId.systemDefault()
    }

private const val M_TO_FT = 3.28084

/** Formats a height above MSL, shifted by the station's datum offset, in the chosen unit. */
fun formatHeight(heightMslM: Double, station: Station, units: Units): String {
    // A null datum offset leaves the height relative to MSL.
    val h = heightMslM + (station.datumOffsetM ?: 0.0)
    return when (units) {
        Units.FEET -> String.format(Locale.US, "%.1f ft", h * M_TO_FT)
        Units.METERS -> String.format(Locale.US, "%.2f m", h)
    }
}

private val timeFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
private val dayHeaderFmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)

/**
 * Locale.US guarantees the markers are exactly "AM"/"PM", which are then lower-cased; e.g. "3:05
 * pm".
 */
fun formatTime(t: Instant, zone: ZoneId): String =
    timeFmt.format(t.atZone(zone)).replace("AM", "am").replace("PM", "pm")

fun formatDayHeader(date: LocalDate): String = dayHeaderFmt.format(date)

/** The event type in words, e.g. "Half rising". */
fun TideEventType.words(): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

/** An alarm's offset from its event, e.g. "30 min before High", "at Low". */
fun formatOffset(offsetMinutes: Int, type: TideEventType): String = when {
    offsetMinutes < 0 -> "${-offsetMinutes} min before ${type.words()}"
    offsetMinutes > 0 -> "$offsetMinutes min after ${type.words()}"
    else -> "at ${type.words()}"
}
