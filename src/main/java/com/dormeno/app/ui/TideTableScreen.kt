/*
 * Renders a tide table screen that reads an immutable TideUiState from the view model and sends
 * every user action back to that view model. TideTableScreen builds the top bar and places
 * ControlRow above a content area that shows a spinner, an empty-station message or DayList.
 * DayList turns each day into a DayCard, and each card draws one EventRow per tide event. The day
 * shown as today and every event time use state.zone, so these two always agree.
 */
package com.dormeno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dormeno.app.data.Units
import com.dormeno.engine.Station
import com.dormeno.engine.TideEvent
import com.dormeno.engine.TideEventType

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Daily tide table with a calendar view selector and previous / next / today
 * navigation. Each day card lists the day's tide events in the station's local time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TideTableScreen(
    vm: TideViewModel,
    onOpenSettings: () -> Unit,
    onOpenPicker: () -> Unit,
    onOpenAlarms: () -> Unit,
) {
    // The screen recomposes whenever the view model publishes a new state, and collection pauses
    // while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(Modifier.clickable(onClick = onOpenPicker)) {
                        // Without a station, the title falls back to the fixed app label. The
                        // whole title column stays clickable, so the picker can still be opened.
                        Text(state.station?.name ?: "Tide Alarm", style = MaterialTheme.typography.titleLarge)
                        val sub = buildString {
                            // The sub-line reads as "AUTO  source  ·  zone", with a dash
                            // standing in for the source and zone when no station is set.
                            if (state.auto) append("AUTO  ")
                            append(state.station?.source ?: "—")
                            append("  ·  ")
                            // This uses the station's own zone, not state.zone. shortId returns
                            // the full zone id, so a station in UTC shows "UTC".
                            append(state.station?.let { it.zone().shortId() } ?: "—")
                        }
                        Text(
                            sub,
                            style = MaterialTheme.typography.labelSmall,
                            fontFamily = FontFamily.Monospace,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                actions = {
                    IconButton(onOpenAlarms) { Icon(Icons.Filled.Notifications, "Alarms") }
                    IconButton(onOpenSettings) { Icon(Icons.Filled.Settings, "Settings") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            ControlRow(state, vm)
            Box(modifier = Modifier.fillMaxSize()) {
                // Branch order matters. The spinner only replaces content on the first load, while
                // days is still empty. A reload that already has days keeps the old list on screen
                // instead of flashing the spinner.
                when {
                    state.loading && state.days.isEmpty() ->
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    // This is reached only when not loading or when days already exist. A null
                    // station then wins over any stale days.
                    state.station == null ->
                        Text("No stations available.", modifier = Modifier.align(Alignment.Center).padding(24.dp))
                    else -> DayList(state)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ControlRow(state: TideUiState, vm: TideViewModel) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleChoiceSegmentedButtonRow {
            // Buttons appear in enum declaration order. itemShape uses the index and count so that
            // only the first and last buttons get rounded outer corners.
            CalendarView.entries.forEachIndexed { index, v ->
                SegmentedButton(
                    selected = state.view == v,
                    onClick = { vm.setView(v) },
                    shape = SegmentedButtonDefaults.itemShape(index, CalendarView.entries.size),
                ) {
                    // The upper-case enum name is shown with only its first letter capitalised.
                    // Underscores are not split, so a name like HALF_DAY would read "Half_day".
                    Text(v.name.titleCase())
                }
            }
        }
        // This weighted empty box takes all spare width, which pushes the three navigation
        // controls to the end of the row.
        Box(Modifier.weight(1f))
        // Only a direction of -1 or 1 is passed. How far a step moves is decided by the view
        // model.
        IconButton(onClick = { vm.step(-1) }) { Icon(Icons.Filled.ChevronLeft, "Previous") }
        TextButton(onClick = { vm.goToday() }) { Text("★Today") }
        IconButton(onClick = { vm.step(1) }) { Icon(Icons.Filled.ChevronRight, "Next") }
    }
}

@Composable
private fun DayList(state: TideUiState) {
    // This date is read in the state's zone when DayList composes. Highlighting is therefore
    // correct for the station's local day, not the device's.
    val today = LocalDate.now(state.zone)
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from the ISO date string, so days in the list must have distinct dates.
        // Duplicate keys make LazyColumn throw.
        items(state.days, key = { it.date.toString() }) { day ->
            val isToday = day.date == today
            // The return@items guard skips the card if station is null. DayList is only reached
            // with a station, but the guard satisfies the non-null parameter.
            DayCard(
                tides = day,
                station = state.station ?: return@items,
                units = state.units,
                zone = state.zone,
                isToday = isToday,
            )
        }
    }
}

@Composable
private fun DayCard(
    tides: DayTides,
    station: Station,
    units: Units,
    zone: ZoneId,
    isToday: Boolean,
) {
    // Now is captured once per composition of the card. An event is therefore only marked as
    // passed when the card next recomposes.
    val now = Instant.now()
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (isToday)
            CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
        else CardDefaults.cardColors(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                text = formatDayHeader(tides.date) + if (isToday) "  · Today" else "",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // An empty day still gets a card, with a dash in place of events.
            if (tides.events.isEmpty()) {
                Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (ev in tides.events) {
                // Today's events that already happened are shown dimmed.
                val fired = isToday && ev.time.isBefore(now)
                EventRow(ev, station, units, zone, fired)
            }
        }
    }
}

@Composable
private fun EventRow(
    ev: TideEvent,
    station: Station,
    units: Units,
    zone: ZoneId,
    isFired: Boolean,
) {
    // The when is an expression, so it must cover every TideEventType. Adding a type will not
    // compile until it gets a glyph, label and colour here.
    val (glyph, label, tone) = when (ev.type) {
        TideEventType.HIGH -> Triple("▲", "High", MaterialTheme.colorScheme.primary)
        TideEventType.LOW -> Triple("▼", "Low", MaterialTheme.colorScheme.tertiary)
        TideEventType.HALF_RISING -> Triple("◐", "Half ↑", MaterialTheme.colorScheme.onSurfaceVariant)
        TideEventType.HALF_FALLING -> Triple("◑", "Half ↓", MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The same alpha dims all four texts of a passed event, including the glyph's type colour.
    val alpha = if (isFired) 0.45f else 1f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(glyph, color = tone.copy(alpha = alpha))
        // Label and time share the width left over after the glyph and height text in a 0.5 to 0.6
        // ratio. The label gets 5/11 of that width and the time gets 6/11.
        Text(label, modifier = Modifier.padding(start = 8.dp).weight(0.5f),
             color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
        Text(formatTime(ev.time, zone), modifier = Modifier.weight(0.6f),
             color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha))
        // Heights are only shown for highs and lows.
        val heightText = when (ev.type) {
            // Half-tide rows return an empty string, so their height column stays blank but the
            // row layout is unchanged.
            TideEventType.HIGH, TideEventType.LOW -> formatHeight(ev.heightM, station, units)
            else -> ""
        }
        Text(
            heightText,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Lowercases the text and capitalises the first letter of each space-separated word. */
private fun String.titleCase(): String =
    lowercase().split(" ").joinToString(" ") { w ->
        val i = w.indexOfFirst { it.isLetter() }
        // The first letter anywhere in the word is capitalised, not just the first character. So
        // "(am" becomes "(Am", and a word with no letters, including the empty words made by
        // double spaces, is left as is.
        if (i >= 0) w.substring(0, i) + w[i].toString().uppercase() + w.substring(i + 1) else w
    }

/**
 * This returns the full region id unchanged, such as "Europe/Paris", not an abbreviation.
 */
private fun ZoneId.shortId(): String = id
