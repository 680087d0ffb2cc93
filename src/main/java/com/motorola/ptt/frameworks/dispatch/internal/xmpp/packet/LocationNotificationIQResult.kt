/*
 * Builds the RESULT reply to a LocationNotificationIQ. It is addressed to a fixed server address
 * and sent from the request's recipient, and the request's sid, originator and packet id are
 * echoed inside the child element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class LocationNotificationIQResult(private val locationNotificationIQ: LocationNotificationIQ): IQ() {

    init {
        type = Type.RESULT
        to = "oloc.location-server.example"
        from = locationNotificationIQ.to
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' sid='${locationNotificationIQ.sid}' originator='${locationNotificationIQ.originator}' id='${locationNotificationIQ.packetID}'> </$ELEMENT_NAME>"
    }

    companion object {
        const val ELEMENT_NAME = "location-notification"
        const val NAMESPACE = "omic1"
    }
}
