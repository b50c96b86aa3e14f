package com.dormeno.app.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.engine.TideCalculator
import com.dormeno.engine.TideEventType
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmRingTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val calc = TideCalculator(AndroidStationRepository.open(app))

    private fun nextRing(type: TideEventType, offsetMinutes: Long): Long {
        val now = Instant.now()
        return calc.events("9414290", now.minus(Duration.ofHours(7)), now.plus(Duration.ofHours(49)))
            .filter { it.type == type }.map { it.time.plus(Duration.ofMinutes(offsetMinutes)) }
            .first { it.isAfter(now) }.toEpochMilli()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("waiting for $what", System.currentTimeMillis() < until)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun armedNear(at: Long) = alarms.scheduledAlarms.any { Math.abs(it.triggerAtMs - at) < 1000 }

    @Test fun firedAlarmRingsWithItsTextSnoozesAndIsReArmed() {
        // A ring for an alarm that no longer exists just stops.
        val gone = Robolectric.buildService(AlarmRingService::class.java,
            Intent(AlarmRingService.ACTION_RING).putExtra("alarm_id", 999L)).create().startCommand(0, 1).get()
        waitFor("the service to stop") { shadowOf(gone).isStoppedBySelf }

        val repo = AlarmRepository(app)
        val once = runBlocking { repo.save(DormeNo(stationId = "9414290", eventType = TideEventType.HIGH, offsetMinutes = -30, repeating = false, label = "Surf")) }
        val repeating = runBlocking { repo.save(DormeNo(stationId = "9414290", eventType = TideEventType.LOW, offsetMinutes = 20)) }
        val onceAt = nextRing(TideEventType.HIGH, -30)
        assertTrue(armedNear(onceAt))

        // AlarmManager fires the one-shot: AlarmReceiver starts the ring service with its id.
        alarms.scheduledAlarms.first { Math.abs(it.triggerAtMs - onceAt) < 1000 }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val ring = shadowOf(app).nextStartedService
        assertEquals(AlarmRingService::class.java.name, ring.component!!.className)
        assertEquals(AlarmRingService.ACTION_RING, ring.action)
        assertEquals(once, ring.getLongExtra("alarm_id", -1))

        val service = Robolectric.buildService(AlarmRingService::class.java, ring).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        waitFor("the alarm's notification") { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Surf" } }
        val shown = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Surf" }
        assertEquals("San Francisco (Golden Gate)  ·  30 min before High", shown.extras.getString(Notification.EXTRA_TEXT))
        val feetNow = (calc.heightMetersAt("9414290", Instant.now()) + 0.951) * 3.28084
        val shownFeet = Regex("Now (-?[0-9.]+) ft").matchEntire(shown.extras.getString(Notification.EXTRA_SUB_TEXT)!!)!!.groupValues[1].toDouble()
        assertEquals(feetNow, shownFeet, 0.1)

        // Once rung, the one-shot is off and the repeating alarm stays armed for its next event.
        waitFor("the one-shot to be switched off") { runBlocking { AlarmDb.get(app).dao().byId(once) }!!.enabled.not() }
        waitFor("the re-arm") { !armedNear(onceAt) }
        assertTrue(runBlocking { AlarmDb.get(app).dao().byId(repeating) }!!.enabled)
        assertTrue(armedNear(nextRing(TideEventType.LOW, 20)))

        // Dismiss and Snooze, from the notification's actions: both stop the ringing; Snooze rings
        // again 10 minutes on.
        fun press(action: String) {
            shown.actions.single { it.title == action }.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).isForegroundStopped)
        }
        press("Dismiss")
        assertEquals(1, alarms.scheduledAlarms.size)
        press("Snooze")
        val snoozeAt = Instant.now().plus(Duration.ofMinutes(10)).toEpochMilli()
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(alarms.scheduledAlarms.any { Math.abs(it.triggerAtMs - snoozeAt) < 5000 })
        assertFalse(armedNear(onceAt))
    }
}
