/*
 * Which report axis is selected, main or cross, with UNDEFINED for neither.
 */
package com.motorola.ptt.report.model

enum class ReportAxisSelected {
    UNDEFINED,
    MAIN,
    CROSS,
}
