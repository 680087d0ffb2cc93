/*
 * Captures, at construction, whether this device can record calls and the target event id;
 * isRecording holds if either side records.
 */
package com.motorola.ptt.recorder

import android.content.Context

class RecordingInfo(context: Context, val others: Boolean = false) {
    val me = CallRecorderManager.canRecordCalls(context)
    val eventId = CallRecorderManager.getInstance().targetConversationEventId

    val isRecording: Boolean
        get() = me || others
}
