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
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dormeno.app.alarm.DormeNo
import com.dormeno.engine.TideEventType

/** The alarm list; adding or tapping an alarm opens the editor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmsScreen(vm: AlarmsViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The alarm being edited; a new one has id 0, which the repository inserts.
    var editing by remember { mutableStateOf<DormeNo?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Alarms") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
        floatingActionButton = {
            val stationId = state.currentStationId
            Button(onClick = { editing = DormeNo(stationId = stationId!!, eventType = TideEventType.HIGH, offsetMinutes = 0) }, enabled = stationId != null) {
                Icon(Icons.Filled.Add, null)
                Text("Add for ${state.currentStationName.ifEmpty { "—" }}", Modifier.padding(start = 8.dp))
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when {
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.rows.isEmpty() -> Text("No alarms yet.", Modifier.align(Alignment.Center).padding(24.dp))
                else -> LazyColumn(
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(state.rows, key = { it.alarm.id }) { row ->
                        AlarmCard(row, onEdit = { editing = row.alarm }, vm = vm)
                    }
                }
            }
        }
    }
    editing?.let { alarm ->
        AlarmEditor(alarm, onDismiss = { editing = null }, onSave = { vm.save(it); editing = null })
    }
}

@Composable
private fun AlarmCard(row: AlarmRow, onEdit: () -> Unit, vm: AlarmsViewModel) {
    val a = row.alarm
    Card(Modifier.fillMaxWidth().clickable(onClick = onEdit)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(a.label ?: a.eventType.words(), style = MaterialTheme.typography.titleMedium)
                Text(formatOffset(a.offsetMinutes, a.eventType) + if (a.repeating) "" else "  · once")
                Text(
                    "${row.stationName}  ·  ${row.nextFire}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = a.enabled, onCheckedChange = { vm.setEnabled(a.id, it) })
            IconButton(onClick = { vm.delete(a) }) { Icon(Icons.Filled.Delete, "Delete") }
        }
    }
}

@Composable
private fun AlarmEditor(alarm: DormeNo, onDismiss: () -> Unit, onSave: (DormeNo) -> Unit) {
    var type by remember { mutableStateOf(alarm.eventType) }
    var offset by remember { mutableStateOf(alarm.offsetMinutes.toString()) }
    var label by remember { mutableStateOf(alarm.label.orEmpty()) }
    var repeating by remember { mutableStateOf(alarm.repeating) }
    // A whole number only; anything else keeps Save disabled.
    val minutes = offset.trim().toIntOrNull()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (alarm.id == 0L) "New alarm" else "Edit alarm") },
        text = {
            Column {
                TideEventType.entries.forEach { t ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = type == t, onClick = { type = t }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = type == t, onClick = null)
                        Text(t.words(), Modifier.padding(start = 8.dp))
                    }
                }
                OutlinedTextField(
                    value = offset,
                    onValueChange = { offset = it },
                    label = { Text("Offset (min, negative = before)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text("Label (optional)") },
                    singleLine = true,
                )
                Row(
                    Modifier.fillMaxWidth().selectable(selected = repeating, onClick = { repeating = !repeating }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = repeating, onCheckedChange = null)
                    Text("Repeat", Modifier.padding(start = 8.dp))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = minutes != null,
                onClick = {
                    onSave(alarm.copy(eventType = type, offsetMinutes = minutes ?: 0, label = label.trim().ifEmpty { null }, repeating = repeating))
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
