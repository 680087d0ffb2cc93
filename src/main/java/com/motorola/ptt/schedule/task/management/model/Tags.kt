/*
 * Pairs a tag value with its key. toString prints the value first, then the key.
 */
package com.motorola.ptt.schedule.task.management.model

data class Tags(
    var pointOfSaleTagKey: PointOfSaleTagKey? = null,
    var value: String? = null
) {
    override fun toString(): String {
        return "$value, Tag = ${pointOfSaleTagKey?.key}"
    }
}
