/*
 * Writes each address and crowd id it receives into a map owned by the caller, which sees every
 * entry as soon as it is stored.
 */
package com.motorola.ptt.backup.repository

/** Records new crowd row id matching its address. */
internal class DownloadBackupRepositoryGetNewCrowdIdsFromAddressNewCrowdIdsFromAddressClosure(private val newCrowdIdFromAddress: MutableMap<String, Long>): (String, Long) -> Unit {

    /**
     * A later entry with the same address replaces the earlier id.
     */
    override fun invoke(address: String, crowdId: Long) {
        newCrowdIdFromAddress[address] = crowdId
    }

}
