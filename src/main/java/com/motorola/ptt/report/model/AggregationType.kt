/*
 * Report aggregation kinds, each with a display string, converted to and from ordinals through
 * static Converter methods.
 */
package com.motorola.ptt.report.model

import androidx.annotation.StringRes
import com.motorola.ptt.R
import kotlin.jvm.JvmStatic

enum class AggregationType(@StringRes val stringResource: Int) {
    UNDEFINED(R.string.error_label),
    SUM(R.string.report_aggregation_sum),
    LAST(R.string.report_aggregation_last);

    companion object {
        /**
         * Ordinal 2 gives LAST and any unknown value, such as 7 or -1, gives UNDEFINED; reordering
         * the constants changes what stored ordinals mean.
         */
        private val fromOrdinal = AggregationType.values().associateBy(AggregationType::ordinal)
        fun Int.toAggregationType() = fromOrdinal[this] ?: UNDEFINED
    }

    object Converter {
        @JvmStatic
        fun ordinalToAggregationType(ordinal: Int) = ordinal.toAggregationType()
        @JvmStatic
        fun aggregationTypeToOrdinal(aggregationType: AggregationType) = aggregationType.ordinal
    }
}
