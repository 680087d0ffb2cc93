/*
 * Location extension holding a session id and current location, written as the sid and
 * current-location attributes of one empty element; no Provider here reads it back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class OriginatorLocationMessage : PacketExtension {
    var sessionId: String? = null
    var currentLocation: String? = null

    override fun toXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\" current-location=\"$currentLocation\"/>"
    }

    override fun getElementName(): String = ELEMENT_NAME

    override fun getNamespace(): String = NAMESPACE

    companion object {
        const val ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"
    }
}
