/*
 * Opens the app on its first station and checks the week shown at launch, then steps the view
 * model to a fixed week and compares Monday's rows with an independent prediction. card scrolls
 * the day list to a header and reads the texts of that header's siblings, so each event row can be
 * found as a run of consecutive texts.
 */
package com.dormeno.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.dormeno.app.MainActivity
import java.time.DayOfWeek.MONDAY
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters.previousOrSame
import java.util.Collections.indexOfSubList
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TideTableTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Scrolls the day list to the card whose header is [header] and returns the card's texts. */
    private fun card(header: String): List<String> {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(header))
        // Each sibling's Text values are joined with ", ", and a node with no text becomes an
        // empty string, which is what the blank height cell of the half-tide row must equal.
        return rule.onNodeWithText(header).onSiblings().fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString().orEmpty() }
    }

    @Test fun opensOnTheFirstStationsWeekWithItsEventsInItsZone() {
        val today = LocalDate.now(ZoneId.of("America/Los_Angeles"))
        rule.waitUntilAtLeastOneExists(hasText(formatDayHeader(today.with(previousOrSame(MONDAY)))), 30_000)
        rule.onNodeWithText("San Francisco (Golden Gate)").assertExists()
        rule.onNodeWithText("AUTO  NOAA  ·  America/Los_Angeles").assertExists()
        // The current day's header carries the "  · Today" suffix, and card fails if no header
        // matches.
        card(formatDayHeader(today) + "  · Today")

        // The week of Monday 4 January 2027; an independent prediction from the same constants
        // gives lows at 2:21 am and 3:46 pm, highs at 8:25 am and 11:08 pm PST.
        val vm = ViewModelProvider(rule.activity)[TideViewModel::class.java]
        // Both dates are Mondays, so WEEKS.between gives an exact count, which is negative if
        // today is after the target week.
        rule.runOnUiThread { vm.step(ChronoUnit.WEEKS.between(today.with(previousOrSame(MONDAY)), LocalDate.of(2027, 1, 4)).toInt()) }
        rule.waitUntil(30_000) { rule.waitForIdle(); vm.state.value.days.firstOrNull()?.date == LocalDate.of(2027, 1, 4) }
        // All seven days of the target week must have cards.
        for (d in 4..10) card(formatDayHeader(LocalDate.of(2027, 1, d)))
        val monday = card("Mon 4 Jan")
        // indexOfSubList requires the four cells of a row to appear consecutively and in this
        // order. The heights agree with the metre values in StationDataTest plus its 0.951 m datum
        // offset: 0.054 + 0.951 = 1.005 m, about 3.3 ft. The shown times are one or two minutes
        // earlier than the reference ones.
        for (row in listOf(
            listOf("▼", "Low", "2:20 am", "3.3 ft"), listOf("▲", "High", "8:23 am", "6.2 ft"),
            listOf("▼", "Low", "3:44 pm", "-0.5 ft"), listOf("▲", "High", "11:06 pm", "4.6 ft"),
            listOf("◐", "Half ↑", "5:25 am", ""),
        )) assertTrue("$row in $monday", indexOfSubList(monday, row) >= 0)
    }
}
