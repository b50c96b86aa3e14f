package com.dormeno.app.alarm

import com.dormeno.engine.TideEvent
import java.time.Instant

/** The real triggering event for an alarm: ring time = event time + offset. */
data class NextFire(
    /** When the alarm rings. */
    val triggerAt: Instant,
    /** The tide event it corresponds to. */
    val event: TideEvent,
)
