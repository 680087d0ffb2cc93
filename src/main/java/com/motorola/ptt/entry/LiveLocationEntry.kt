package com.motorola.ptt.entry

import com.motorola.ptt.model.livelocation.LiveLocation
import com.motorola.ptt.model.profile.Profile

class LiveLocationEntry(
    crowdAlias: String?,
    targetAddress: String?,
    val eventTimestamp: Long,
    var profile: Profile?,
    val liveLocation: LiveLocation
) : Entry(crowdAlias, targetAddress, null) {

    /**
     * Entries match when either the address or the name is equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is LiveLocationEntry &&
                (other.address == address || other.name == name)
    }

    override fun hashCode(): Int {
        var hashCode = 0

        address?.let {
            hashCode += it.hashCode() * 7
        }

        // A non-null name replaces the address-based value.
        name?.let {
            // A non-null name replaces the address term; for example, name "a" gives 97 * 3 = 291.
            hashCode = it.hashCode() * 3
        }

        return hashCode
    }

}
