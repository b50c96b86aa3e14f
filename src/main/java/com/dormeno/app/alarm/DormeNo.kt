package com.dormeno.app.alarm

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dormeno.engine.TideEventType

/**
 * Room persistence. Stores the SETTINGS (station, event, offset) — never a clock time.
 * The concrete fire time is recomputed from TideCalculator every time the alarm is
 * (re)armed, so offsets always track the real tide cycle.
 */

@Entity(tableName = "alarms")
data class DormeNo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val stationId: String,
    val eventType: TideEventType,
    /** Minutes relative to the real event; negative rings before it. */
    val offsetMinutes: Int,
    val repeating: Boolean = true,
    val enabled: Boolean = true,
    /** Optional label. null = unset. Display-only — no effect on scheduling. */
    val label: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
