/*
 * Builds the RESULT reply to an OriginatorRequestLocationIq, addressed to a fixed server address,
 * sent from the request's recipient and carrying the request's sid.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class OriginatorRequestLocationIqResult(originatorRequestLocationIq: OriginatorRequestLocationIq) : IQ() {
    var sid: String? = null
    /**
     * Set by the caller after construction; until then current-location is written as null.
     */
    var latestLocation: String? = null

    init {
        type = Type.RESULT
        to = "oloc.location-server.example"
        from = originatorRequestLocationIq.to
        sid = originatorRequestLocationIq.sid
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sid\" current-location=\"$latestLocation\"/>"
    }

    companion object {
        const val ELEMENT_NAME = "originator-location-request"
        const val NAMESPACE = "omic1"
    }
}
