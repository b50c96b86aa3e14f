package com.dormeno.app.alarm

import androidx.room.TypeConverter

import com.dormeno.engine.TideEventType

/** Stores the enum by its name, so reordering the constants doesn't change stored values. */
internal class AlarmConverters {
    @TypeConverter fun typeToString(t: TideEventType): String = t.name
    /**
     * Throws IllegalArgumentException for a stored name that no longer matches any constant, such
     * as one renamed.
     */
    @TypeConverter fun stringToType(s: String): TideEventType = TideEventType.valueOf(s)
}
