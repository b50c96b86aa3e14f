/*
 * Two display units, each carrying a short unit label.
 */
package com.dormeno.app.data

enum class Units(val label: String) { FEET("ft"), METERS("m") }
