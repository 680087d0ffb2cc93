/*
 * Builds the result reply to a LocationAckIq. Its sid, target and packet id are captured at
 * construction, so later reassignment on the request does not change the reply, and they are
 * written into a self-closing location-ack element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class LocationAckIqResult(locationAckIq: LocationAckIq) : IQ() {

    private val sessionId: String?
    private val target: String?
    private val id: String?

    init {
        type = IQ.Type.RESULT
        sessionId = locationAckIq.sessionId
        target = locationAckIq.target
        id = locationAckIq.packetID
    }

    override fun getChildElementXML() =
            "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" " +
            "sid=\"$sessionId\" " +
            "target=\"$target\" " +
            "id=\"$id\"/>"

    companion object {
        const val ELEMENT_NAME = "location-ack"
        const val NAMESPACE = "omic1"
    }
}
