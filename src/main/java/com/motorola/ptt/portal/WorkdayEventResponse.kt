/*
 * Holds one workday event: its times, interval bounds and locations are kept as strings, alongside
 * its list of operations and an optional workday id.
 */
package com.motorola.ptt.portal

data class WorkdayEventResponse(
    var id: Long,
    var date: String,
    var startClientTime: String? = null,
    var stopClientTime: String? = null,
    var startServerTime: String? = null,
    var stopServerTime: String? = null,
    var intervalStartTime: String? = null,
    var intervalEndTime: String? = null,
    var startLocation: String? = null,
    var stopLocation: String? = null,
    var workdayEventOperations: List<WorkdayEventOperation>,
    var workdayId: Long? = null
)
