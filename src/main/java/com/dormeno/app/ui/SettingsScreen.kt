package com.dormeno.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dormeno.app.data.Units

/** Units and the details of the bundled tide data. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: TideViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The data's meta rows never change while the app runs, so they are read once.
    val buildDate = remember { vm.dataBuildDate }
    val endYear = remember { vm.dataEndYear }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Units", style = MaterialTheme.typography.titleMedium)
            SingleChoiceSegmentedButtonRow {
                Units.entries.forEachIndexed { index, u ->
                    SegmentedButton(
                        selected = state.units == u,
                        onClick = { vm.setUnits(u) },
                        shape = SegmentedButtonDefaults.itemShape(index, Units.entries.size),
                    ) {
                        Text(u.label)
                    }
                }
            }
            Text("Tide data", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            Text("Built: ${buildDate ?: "—"}")
            Text("Predictions through: ${endYear ?: "—"}")
            Text("Stations: ${state.stationCount}")
        }
    }
}
