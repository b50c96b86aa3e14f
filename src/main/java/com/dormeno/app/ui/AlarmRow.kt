package com.dormeno.app.ui

import com.dormeno.app.alarm.DormeNo

/** A single alarm row as presented in the alarms list. */
data class AlarmRow(
    val alarm: DormeNo,
    /** Human-readable station name. */
    val stationName: String,
    /** Pre-formatted next-fire description. */
    val nextFire: String,
)
