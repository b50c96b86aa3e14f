package com.dormeno.app.alarm

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dormeno.app.MainActivity
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.engine.TideCalculator
import com.dormeno.engine.TideEventType
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun awaitArmed() {
        val until = System.currentTimeMillis() + 20_000
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun enabledAlarmsAreReArmedAfterBootAndOnAppStart() {
        val dao = AlarmDb.get(app).dao()
        runBlocking {
            dao.insert(DormeNo(stationId = "8443970", eventType = TideEventType.HALF_RISING, offsetMinutes = 45))
            dao.insert(DormeNo(stationId = "8443970", eventType = TideEventType.HIGH, offsetMinutes = 0, enabled = false))
        }
        val now = Instant.now()
        val expected = TideCalculator(AndroidStationRepository.open(app))
            .events("8443970", now.minus(Duration.ofHours(7)), now.plus(Duration.ofHours(49)))
            .filter { it.type == TideEventType.HALF_RISING }.map { it.time.plus(Duration.ofMinutes(45)) }
            .first { it.isAfter(now) }.toEpochMilli()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        awaitArmed()
        assertEquals(expected.toDouble(), alarms.scheduledAlarms.single().triggerAtMs.toDouble(), 1000.0)

        ShadowAlarmManager.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitArmed()
        assertEquals(expected.toDouble(), alarms.scheduledAlarms.single().triggerAtMs.toDouble(), 1000.0)
    }
}
