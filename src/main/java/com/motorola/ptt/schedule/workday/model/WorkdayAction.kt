/*
 * Lists the action kinds a workday can offer.
 */
package com.motorola.ptt.schedule.workday.model

enum class WorkdayAction {
    StartEndWorkday,
    StartEndBreak,
    Report
}
