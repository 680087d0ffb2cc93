/*
 * Holds the key text that PointOfSale matches against its constants, ignoring case.
 */
package com.motorola.ptt.schedule.task.management.model

data class PointOfSaleTagKey(
    var key: String? = null
)
