/*
 * Kinds of tide event: high water, low water, and half-tide rising or falling.
 */
package com.dormeno.engine

enum class TideEventType { HIGH, LOW, HALF_RISING, HALF_FALLING }
