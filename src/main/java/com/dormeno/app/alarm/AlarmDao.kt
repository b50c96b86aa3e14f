/*
 * Declares the Room queries over the alarms table of DormeNo rows; Room generates the
 * implementation, reached through AlarmDb.dao(), with suspend calls for coroutines and Sync twins
 * that block the caller.
 */
package com.dormeno.app.alarm

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
internal interface AlarmDao {
    /**
     * Ordered by offsetMinutes so the observed list emits alarms in offset order; re-emits whenever
     * the alarms table changes.
     */
    @Query("SELECT * FROM alarms ORDER BY offsetMinutes") fun observeAll(): Flow<List<DormeNo>>
    @Query("SELECT * FROM alarms")                      suspend fun all(): List<DormeNo>
    /**
     * Room stores Boolean as 0 or 1, so enabled = 1 selects only enabled rows.
     */
    @Query("SELECT * FROM alarms WHERE enabled = 1")    suspend fun enabled(): List<DormeNo>
    @Query("SELECT * FROM alarms WHERE id = :id")       suspend fun byId(id: Long): DormeNo?
    @Query("SELECT * FROM alarms")                      fun allSync(): List<DormeNo>
    @Query("UPDATE alarms SET enabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: Long, enabled: Boolean)

    @Query("UPDATE alarms SET enabled = :enabled WHERE id = :id")
    fun setEnabledSync(id: Long, enabled: Boolean)

    @Insert suspend fun insert(alarm: DormeNo): Long
    @Update suspend fun update(alarm: DormeNo)
    @Delete suspend fun delete(alarm: DormeNo)
}
