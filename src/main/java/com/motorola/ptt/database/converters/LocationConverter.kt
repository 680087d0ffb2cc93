/*
 * Lets Room store a Location as JSON text via Gson; a null column reads back as null, while
 * writing hands a null Location straight to Gson.
 */
package com.motorola.ptt.database.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.motorola.ptt.schedule.workday.model.Location

object LocationConverter {

    @TypeConverter
    @JvmStatic
    fun toLocation(value: String?): Location? {
        return value?.let { Gson().fromJson(value, Location::class.java) }
    }

    @TypeConverter
    @JvmStatic
    fun toString(value: Location?): String? {
        return Gson().toJson(value)
    }

}
