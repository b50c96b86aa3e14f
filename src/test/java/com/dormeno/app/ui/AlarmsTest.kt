package com.dormeno.app.ui

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dormeno.app.MainActivity
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.engine.TideCalculator
import com.dormeno.engine.TideEventType
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val alarms get() = shadowOf(rule.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test fun addEditSwitchOffAndDeleteAnAlarm() {
        rule.waitUntilAtLeastOneExists(hasText("San Francisco (Golden Gate)"), 30_000)
        rule.onNodeWithContentDescription("Alarms").performClick()
        rule.waitUntilAtLeastOneExists(hasText("No alarms yet."), 30_000)
        rule.onNodeWithText("Add for San Francisco (Golden Gate)").performClick()
        rule.onNodeWithText("Low").performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("-30")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Dog walk")
        rule.onNodeWithText("Save").performClick()

        // Armed 30 minutes before the next low water at the station.
        val now = Instant.now()
        val low = TideCalculator(AndroidStationRepository.open(rule.activity))
            .events("9414290", now, now.plus(Duration.ofHours(49)))
            .first { it.type == TideEventType.LOW && it.time.minus(Duration.ofMinutes(30)).isAfter(now) }
        val ring = low.time.minus(Duration.ofMinutes(30))
        rule.waitUntil(30_000) { rule.waitForIdle(); alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(ring.toEpochMilli().toDouble(), alarms.scheduledAlarms.single().triggerAtMs.toDouble(), 1000.0)
        val next = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US).format(ring.atZone(ZoneId.of("America/Los_Angeles")))
            .replace("AM", "am").replace("PM", "pm")
        rule.waitUntilAtLeastOneExists(hasText("San Francisco (Golden Gate)  ·  Next: $next"), 30_000)
        rule.onNodeWithText("Dog walk").assertExists()
        rule.onNodeWithText("30 min before Low").assertExists()

        // Editing stores the same alarm again.
        rule.onNodeWithText("Dog walk").performClick()
        rule.onNodeWithText("Edit alarm").assertExists()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("15")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntilAtLeastOneExists(hasText("15 min after Low"), 30_000)
        rule.onAllNodesWithText("Dog walk").assertCountEquals(1)

        rule.onNode(isToggleable()).performClick()
        rule.waitUntilAtLeastOneExists(hasText("San Francisco (Golden Gate)  ·  off"), 30_000)
        rule.waitUntil(30_000) { rule.waitForIdle(); alarms.scheduledAlarms.isEmpty() }

        rule.onNodeWithContentDescription("Delete").performClick()
        rule.waitUntilAtLeastOneExists(hasText("No alarms yet."), 30_000)
    }
}
