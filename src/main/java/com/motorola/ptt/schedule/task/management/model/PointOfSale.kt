/*
 * Models a point of sale and derives display text from it: title falls back through several
 * fields, and description builds a multi-line summary from tag values and address parts.
 */
package com.motorola.ptt.schedule.task.management.model

import java.util.Locale

data class PointOfSale(
    var id: Long? = null,
    var remoteId: Long? = null,
    var name: String? = null,
    var address: Address? = null,
    var regionName: String? = null,
    var regionRemoteId: Long? = null,
    var code: String? = null,
    var registry: String? = null,
    var phoneNumber: String? = null,
    var pointOfSaleTagValues: ArrayList<Tags>? = null,
) {
    /**
     * Tag keys are uppercased before they are compared with these, so the case of a key does not
     * matter.
     */
    private val flagKey: String = "BANDEIRA"
    private val commercialKey: String = "CENTRO COMERCIAL"

    val title: String?
    get() {
        // Only null falls through, so an empty name still wins over a set phone number.
        return name ?: phoneNumber ?: code ?: regionName ?: registry
    }

    val description: String?
    get() {
        // The result is null when name is null. Otherwise it is always returned, and it is an
        // empty string when every part is missing.
        return name?.lowercase(Locale.getDefault())?.split(" - ")?.let {
            var postoCentro: String? = null
            var commercialCenterValue: String? = null
            // When several tags share a key, the last one overwrites the earlier ones.
            pointOfSaleTagValues?.forEach { tags ->
                if (flagKey == tags.pointOfSaleTagKey?.key?.uppercase(Locale.getDefault())) {
                    postoCentro = "${tags.value} - $code"
                }

                if (commercialKey == tags.pointOfSaleTagKey?.key?.uppercase(Locale.getDefault())) {
                    commercialCenterValue = tags.value
                }
            }

            val street = address?.address.takeIf { !it.isNullOrEmpty() }
            val addressNumber = address?.number.takeIf { !it.isNullOrEmpty() }
            val addressComplement = address?.complement.takeIf { !it.isNullOrEmpty() }
            val city = address?.city.takeIf { !it.isNullOrEmpty() }
            val state = address?.state.takeIf { !it.isNullOrEmpty() }

            val items = listOfNotNull(
                postoCentro,
                commercialCenterValue,
                joinValues(street, addressNumber),
                addressComplement,
                joinValues(city, state),
            )

            items.joinToString("\n")
        }
    }

    /**
     * Examples: ("Rua A", "") gives "Rua A", (null, "SP") gives "SP", and two empty values give
     * null, which listOfNotNull drops.
     */
    private fun joinValues(value1: String?, value2: String?): String? {
        return when {
            !value1.isNullOrEmpty() -> {
                if (!value2.isNullOrEmpty()) {
                    "$value1 - $value2"
                } else {
                    value1
                }
            }
            !value2.isNullOrEmpty() -> {
                value2
            }
            else -> {
                null
            }
        }
    }
}
