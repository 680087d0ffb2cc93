/*
 * Operations applied to report values, sum, average or mode, each tied to a label string and the
 * radio button that selects it.
 */
package com.motorola.ptt.report.model

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.motorola.ptt.R

enum class ReportOperation(@StringRes val stringResource: Int, @IdRes val layoutId: Int) {
    SUM(R.string.sum_label, R.id.radio_button_operation_sum),
    AVERAGE(R.string.average_label, R.id.radio_button_operation_average),
    MODE(R.string.mode_label, R.id.radio_button_operation_mode);

    companion object {
        /**
         * Maps a checked radio button id back to its operation; any id not listed here falls back
         * to SUM.
         */
        private val fromLayoutId = ReportOperation.values().associateBy(ReportOperation::layoutId)
        fun Int.toReportOperation() = fromLayoutId[this] ?: SUM
    }
}
