package com.dormeno.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dormeno.app.MainActivity
import com.dormeno.app.data.AndroidStationRepository
import com.dormeno.engine.StationRepository
import com.dormeno.engine.TideCalculator
import java.time.Duration
import java.time.Instant

/**
 * Owns the mapping "this alarm" ↔ "the next real tide event". Settings store the
 * offset, never a clock time, so every recompute goes through TideCalculator.
 *
 * Each alarm id gets its own PendingIntent.
 */
class AlarmScheduler(private val context: Context) {

    private val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Next *future* fire for [alarm], given [calc] already anchored for its station.
     * Scans a padded ±window so an event whose +offset lands ahead of "now" still
     * shows even though the raw event happened an hour ago.
     */
    fun nextFire(alarm: DormeNo, calc: TideCalculator, now: Instant = Instant.now()): NextFire? {
        val offset = Duration.ofMinutes(alarm.offsetMinutes.toLong())
        // Event time = now - offset, so a fire at now+offset corresponds to an
        // event at now. Catch events up to ~7h behind now to cover +offset, and
        // about two days ahead.
        val from = now.minus(Duration.ofHours(7))
        // Looking 49 hours ahead means at least one matching event is found even when a negative
        // offset pulls its ring time earlier than now.
        val to = now.plus(Duration.ofHours(49))
        // Several events can qualify; the earliest ring time after now wins. Returns null when
        // none lands after now.
        return calc.events(alarm.stationId, from, to)
            .asSequence()
            .filter { it.type == alarm.eventType }
            .map { NextFire(it.time.plus(offset), it) }
            .filter { it.triggerAt.isAfter(now) }
            .minByOrNull { it.triggerAt }
    }

    private fun firePendingIntent(alarmId: Long, snooze: Boolean = false): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            .setData(Uri.parse("dormeno://alarm/$alarmId${if (snooze) "/snooze" else ""}"))
            .putExtra(EXTRA_ALARM_ID, alarmId)
        // Request code plus data URI keep each id distinct; the snooze base keeps a snooze from
        // replacing or cancelling the regular fire for the same id.
        val code = alarmId.toInt() + if (snooze) SNOOZE_CODE_BASE else 0
        return PendingIntent.getBroadcast(
            context, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * One shared request code for every alarm; this intent only opens the app when the alarm-clock
     * info is tapped.
     */
    private fun showPendingIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** (Re)schedule the next fire for [alarm]. No-op if no future occurrence. */
    fun schedule(alarm: DormeNo, calc: TideCalculator) {
        val next = nextFire(alarm, calc) ?: return
        @Suppress("MissingPermission")
        am.setAlarmClock(
            AlarmManager.AlarmClockInfo(next.triggerAt.toEpochMilli(), showPendingIntent()),
            firePendingIntent(alarm.id)
        )
    }

    fun cancel(alarmId: Long) {
        // Rebuilds the same regular intent so the system matches and drops it; a pending snooze is
        // left armed.
        am.cancel(firePendingIntent(alarmId))
    }

    /** Fire once again, [minutes] from now (the Snooze button's re-arm). */
    fun snooze(alarmId: Long, minutes: Long = 10) {
        // Counts from the press, not from the original ring time.
        val at = Instant.now().plus(Duration.ofMinutes(minutes))
        @Suppress("MissingPermission")
        am.setAlarmClock(
            AlarmManager.AlarmClockInfo(at.toEpochMilli(), showPendingIntent()),
            firePendingIntent(alarmId, snooze = true)
        )
    }

    /** Re-arm every enabled alarm from current data. */
    fun resync() {
        val db = AlarmDb.get(context)
        val alarms = db.dao().allSync()
        // Returns before opening the station repository when there is nothing to arm.
        if (alarms.isEmpty()) return
        val repo: StationRepository = AndroidStationRepository.open(context)
        val calc = TideCalculator(repo)
        for (a in alarms) {
            // Cancelled first so a disabled alarm, or one with no future event, keeps no stale
            // fire.
            cancel(a.id)
            if (a.enabled) schedule(a, calc)
        }
    }

    companion object {
        const val ACTION_FIRE = "com.dormeno.app.action.FIRE"
        const val EXTRA_ALARM_ID = "alarm_id"
        // Keeps a snooze intent from colliding with the regular intent for the same id.
        private const val SNOOZE_CODE_BASE = 1_000_000
    }
}
