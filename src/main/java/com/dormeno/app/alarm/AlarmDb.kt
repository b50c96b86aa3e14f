/*
 * Room database for the alarms table, shared as one lazily built instance per process.
 */
package com.dormeno.app.alarm

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [DormeNo::class], version = 2, exportSchema = false)
@TypeConverters(AlarmConverters::class)
internal abstract class AlarmDb : RoomDatabase() {
    abstract fun dao(): AlarmDao

    companion object {
        @Volatile private var instance: AlarmDb? = null
        /**
         * The volatile read skips the lock once the database is built; the re-check inside
         * synchronized stops two racing threads from building two databases.
         */
        fun get(context: Context): AlarmDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AlarmDb::class.java, "alarms.db")
                .build().also { instance = it }
        }
    }
}
