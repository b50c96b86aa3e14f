/*
 * Drives the calendar screen through its month and week views, the Previous, Next and Today
 * controls, and a rapid series of view switches, checking the day headers that end up in the
 * scrollable day list. Every check goes through show, which keeps retrying a scroll to the
 * expected header because the days are rebuilt asynchronously after each click. The last check
 * reaches into TideViewModel directly and waits for its coroutines to settle before reading its
 * state.
 */
package com.dormeno.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dormeno.app.MainActivity
import java.time.DayOfWeek.MONDAY
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters.lastDayOfMonth
import java.time.temporal.TemporalAdjusters.previousOrSame
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * suffix is appended to the formatted header, so the current day is matched as its header plus
     * "  · Today".
     */
    private fun show(date: LocalDate, suffix: String = "") {
        val header = formatDayHeader(date) + suffix
        // The days are recomputed off the main thread after each click.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(header)) }.isSuccess }
        rule.onNodeWithText(header).assertExists()
    }

    @Test fun monthWeekPreviousNextAndToday() {
        val today = LocalDate.now(ZoneId.of("America/Los_Angeles"))
        // The app opens in week view, so the first header to appear is the Monday on or before
        // today in the Los Angeles zone.
        rule.waitUntilAtLeastOneExists(hasText(formatDayHeader(today.with(previousOrSame(MONDAY)))), 30_000)

        rule.onNodeWithText("Month").performClick()
        show(today.withDayOfMonth(1))
        // Highs and lows only in the month view.
        rule.onAllNodesWithText("Half", substring = true).assertCountEquals(0)
        show(today.with(lastDayOfMonth()))

        rule.onNodeWithContentDescription("Next").performClick()
        show(today.plusMonths(1).withDayOfMonth(1))
        rule.onNodeWithContentDescription("Previous").performClick()
        rule.onNodeWithContentDescription("Previous").performClick()
        // Two steps back from the next month land on the previous month, whose list ends with its
        // last day.
        show(today.minusMonths(1).with(lastDayOfMonth()))
        rule.onNodeWithText("★Today").performClick()
        show(today, "  · Today")

        rule.onNodeWithText("Week").performClick()
        show(today.with(previousOrSame(MONDAY)))
        show(today.with(previousOrSame(MONDAY)).plusDays(6))
        // At least one half-tide row appears in week view, unlike the zero count required in month
        // view.
        rule.onAllNodesWithText("Half ↑")[0].assertExists()
        rule.onNodeWithContentDescription("Next").performClick()
        show(today.with(previousOrSame(MONDAY)).plusDays(7))

        // Month and Week switched quickly: a slower month run must not finish last and replace the week.
        val vm = ViewModelProvider(rule.activity)[TideViewModel::class.java]
        // Ends on WEEK after three MONTH/WEEK pairs, so the final state must be a seven-day week
        // still on the week that Next moved to.
        rule.runOnUiThread { repeat(3) { vm.setView(CalendarView.MONTH); vm.setView(CalendarView.WEEK) } }
        // waitForIdle lets pending UI work run before each check that no child job of
        // viewModelScope is still active.
        rule.waitUntil(30_000) { rule.waitForIdle(); vm.viewModelScope.coroutineContext.job.children.none { it.isActive } }
        assertEquals(7, vm.state.value.days.size)
        show(today.with(previousOrSame(MONDAY)).plusDays(7))
    }
}
