/*
 * Supplies the finish-timestamp key used when a task activity's stored events are merged with
 * newly sent ones.
 */
package com.motorola.ptt.schedule.task.repository

import com.motorola.ptt.schedule.task.model.TaskActivityEvent

/**
 * Selects the event's finish timestamp, which may be null.
 */
internal object TaskActivityRepositorySendTaskActivityFinishTimestampClosure : (TaskActivityEvent) -> Long? {
    override fun invoke(event: TaskActivityEvent) = event.finishTimestamp
}
