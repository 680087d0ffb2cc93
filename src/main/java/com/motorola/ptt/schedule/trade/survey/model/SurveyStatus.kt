/*
 * Maps a survey status to and from its name or its numeric index, and falls back to UNDEFINED on
 * null or unknown input; the Converter lets Room store each status as its name.
 */
package com.motorola.ptt.schedule.trade.survey.model

import androidx.room.TypeConverter

enum class SurveyStatus constructor(val index: Int?){
    DRAFT(0),
    SENT(1),
    PENDING(2),
    NEW(3),
    UNDEFINED(null);

    companion object {
        operator fun invoke(name: String?) = name?.let { fromName[it] } ?: UNDEFINED

        /**
         * Looks up by index, so 2 gives PENDING, while 7 or null gives UNDEFINED.
         */
        operator fun invoke(order: Int?)  = order?.let { fromOrder[it] } ?: UNDEFINED

        private val fromName = values().map { it.name to it }.toMap()

        private val fromOrder = values().map { it.index to it }.toMap()
    }

    object Converter {
        @JvmStatic @TypeConverter
        fun fromString(name: String?): SurveyStatus = SurveyStatus(name)

        // A missing status is stored as UNDEFINED
        @JvmStatic @TypeConverter
        fun toString(formStatus: SurveyStatus?): String = when (formStatus) {
            null, UNDEFINED -> UNDEFINED.name
            else -> formStatus.name
        }
    }
}
