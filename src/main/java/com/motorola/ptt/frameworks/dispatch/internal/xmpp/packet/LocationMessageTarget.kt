/*
 * Carries a location update as a packet extension: toXML writes all six fields as attributes of
 * one empty element, and the nested Provider reads them back from a parser positioned on that
 * element's start tag. Writer and reader share the companion's ELEMENT_NAME and NAMESPACE.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider
import org.xmlpull.v1.XmlPullParser

class LocationMessageTarget : PacketExtension {
    var sid: String? = null
    var currentLocation: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var originator: String? = null
    var target: String? = null

    /**
     * A null field is written as the literal text null, for example sid='null'.
     */
    override fun toXML(): String {
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' sid='$sid' current-location='$currentLocation' server-current-date='$serverCurrentDate' server-receiving-date='$serverReceivingDate' originator='$originator' target='$target'/>"
    }

    override fun getElementName(): String = ELEMENT_NAME

    override fun getNamespace(): String = NAMESPACE

    class Provider : PacketExtensionProvider {
        override fun parseExtension(parser: XmlPullParser): PacketExtension {
            // Rejects elements from any other namespace before any attribute is read.
            if (parser.namespace != NAMESPACE) {
                throw Exception("Not an Omicron packet")
            }
            val packete = LocationMessageTarget()

            packete.sid = parser.getAttributeValue("", "sid")
            packete.currentLocation = parser.getAttributeValue("", "current-location")
            // A missing or non-numeric date attribute makes parsing throw, while absent string
            // attributes just stay null.
            packete.serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
            packete.serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()
            packete.originator = parser.getAttributeValue("", "originator")
            packete.target = parser.getAttributeValue("", "target")

            return packete
        }
    }

    companion object {
        const val ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"
    }
}
