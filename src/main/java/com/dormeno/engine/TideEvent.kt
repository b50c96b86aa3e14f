/*
 * One predicted tide event: its kind, instant and height.
 */
package com.dormeno.engine

import java.time.Instant

data class TideEvent(val type: TideEventType, val time: Instant, val heightM: Double)
