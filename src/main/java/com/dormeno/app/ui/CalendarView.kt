/*
 * Declares the two calendar view choices, WEEK and MONTH, as an enum.
 */
package com.dormeno.app.ui

enum class CalendarView { WEEK, MONTH }
