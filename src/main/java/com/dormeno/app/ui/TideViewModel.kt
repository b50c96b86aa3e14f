/*
 * Keeps the tide screen's state in one StateFlow and rebuilds the list of days when the station,
 * view or anchor date changes. At startup it loads all stations in the background and restores the
 * saved station and units. If no station was saved, it picks the first one. Changes to the view,
 * anchor or station copy the state and call recompute, which marks loading, cancels any running
 * job and computes the days on Dispatchers.Default. computeDays turns the anchor into an ISO week
 * or a calendar month and fetches events for that span in the station's zone. It returns one entry
 * for each date, including dates with no events.
 */
package com.dormeno.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.app.data.Prefs
import com.dormeno.app.data.Units
import com.dormeno.engine.Station
import com.dormeno.engine.TideCalculator
import com.dormeno.engine.TideEventType
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class TideViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo = AndroidStationRepository.open(app)
    private val calc = TideCalculator(repo)
    private val prefs = Prefs(app)

    private val _state = MutableStateFlow(TideUiState())
    val state: StateFlow<TideUiState> = _state.asStateFlow()

    // Loaded once on a background thread; used for search and the initial station pick.
    @Volatile private var allStations: List<Station> = emptyList()
    private var recomputeJob: Job? = null

    init {
        viewModelScope.launch {
            allStations = withContext(Dispatchers.Default) { repo.allStations() }
            // first() reads one value from each preference flow, so later preference changes do
            // not reach this state on their own.
            val savedId = prefs.selectedStationId.first()
            val units = prefs.units.first()
            val station = allStations.firstOrNull { it.id == savedId } ?: allStations.firstOrNull()
            // The fallback station is written back only when no id was saved, and auto then marks
            // that the station was chosen without the user.
            if (savedId == null && station != null) prefs.setStation(station.id)
            _state.value = _state.value.copy(
                units = units,
                station = station,
                zone = station?.zone() ?: ZoneId.systemDefault(),
                stationCount = allStations.size,
                auto = savedId == null && station != null,
            )
            recompute()
        }
    }

    fun searchStations(query: String): List<Station> {
        // Names are matched case-insensitively against the trimmed query. A blank query returns
        // the whole list, which stays empty until init has loaded it.
        val q = query.trim()
        return if (q.isEmpty()) {
            allStations
        } else {
            allStations.filter { it.name.contains(q, ignoreCase = true) }
        }
    }

    val dataBuildDate: String? get() = repo.meta("build_date")
    val dataEndYear: String? get() = repo.meta("astro_end_year")

    fun setView(view: CalendarView) {
        // Choosing the view already shown returns early and skips a redundant recompute.
        if (view == _state.value.view) return
        _state.value = _state.value.copy(view = view)
        recompute()
    }

    fun setUnits(units: Units) {
        // Units are not used by computeDays, so no recompute runs. The state changes at once while
        // the preference write runs in a coroutine.
        _state.value = _state.value.copy(units = units)
        viewModelScope.launch { prefs.setUnits(units) }
    }

    fun selectStation(id: String) {
        viewModelScope.launch {
            // An unknown id gives null and returns early, leaving the state and prefs unchanged.
            val station = withContext(Dispatchers.Default) { repo.station(id) } ?: return@launch
            prefs.setStation(id)
            _state.value = _state.value.copy(station = station, zone = station.zone(), auto = false)
            recompute()
        }
    }

    fun goToday() {
        // Today is taken in the station's zone, so near midnight it can differ from the device's
        // date.
        _state.value = _state.value.copy(anchor = LocalDate.now(_state.value.zone))
        recompute()
    }

    fun step(forward: Int) {
        val s = _state.value
        val newAnchor = when (s.view) {
            // forward is a signed count, so -1 moves back one week or month. plusMonths clamps the
            // day, so 31 January plus one month gives the last day of February.
            CalendarView.WEEK -> s.anchor.plusWeeks(forward.toLong())
            CalendarView.MONTH -> s.anchor.plusMonths(forward.toLong())
        }
        _state.value = s.copy(anchor = newAnchor)
        recompute()
    }

    /** Recompute the event projection off the main thread. */
    private fun recompute() {
        val s = _state.value
        val station = s.station
        if (station == null) {
            _state.value = s.copy(days = emptyList(), loading = false)
            return
        }
        _state.value = s.copy(loading = true)
        // An earlier run still computing is cancelled, so it cannot finish last and overwrite the
        // days of a later anchor or station.
        recomputeJob?.cancel()
        recomputeJob = viewModelScope.launch {
            val days = withContext(Dispatchers.Default) {
                computeDays(station.id, s.view, s.anchor, s.zone)
            }
            // This reads the current state rather than s, so fields changed during the
            // computation, such as units, are kept.
            _state.value = _state.value.copy(days = days, loading = false)
        }
    }

    /** Project and group events into the calendar range. */
    internal fun computeDays(
        stationId: String, view: CalendarView, anchor: LocalDate, zone: ZoneId,
    ): List<DayTides> {
        val (start, end) = when (view) {
            CalendarView.WEEK -> {
                // ISO weeks start on Monday, so an anchor on Wednesday the 10th gives Monday the
                // 8th through Sunday the 14th.
                val s = anchor.with(TemporalAdjusters.previousOrSame(WeekFields.ISO.firstDayOfWeek))
                s to s.plusDays(6)
            }
            CalendarView.MONTH -> anchor.withDayOfMonth(1) to anchor.with(TemporalAdjusters.lastDayOfMonth())
        }
        val events = calc.events(
            stationId,
            start.atStartOfDay(zone).toInstant(),
            end.plusDays(1).atStartOfDay(zone).toInstant(),
        )
        // The month view shows only high and low events.
        val shown = if (view == CalendarView.MONTH) {
            events.filter { it.type == TideEventType.HIGH || it.type == TideEventType.LOW }
        } else {
            events
        }
        // Events are grouped by local date in the zone, so an event near UTC midnight lands on the
        // station's own calendar day.
        val byDay = shown.groupBy { it.time.atZone(zone).toLocalDate() }

        var d = start
        val result = mutableListOf<DayTides>()
        // Each date from start to end is visited, so a week always gives 7 entries and a month
        // gives 28 to 31.
        while (!d.isAfter(end)) {
            result += DayTides(d, byDay[d]?.sortedBy { it.time } ?: emptyList())
            d = d.plusDays(1)
        }
        return result
    }
}
