/*
 * Models a SET IQ whose only payload is a sid: getChildElementXML writes it as one attribute, the
 * nested Provider reads it back, and OriginatorRequestLocationIqResult answers an instance.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class OriginatorRequestLocationIq : IQ() {
    var sid: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sid\"/>"
    }

    companion object {
        const val ELEMENT_NAME = "originator-location-request"
        const val NAMESPACE = "omic1"
    }

    class Provider : IQProvider {
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val packet = OriginatorRequestLocationIq()

            // A null parser skips the namespace check and yields a packet whose sid is still null.
            xmlPullParser?.run {
                if (xmlPullParser.namespace != NAMESPACE)
                    throw Exception("Not an Omicron packet")

                packet.sid = xmlPullParser.getAttributeValue("", "sid")
            }

            return packet
        }
    }
}
