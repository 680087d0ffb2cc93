/*
 * Report display modes, table or graph, each tied to a label string and a radio button id.
 */
package com.motorola.ptt.report.model

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.motorola.ptt.R

enum class ReportExhibition(@StringRes val stringResource: Int, @IdRes val layoutId: Int) {
    TABLE(R.string.table_label, R.id.radio_button_exhibition_table),
    GRAPH(R.string.graph_label, R.id.radio_button_exhibition_plot);

    companion object {
        /**
         * Maps a checked radio button id to its mode; any unknown id falls back to TABLE.
         */
        private val fromLayoutId = ReportExhibition.values().associateBy(ReportExhibition::layoutId)
        fun Int.toReportExhibition() = fromLayoutId[this] ?: TABLE
    }
}
