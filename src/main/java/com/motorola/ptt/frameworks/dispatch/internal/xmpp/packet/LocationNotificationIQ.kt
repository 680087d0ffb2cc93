/*
 * Models a SET IQ reporting a location with timing, duration, sid, originator and an optional
 * crowd id. getChildElementXML writes these as attributes of one empty element, the nested
 * Provider rebuilds an instance from a parser on that element, and LocationNotificationIQResult
 * answers such an instance.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class LocationNotificationIQ : IQ() {
    var latestLocation: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var duration: Int? = null
    var sid: String? = null
    var originator: String? = null
    var crowdId: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {

        // Only crowdId is optional: null omits it, otherwise it is written with a trailing space,
        // as in crowdId="c1" originator='o'.
        var crowd: String = if(crowdId == null)  "" else "crowdId=\"$crowdId\" "

        return "<$ELEMENT_NAME xmlns='$NAMESPACE' latest-location='$latestLocation' server-current-date='$serverCurrentDate' server-receiving-date='$serverReceivingDate' duration='$duration' sid='$sid' ${crowd}originator='$originator'/>"
    }

    class Provider : IQProvider {
        override fun parseIQ(parser: XmlPullParser): IQ {
            if (parser.namespace != NAMESPACE) {
                throw Exception("Not an Omicron packet")
            }
            val packete = LocationNotificationIQ()

            packete.latestLocation = parser.getAttributeValue("", "latest-location")
            // Both dates and duration are required, so a missing or non-numeric value throws here,
            // while a missing crowdId just leaves the field null.
            packete.serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
            packete.serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()
            packete.duration = parser.getAttributeValue("", "duration").toInt()
            packete.sid = parser.getAttributeValue("", "sid")
            packete.originator = parser.getAttributeValue("", "originator")
            packete.crowdId = parser.getAttributeValue("", "crowdId")

            return packete
        }
    }

    companion object {
        const val ELEMENT_NAME = "location-notification"
        const val NAMESPACE = "omic1"
    }
}
