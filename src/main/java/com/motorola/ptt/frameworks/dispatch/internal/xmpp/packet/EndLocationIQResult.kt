/*
 * Builds the result reply to a received EndLocationIQ. It echoes the request's sid, originator and
 * packet id, is addressed to a fixed location host, and comes from the request's recipient.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class EndLocationIQResult(private val endLocationIQ: EndLocationIQ) : IQ() {
    init {
        type = Type.RESULT
        to = "location.dispatch.example"
        from = endLocationIQ.to
    }

    override fun getChildElementXML(): String =
        "<$ELEMENT_NAME xmlns='$NAMESPACE' sid='${endLocationIQ.sid}' " +
                "originator='${endLocationIQ.originator}' id='${endLocationIQ.packetID}'></$ELEMENT_NAME>"

    companion object {
        const val ELEMENT_NAME = "end-location"
        const val NAMESPACE = "omic1"
    }
}
