/*
 * Base holder for content metadata exchanged in conversations: subclasses fix the type, while the
 * shared fields carry the sender JID, a target JID or crowd id, and flags stored as strings.
 * setTargetAddress routes an address into either crowdId or target, and getConversationAddress
 * reads them back, preferring the crowd.
 */
package com.motorola.ptt.contentdata

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils
import com.motorola.ptt.util.PttUtils

abstract class AbstractContentData {

    abstract val type: ContentTypes

    var originatorJid: String? = null
    var target: String? = null
    var crowdId: String? = null
    var contentId: String? = null

    var isAutoVoiceNotes: String? = null

    var numberOfStreamedPtt: Long? = null

    var isForwarded: String? = null

    constructor()

    constructor(originatorJid: String?) {
        this.originatorJid = originatorJid
    }

    val originator: String
        get() = DispatchNumberUtils.getUfmiFromJid(originatorJid)

    fun getConversationAddress(): String {
        val conversationAddress = if (crowdId == null) null else crowdId
        // A set crowdId wins; otherwise the address is the sender's UFMI, converted from
        // originatorJid.
        return conversationAddress ?: originator
    }

    fun setTargetAddress(targetAddress: String?) {
        // Only one field is written per call; the other keeps any earlier value.
        if (PttUtils.isValidCrowdAddress(targetAddress)) {
            crowdId = targetAddress
        } else {
            target = DispatchNumberUtils.getJidFromUfmi(targetAddress)
        }
    }

    fun setForwarded(isForwarded: Boolean) {
        this.isForwarded = isForwarded.toString()
    }

    fun checkForwarded(): Boolean {
        // The flag is stored as text, so only a case-insensitive "true" reads as true; null or any
        // other string gives false.
        return if (isForwarded == null) {
            false
        } else isForwarded.toBoolean()
    }

    companion object {
        private const val TAG = "AbstractContentData"
        const val CTYPE = "ctype"
        const val CROWD_ID = "crowdId"
        const val AUTO_VOICE_NOTE = "isAutoVoiceNotes"
        const val NUMBER_OF_STREAMED_PTTS = "numberOfStreamedPTTs"
        const val TARGET_JID = "targetJID"
        const val CONTENT_ID = "contentId"
        const val IS_FORWARDED = "isForwarded"
    }
}
