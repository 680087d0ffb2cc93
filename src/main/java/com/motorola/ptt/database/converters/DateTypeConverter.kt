/*
 * Lets Room store Date columns as epoch-millisecond Long values and read them back, passing nulls
 * through unchanged.
 */
package com.motorola.ptt.database.converters

import androidx.room.TypeConverter
import java.util.Date

object DateTypeConverter {
    @TypeConverter
    @JvmStatic
    fun toDate(value: Long?) = value?.let { Date(it) }

    @TypeConverter
    @JvmStatic
    fun toLong(value: Date?) = value?.time
}
