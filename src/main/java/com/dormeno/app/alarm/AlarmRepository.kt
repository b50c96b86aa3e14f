package com.dormeno.app.alarm

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Access to alarms plus the re-scheduling side effect: every mutation calls
 * [AlarmScheduler.resync] after changing the DB.
 * Mutations run on [Dispatchers.Default]; callers can be on any dispatcher.
 */
class AlarmRepository(context: Context) {
    private val appContext = context.applicationContext
    private val dao = AlarmDb.get(appContext).dao()
    private val scheduler = AlarmScheduler(appContext)

    val alarms: Flow<List<DormeNo>> = dao.observeAll()

    suspend fun byId(id: Long): DormeNo? = dao.byId(id)

    suspend fun save(alarm: DormeNo): Long = withContext(Dispatchers.Default) {
        // An id of 0 means not yet stored, so it is inserted; any other id updates the existing
        // row.
        val id = if (alarm.id == 0L) dao.insert(alarm) else { dao.update(alarm); alarm.id }
        // Resync runs after the write so scheduling sees the new state.
        scheduler.resync()
        id
    }

    suspend fun setEnabled(id: Long, enabled: Boolean) = withContext(Dispatchers.Default) {
        dao.setEnabled(id, enabled)
        scheduler.resync()
    }

    suspend fun delete(alarm: DormeNo) = withContext(Dispatchers.Default) {
        // Cancels while the id is still known, before the row is deleted, then resyncs the
        // remaining alarms.
        scheduler.cancel(alarm.id)
        dao.delete(alarm)
        scheduler.resync()
    }
}
