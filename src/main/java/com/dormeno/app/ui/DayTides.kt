package com.dormeno.app.ui

import com.dormeno.engine.TideEvent
import java.time.LocalDate

/** Predicted tide events for one calendar day. */
data class DayTides(
    val date: LocalDate,
    val events: List<TideEvent>,
)
