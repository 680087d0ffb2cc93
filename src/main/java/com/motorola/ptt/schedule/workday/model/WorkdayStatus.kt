/*
 * Enumerates workday states, including not started, skipped, delayed and break phases.
 */
package com.motorola.ptt.schedule.workday.model

public enum class WorkdayStatus {
    Empty,
    ImpossibleToStart,
    NotStarted,
    Started,
    Ended,
    Skipped,
    Delayed,
    BeforeBreak,
    InBreak,
    AfterBreak
}
