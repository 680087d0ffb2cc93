/*
 * Builds an outgoing SET IQ that asks for the target locations of the session named by sessionId,
 * written as the sid attribute.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class TargetLocationRequestIq : IQ() {
    var sessionId: String? = null

    companion object {
        const val NAMESPACE: String = "omic1"
        const val ELEMENT_NAME: String = "target-location-request"
    }

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {
        return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" sid=\"" + sessionId + "\"/>"
    }
}
