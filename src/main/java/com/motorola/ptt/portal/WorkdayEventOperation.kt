/*
 * Plain record for one logged workday operation as sent by the portal.
 */
package com.motorola.ptt.portal

data class WorkdayEventOperation(
    val id: Long,
    val date: String,
    val operation: String,
    val message: String? = null,
    val evidence: String? = null,
    val offset: Int,
    val workdayEventId: Long
)
