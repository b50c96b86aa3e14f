package com.dormeno.app.ui

/** UI state for the alarms screen. */
data class AlarmsUiState(
    val rows: List<AlarmRow> = emptyList(),
    val currentStationId: String? = null,
    val currentStationName: String = "",
    val loading: Boolean = true,
)
