/*
 * Models a RESULT IQ holding a sid, an active flag and an id: the nested Provider fills it from a
 * parser on the element, and getChildElementXML writes the same three attributes back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class StartLocationIqResult : IQ() {
    var sessionId: String? = null
    var active: Boolean? = null
    var id: Long? = null

    init {
        type = Type.RESULT
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" sid=\"$sessionId\" active=\"$active\" id=\"$id\"/>"
    }

    class Provider : IQProvider {
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val packet = StartLocationIqResult()

            xmlPullParser?.run {
                if (xmlPullParser.namespace != NAMESPACE)
                    throw Exception("Not an Omicron packet")

                packet.sessionId = xmlPullParser.getAttributeValue("", "sid")
                // toBoolean gives true only for true in any letter case, so active="yes" becomes
                // false; a missing attribute leaves null.
                packet.active = xmlPullParser.getAttributeValue("", "active")?.toBoolean()
                // id is required: a missing or non-numeric value throws.
                packet.id = xmlPullParser.getAttributeValue("", "id").toLong()
            }

            return packet
        }
    }

    companion object {
        const val ELEMENT_NAME = "start-location"
        const val NAMESPACE = "omic1"
    }
}
