/*
 * Report axis kinds, each with a display label, stored as ordinals through static Converter
 * methods.
 */
package com.motorola.ptt.report.model

import androidx.annotation.StringRes
import com.motorola.ptt.R
import kotlin.jvm.JvmStatic

enum class AxisType(@StringRes val stringResource: Int) {
    UNDEFINED(R.string.error_label),
    REGION(R.string.region_label),
    EMPLOYEE(R.string.employee_label),
    MACRO_REGION(R.string.macro_region_label);

    companion object {
        /**
         * Ordinal 3 gives MACRO_REGION and anything outside 0..3 gives UNDEFINED, so constant
         * order fixes the meaning of stored values.
         */
        private val fromOrdinal = values().associateBy(AxisType::ordinal)
        fun Int.toAxisType() = fromOrdinal[this] ?: UNDEFINED
    }

    object Converter {
        @JvmStatic
        fun ordinalToAxisType(ordinal: Int) = ordinal.toAxisType()
        @JvmStatic
        fun axisTypeToOrdinal(axisType: AxisType) = axisType.ordinal
    }
}
