/*
 * Checks that the height unit chosen in settings reformats the heights in the tide table and
 * survives the activity being closed and started again. height matches a node whose text is a
 * signed decimal followed by the unit, and choose opens settings, taps the unit and goes back.
 * After each switch the test waits for the new unit and asserts that no height in the old one
 * remains.
 */
package com.dormeno.app.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dormeno.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Regex.matches needs the whole text to match, so "-0.5 ft" counts as a height in ft but a
     * bare "ft" label does not.
     */
    private fun height(unit: String) = SemanticsMatcher("a height in $unit") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("-?\\d+\\.\\d+ $unit").matches(it.text) } == true
    }

    private fun choose(unit: String) {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText(unit).performClick()
        rule.onNodeWithContentDescription("Back").performClick()
    }

    @Test fun unitsApplyToTheTableAndStayChosen() {
        rule.waitUntilAtLeastOneExists(height("ft"), 30_000)
        rule.onNodeWithContentDescription("Settings").performClick()
        // The settings page also lists the build date, the last prediction year and a station
        // count of 9.
        rule.onNodeWithText("Built: 2026-12-12").assertExists()
        rule.onNodeWithText("Predictions through: 2045").assertExists()
        rule.onNodeWithText("Stations: 9").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()

        choose("m")
        rule.waitUntilAtLeastOneExists(height("m"), 30_000)
        rule.onAllNodes(height("ft")).assertCountEquals(0)

        // Closing the scenario and launching a fresh one means the second activity has to restore
        // the chosen unit without the first activity's ViewModel.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntilAtLeastOneExists(height("m"), 30_000)
            rule.onAllNodes(height("ft")).assertCountEquals(0)
            choose("ft")
            rule.waitUntilAtLeastOneExists(height("ft"), 30_000)
            rule.onAllNodes(height("m")).assertCountEquals(0)
        }
    }
}
