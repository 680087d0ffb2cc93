package com.motorola.ptt.schedule.task.management.remote

import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.model.Tags

/**
 * The nested region is flattened on conversion: only its name and id reach PointOfSale.
 */
data class PointOfSaleResponse(
    var id: Long? = null,
    var name: String? = null,
    var address: AddressResponse? = null,
    var region: RegionResponse? = null,
    var code: String? = null,
    var registry: String? = null,
    var phoneNumber: String? = null,
    var pointOfSaleTagValues: ArrayList<Tags>? = null
) {
    /**
     * A null address or region yields null address, regionName and regionRemoteId; the tag list is
     * passed as the same reference.
     */
    fun toPointOfSale(): PointOfSale = PointOfSale(
        id = id,
        name = name,
        address = address?.toAddress(),
        regionName = region?.name,
        regionRemoteId = region?.id,
        code = code,
        registry = registry,
        phoneNumber = phoneNumber,
        pointOfSaleTagValues = pointOfSaleTagValues
    )
}
