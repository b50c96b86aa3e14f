/*
 * Re-arms saved alarms after a normal or locked boot broadcast by running AlarmScheduler.resync on
 * a worker thread, keeping database and tide work off the main thread.
 */
package com.dormeno.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread

/** Re-arm every alarm after boot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        val pending = goAsync()
        val app = context.applicationContext
        thread {
            try {
                AlarmScheduler(app).resync()
            } finally {
                // Runs even if resync throws, ending the broadcast that goAsync kept open.
                pending.finish()
            }
        }
    }
}
