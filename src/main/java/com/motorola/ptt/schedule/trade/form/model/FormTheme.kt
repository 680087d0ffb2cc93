/*
 * Converts between theme name strings and FormTheme values, with UNDEFINED standing in for null or
 * unknown names.
 */
package com.motorola.ptt.schedule.trade.form.model

enum class FormTheme {
    UNDEFINED,
    BRAND,
    PRODUCT,
    OTHER;

    object Converter {
        @JvmStatic
        fun toFormTheme(name: String?) = FormTheme(name)

        @JvmStatic
        fun toString(formTheme: FormTheme?) = (formTheme ?: UNDEFINED).name
    }

    companion object {
        private val fromName: Map<String, FormTheme> = values().associateBy { it.name }

        /**
         * Lookup matches the exact constant name, so "brand" gives UNDEFINED rather than BRAND.
         */
        operator fun invoke(name: String?) =
            fromName[name] ?: UNDEFINED
    }
}
