/*
 * Filters a fixed list of crowd call participants by a search text, matching display name, address
 * or profile name without regard to case. Setting searchText recomputes lastList, which getList
 * returns while a search is active.
 */
package com.motorola.ptt.conversation.crowd.ui

import com.motorola.ptt.callmanager.crowd.CrowdCallParticipant
import com.motorola.ptt.util.simplify

class CrowdMemberSearch(private val crowdMembersList: List<CrowdCallParticipant>) {

    var lastList: List<CrowdCallParticipant>? = null

    var searchText = ""
        set(value) {
            field = value.simplify()

            // The blank test uses the raw value, while matching uses the simplified field; a blank
            // value leaves lastList unchanged.
            if (value.isNotBlank()) {
                lastList = crowdMembersList.mapNotNull {
                    if (checkCrowdParticipant(it)) {
                        it
                    } else {
                        null
                    }
                }
            }
        }

    fun isNotSearching() = searchText.isBlank()

    fun getList(list: List<CrowdCallParticipant>) = if (searchText.isNotBlank()) {
        lastList.orEmpty()
    } else {
        list
    }

    private fun checkCrowdParticipant(crowdCallParticipant: CrowdCallParticipant) =
        crowdCallParticipant.displayName.simplify().contains(searchText, true) ||
            crowdCallParticipant.address.contains(searchText, true) ||
            crowdCallParticipant.profileName?.simplify()?.contains(searchText, true) ?: false
}
