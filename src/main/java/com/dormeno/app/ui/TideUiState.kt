/*
 * Immutable state for the tide UI, holding the station, units, calendar view, anchor date, zone
 * and per-day events; the defaults describe a loading state with nothing shown yet.
 */
package com.dormeno.app.ui

import com.dormeno.app.data.Units
import com.dormeno.engine.Station
import java.time.LocalDate
import java.time.ZoneId

/**
 * The defaults for anchor and zone are evaluated on each construction, and anchor uses the system
 * default zone rather than the zone field.
 */
data class TideUiState(
    val loading: Boolean = true,
    val station: Station? = null,
    val units: Units = Units.FEET,
    val view: CalendarView = CalendarView.WEEK,
    val anchor: LocalDate = LocalDate.now(),
    val zone: ZoneId = ZoneId.systemDefault(),
    val days: List<DayTides> = emptyList(),
    val stationCount: Int = 0,
    val auto: Boolean = false,
)
