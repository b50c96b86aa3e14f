package com.dormeno.app.alarm

/** Text shown while an alarm rings. */
internal data class RingText(val title: String, val subtitle: String, val heightNow: String)
