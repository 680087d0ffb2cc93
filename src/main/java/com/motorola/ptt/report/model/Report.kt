/*
 * Report result holding an answer count, a value matrix and the template it was built from.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.custom.DoubleMatrix

data class Report(
    var id: Long? = null,
    var numberOfAnswers: Long? = null,
    var values: DoubleMatrix? = null,
    var template: ReportTemplate? = null,
) {
    /**
     * Any null part fails the check, and a null numberOfAnswers counts as zero, so at least one
     * answer is required.
     */
    fun isOk(): Boolean {
        if (template?.isComplete() == true) {
            if (values?.isOk() == true) {
                if ((numberOfAnswers ?: 0) > 0) {
                    return true
                }
            }
        }
        return false
    }
}
