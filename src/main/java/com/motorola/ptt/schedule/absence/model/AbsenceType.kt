/*
 * Enumerates absence kinds and converts them to and from their names for Room, mapping any null or
 * unknown name to OTHER so reads never fail on unexpected text.
 */
package com.motorola.ptt.schedule.absence.model

import androidx.room.TypeConverter
import androidx.room.TypeConverters

@TypeConverters(AbsenceType.Converter::class)
enum class AbsenceType {
    VACATION,
    PTO,
    OTHER;

    companion object {
        /**
         * Built once from values(), so a newly added constant becomes resolvable by name with no
         * other change.
         */
        private val fromName = values().map { it.name to it }
            .toMap()

        operator fun invoke(name: String?): AbsenceType =
            name?.let { fromName[it] } ?: OTHER
    }

    object Converter {
        @JvmStatic
        @TypeConverter
        fun toAbsenceType(name: String?): AbsenceType =
            invoke(name)

        @JvmStatic
        @TypeConverter
        fun toString(type: AbsenceType?): String =
            type?.name ?: OTHER.name
    }
}
