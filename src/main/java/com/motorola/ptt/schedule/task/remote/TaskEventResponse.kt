/*
 * Task event response whose fields all default to null; times are strings, and only
 * evidenceTimestamp and selfieTimestamp are mutable.
 */
package com.motorola.ptt.schedule.task.remote

data class TaskEventResponse(
    val id: Long? = null,
    val startTime: String? = null,
    val finishTime: String? = null,
    var evidenceTimestamp: String? = null,
    val status: String? = null,
    val observation: String? = null,
    val textEvidence: String? = null,
    val photoEvidence: String? = null,
    val selfieEvidence: String? = null,
    val taskId: Long? = null,
    var selfieTimestamp: String? = null
)
