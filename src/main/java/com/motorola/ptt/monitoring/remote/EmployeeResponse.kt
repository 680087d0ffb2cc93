/*
 * Carries the employee part of a task-status entry; any field may be null.
 */
package com.motorola.ptt.monitoring.remote

data class EmployeeResponse (
    var name: String? = null,
    var ufmi: String? = null,
    var photoUrl: String? = null
)
