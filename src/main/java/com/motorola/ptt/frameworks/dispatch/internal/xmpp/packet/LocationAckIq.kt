/*
 * Models the location-ack set IQ. Serialization writes the sid, both server dates and the target
 * as attributes of one self-closing element. The nested Provider fills a new instance from the
 * attributes of the element the parser is on. Unlike EndLocationIQ's provider, it reads no
 * children and does not advance the parser.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider

import org.xmlpull.v1.XmlPullParser

class LocationAckIq : IQ() {
    var sessionId: String? = null
    var target: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML() =
            "<$ELEMENT_NAME " +
            "xmlns='$NAMESPACE' " +
            "sid='$sessionId' " +
            "server-current-date='$serverCurrentDate' " +
            "server-receiving-date='$serverReceivingDate' " +
            "target='$target'/>"

    class Provider : IQProvider {
        @Throws(Exception::class)
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            val locationAck = LocationAckIq()

            // A null parser skips the namespace check and returns an ack with every field null.
            xmlPullParser?.let {
                if (it.namespace != NAMESPACE) {
                    throw Exception("Not an Omicron packet")
                }
                locationAck.apply {
                    sessionId = it.getAttributeValue("", "sid")
                    // Both dates go through toLong, so a non-numeric attribute throws out of
                    // parseIQ after sessionId has been set.
                    serverCurrentDate = it.getAttributeValue("", "server-current-date").toLong()
                    serverReceivingDate = it.getAttributeValue("", "server-receiving-date").toLong()
                    target = it.getAttributeValue("", "target")
                }
            }
            return locationAck
        }
    }

    companion object {
        const val ELEMENT_NAME = "location-ack"
        const val NAMESPACE = "omic1"
    }
}
