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
        // Entries may be equal by address alone or by name alone, so neither
        // field can contribute to the hash without breaking the equals contract.
        return LiveLocationEntry::class.hashCode()
    }

}
