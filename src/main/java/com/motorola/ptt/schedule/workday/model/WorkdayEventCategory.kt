/*
 * Only ordinals are stored in WorkdayEvent.category, so constant order matters.
 */
package com.motorola.ptt.schedule.workday.model

enum class WorkdayEventCategory {
    Start,
    DelayedStart,
    End,
    EarlyEnd,
    Skip,
    StartOutOfTolerance,
    EndOutOfTolerance,
    StartInterval,
    EndInterval
}
