/*
 * Holds a task's name and raw status text, which toTaskEmployee maps to a TaskStatus.
 */
package com.motorola.ptt.monitoring.remote

data class TaskMonitoringResponse (
    var status : String? = null,
    var name : String? = null
)
