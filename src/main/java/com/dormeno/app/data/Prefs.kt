/*
 * Keeps the selected station id and display units in a preferences DataStore named "prefs". Both
 * flows re-emit whenever the store changes, and each suspend setter rewrites a single key.
 */
package com.dormeno.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "prefs")

/** Persists the selected station id and display units. */
class Prefs(private val context: Context) {

    private val keyStation = stringPreferencesKey("selected_station_id")
    private val keyUnits = stringPreferencesKey("units")

    // Emits null until setStation has stored an id.
    val selectedStationId: Flow<String?> = context.dataStore.data.map { it[keyStation] }
    // Any stored value other than "METERS", including no value, reads as FEET, so feet is the
    // default.
    val units: Flow<Units> = context.dataStore.data.map {
        if (it[keyUnits] == Units.METERS.name) Units.METERS else Units.FEET
    }

    suspend fun setStation(id: String) {
        context.dataStore.edit { it[keyStation] = id }
    }

    suspend fun setUnits(units: Units) {
        context.dataStore.edit { it[keyUnits] = units.name }
    }
}
