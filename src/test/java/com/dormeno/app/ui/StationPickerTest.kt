/*
 * Walks through the station picker: tapping the current station's name opens the Stations list,
 * typed text filters it, and picking a result replaces the station on the main screen. The test
 * then closes the activity and launches a new one to check that the picked station, not the one
 * shown at launch, is still displayed after a restart.
 */
package com.dormeno.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dormeno.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StationPickerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun searchAndPickAStationThatStaysChosen() {
        rule.waitUntilAtLeastOneExists(hasText("San Francisco (Golden Gate)"), 30_000)
        rule.onNodeWithText("San Francisco (Golden Gate)").performClick()
        rule.onNodeWithText("Stations").assertExists()
        rule.onNodeWithText("New York (The Battery)").assertExists()

        // "zzz" matches no station, so the list shows only its empty message.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.onNodeWithText("No station matches.").assertExists()
        // Replacement rather than input, so the query becomes "bos" instead of "zzzbos".
        rule.onNode(hasSetTextAction()).performTextReplacement("bos")
        rule.onNodeWithText("New York (The Battery)").assertDoesNotExist()
        // The Boston row's source and time-zone line is visible while the list is filtered.
        rule.onNodeWithText("NOAA  ·  America/New_York").assertExists()
        rule.onNodeWithText("Boston").performClick()

        // Waits for the main screen to show the new station's zone line before checking its name
        // and events.
        rule.waitUntilAtLeastOneExists(hasText("NOAA  ·  America/New_York"), 30_000)
        rule.onNodeWithText("Boston").assertExists()
        rule.onAllNodesWithText("High")[0].assertExists()

        // A new start reads the choice back from Prefs.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntilAtLeastOneExists(hasText("High"), 30_000)
            rule.onNodeWithText("Boston").assertExists()
            rule.onNodeWithText("NOAA  ·  America/New_York").assertExists()
            // Substring matching catches any leftover text that names the first station.
            rule.onAllNodesWithText("San Francisco", substring = true).assertCountEquals(0)
        }
    }
}
