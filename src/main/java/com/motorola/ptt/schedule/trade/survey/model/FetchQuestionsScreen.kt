/*
 * Maps a numeric screen type to a constant, with UNDEFINED for null or unknown values.
 */
package com.motorola.ptt.schedule.trade.survey.model

enum class FetchQuestionsScreen(val type: Long?) {
    SURVEY_SCREEN(0),
    FORM_SCREEN(1),
    UNDEFINED(null);

    companion object {

        /**
         * A null type matches UNDEFINED's key. Any other unknown value, such as 5, misses the map
         * and falls back to UNDEFINED.
         */
        private val fromType = values().associateBy { it.type }

        // Unknown types fall back to UNDEFINED
        operator fun invoke(type: Long?) = fromType[type] ?: UNDEFINED
    }
}
