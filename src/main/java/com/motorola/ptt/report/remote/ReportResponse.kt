/*
 * Carries an answer count, two axis header lists and rows of values, which toReport turns into a
 * Report.
 */
package com.motorola.ptt.report.remote

import com.motorola.ptt.custom.DoubleMatrix
import com.motorola.ptt.report.model.Report

data class ReportResponse(
    var numberOfAnswers: Long? = null,
    var mainAxis: List<String>? = null,
    var crossAxis: List<String>? = null,
    var values: List<List<Double>>? = null
) {
    /**
     * Passes mainAxis and crossAxis as the DoubleMatrix headers, with each field given as is,
     * nulls included.
     */
    fun toReport(): Report = Report(
        numberOfAnswers = numberOfAnswers,
        values = DoubleMatrix(
            mainAxisHeader = mainAxis,
            crossAxisHeader = crossAxis,
            values = values
        )
    )
}
