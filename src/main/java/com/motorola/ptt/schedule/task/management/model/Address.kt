/*
 * Holds a postal address with optional coordinates and renders it as up to two lines: street and
 * number, then complement, city-state and zip.
 */
package com.motorola.ptt.schedule.task.management.model

data class Address(
        var remoteId: Long? = null,
        var address: String? = null,
        var district: String? = null,
        var number: String? = null,
        var complement: String? = null,
        var city: String? = null,
        var state: String? = null,
        var country: String? = null,
        var zip: String? = null,
        var location: GeoLocation? = null
) {
    override fun toString(): String {
        // Street is lowercased, then words longer than one letter are capitalised: "AV DA PAZ"
        // with number "10" gives "Av Da Paz, 10".
        val part1 = listOfNotNull(address?.lowercase(java.util.Locale.getDefault())?.split(" ")?.joinToString(" ") { t ->
            if (t.length != 1)
                t.capitalize()
            else
                t
        },number).filter { it.isNotEmpty() }.joinToString(", ")
        val part2 = listOfNotNull(complement?.lowercase(java.util.Locale.getDefault())?.split(" ")?.joinToString(" ") { t ->
            if (t.length != 1)
                t.capitalize()
            else
                t
        }, listOfNotNull(city, state).joinToString(" - "), try {
            zip?.let { it.substring(0..2) + "-" + it.substring(3..it.length) }
        } catch (e: Exception) {
            // If splitting the zip throws, it is shown as stored.
            zip
        }).filter { it.isNotEmpty() }.joinToString(", ")
        // Empty parts are dropped, so absent fields leave no stray separator or blank line.
        return listOfNotNull(part1, part2).filter { it.isNotEmpty() }.joinToString("\n")
    }
}
