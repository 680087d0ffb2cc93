/*
 * Holds a region's optional id and name read from a remote response.
 */
package com.motorola.ptt.schedule.task.management.remote

data class RegionResponse(
    var id: Long? = null,
    var name: String? = null
)
