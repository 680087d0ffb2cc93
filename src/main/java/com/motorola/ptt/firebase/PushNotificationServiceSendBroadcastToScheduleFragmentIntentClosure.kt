/*
 * Adds a task's remote id and updated flag under two fixed string keys and returns the Intent.
 * Receivers must read back exactly those key strings.
 */
package com.motorola.ptt.firebase

import android.content.Intent

/**
 * Fills the captured intent in place, so every call overwrites the same two extras on one shared
 * instance.
 */
internal class PushNotificationServiceSendBroadcastToScheduleFragmentIntentClosure(
    private val intent: Intent
) : (Boolean, Long) -> Intent? {
    override fun invoke(isTaskUpdated: Boolean, taskRemoteId: Long): Intent? {
        intent.putExtra(
            "extra_task_remote_id",
            taskRemoteId
        )
        // Returns the same intent that putExtra was called on, after both extras are set.
        return intent.putExtra(
            "extra_is_task_updated",
            isTaskUpdated
        )
    }
}
