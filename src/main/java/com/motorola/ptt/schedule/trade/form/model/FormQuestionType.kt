/*
 * Lists question kinds and maps names or ordinals back to them, falling back to UNDEFINED for null
 * or unknown input; Converter exposes the name mapping as static conversions.
 */
package com.motorola.ptt.schedule.trade.form.model

import kotlin.jvm.JvmStatic

enum class FormQuestionType {

    INTEGER,
    DECIMAL,
    ALPHANUMERIC,
    MULTIPLE_CHOICE,
    CHECKBOX,
    DROPDOWN,
    IMAGE,
    PHOTO,
    DATE,
    TIME,
    VALUE,
    BARCODE,
    IMEI,
    HEADER,
    FOOTER,
    UNDEFINED;

    companion object {
        /**
         * Lookup by exact name is case-sensitive, so "DATE" gives DATE, while "date" or null gives
         * UNDEFINED.
         */
        operator fun invoke(name: String?) = name?.let { fromName[it] } ?: UNDEFINED
        operator fun invoke(ordinal: Int?) = ordinal?.let { fromOrdinal[it] } ?: UNDEFINED
        private val fromName = FormQuestionType.values().map { it.name to it }.toMap()
        private val fromOrdinal = FormQuestionType.values().map { it.ordinal to it }.toMap()
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(name: String?): FormQuestionType {
            return FormQuestionType(name)
        }

        @JvmStatic
        fun toString(formQuestionType: FormQuestionType?): String {
            return formQuestionType?.name ?: UNDEFINED.name
        }
    }
}
