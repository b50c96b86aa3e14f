package com.dormeno.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormeno.app.alarm.AlarmRepository
import com.dormeno.app.alarm.AlarmScheduler
import com.dormeno.app.alarm.DormeNo
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.app.data.Prefs
import com.dormeno.engine.Station
import com.dormeno.engine.TideCalculator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds one alarm list screen's state; rows are rebuilt from the repository flow, while the
 * station name is read once from prefs at startup.
 */
class AlarmsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = AlarmRepository(app)
    private val prefs = Prefs(app)
    // Shared reference-data repository used for the per-row station lookups below.
    internal val stationRepo = AndroidStationRepository.open(app)
    private val calc = TideCalculator(stationRepo)
    private val scheduler = AlarmScheduler(app)

    internal val _state = MutableStateFlow(AlarmsUiState())
    val state: StateFlow<AlarmsUiState> = _state.asStateFlow()

    init {
        // Look up the selected station's name once and keep it in the state.
        viewModelScope.launch {
            val stationId = prefs.selectedStationId.first()
            val name = stationId?.let { id ->
                withContext(Dispatchers.Default) { stationRepo.station(id) }?.name
            }.orEmpty()
            // Copies from the current value so a concurrent alarms update isn't overwritten; a
            // null station id leaves the name as an empty string.
            _state.value = _state.value.copy(currentStationId = stationId, currentStationName = name)
        }
        viewModelScope.launch {
            repo.alarms.collect { list ->
                // Per-alarm tide math + station lookup + formatting off the main
                // thread; re-runs on every change to the alarms list.
                val rows = withContext(Dispatchers.Default) {
                    list.map { a ->
                        val st = stationRepo.station(a.stationId)
                        // If the station can't be found, the raw station id is shown as the name.
                        AlarmRow(a, st?.name ?: a.stationId, describeNextFire(a, st))
                    }
                }
                // loading only turns false after the first emission of the alarms flow, even if
                // the list is empty.
                _state.value = _state.value.copy(rows = rows, loading = false)
            }
        }
    }

    /**
     * Returns "off" for disabled alarms and "no upcoming event" when the scheduler finds no next
     * fire.
     */
    internal fun describeNextFire(a: DormeNo, st: Station?): String {
        if (!a.enabled) return "off"
        val fire = scheduler.nextFire(a, calc) ?: return "no upcoming event"
        // Format in the station's zone rather than the device's.
        // Fall back to the system zone if a station's timezone id is invalid.
        val zone = st?.timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()
        // Pattern "EEE h:mm a" in Locale.US gives e.g. "Mon 6:05 PM", shown as "Next: Mon 6:05
        // pm".
        return "Next: " + nextFmt.format(fire.triggerAt.atZone(zone))
            .replace("AM", "am").replace("PM", "pm")
    }

    /**
     * Each call launches in viewModelScope, so it is cancelled if the ViewModel is cleared.
     */
    fun setEnabled(id: Long, enabled: Boolean) = viewModelScope.launch { repo.setEnabled(id, enabled) }
    fun delete(alarm: DormeNo) = viewModelScope.launch { repo.delete(alarm) }
    fun save(alarm: DormeNo) = viewModelScope.launch { repo.save(alarm) }

    /** Closes this screen's station database once the lookups still running in the scope end. */
    override fun onCleared() {
        viewModelScope.coroutineContext.job.invokeOnCompletion { stationRepo.close() }
    }

    private companion object {
        // One formatter shared by every row's describeNextFire.
        val nextFmt = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US)
    }
}
