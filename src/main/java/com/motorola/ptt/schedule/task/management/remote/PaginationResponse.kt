/*
 * One page of remote values: a nullable total count and values defaulting to an empty list.
 */
package com.motorola.ptt.schedule.task.management.remote

data class PaginationResponse<ValueResponse>(
    var totalNumber: Int? = null,
    var values: List<ValueResponse> = listOf()
)
