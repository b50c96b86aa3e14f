package com.dormeno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Search stations by name; picking one makes it the table's station. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationPickerScreen(vm: TideViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }
    // Re-run when the stations finish loading, which stationCount tells.
    val matches = remember(query, state.stationCount) { vm.searchStations(query) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Stations") },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search by name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
            )
            if (matches.isEmpty()) Text("No station matches.", Modifier.padding(24.dp))
            LazyColumn {
                items(matches, key = { it.id }) { st ->
                    ListItem(
                        headlineContent = { Text(st.name) },
                        supportingContent = { Text("${st.source}  ·  ${st.zone().id}") },
                        modifier = Modifier.clickable {
                            vm.selectStation(st.id)
                            onDone()
                        },
                    )
                }
            }
        }
    }
}
