/*
 * Represents the end-location set IQ in both directions. getChildElementXML serializes the session
 * id, server dates, sharing flag and originator, then adds one location child per entry in
 * locationList. The nested Provider builds a new instance from an incoming element: it reads the
 * root attributes first, then walks child tags until the matching end tag. For each child it
 * decodes the Base64 coordinate pair but keeps only the entry whose ufmi matches the originator.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils.getUfmiFromJid
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider

import org.xmlpull.v1.XmlPullParser

class EndLocationIQ : IQ() {
    var sid: String? = null
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var originator: String? = null
    /**
     * Set to false in init, so a parsed packet without the is-some-member-sharing attribute still
     * serializes false rather than null.
     */
    var isSomeMemberSharing: Boolean? = null
    var locationList: ArrayList<LocationByUfmi> = arrayListOf()

    init {
        type = Type.SET
        this.isSomeMemberSharing = false
    }

    /**
     * The opening tag is left open here; getAllLocationsXML appends the children and the closing
     * end-location tag, so the two must stay paired.
     */
    override fun getChildElementXML(): String =
        "<$ELEMENT_NAME xmlns='$NAMESPACE' sid='$sid' " +
                "server-current-date='$serverCurrentDate' " +
                "server-receiving-date='$serverReceivingDate' " +
                "is-some-member-sharing='$isSomeMemberSharing' originator='$originator'>" +
                getAllLocationsXML()

    /**
     * Each entry becomes one self-closing location element on its own line. An empty list yields
     * just a newline followed by the closing tag.
     */
    private fun getAllLocationsXML() = buildString {
        append('\n')
        locationList.forEach {
            append("<$CHILD_ELEMENT_NAME " +
                    "ufmi=\"" + it.ufmi + "\" " +
                    "latest-location=\"${it.locationBase64}\" " +
                    "latest-location-date=\"${it.latestLocationDate}\"/>" +
                    '\n')
        }
        append("</$ELEMENT_NAME>")
    }

    companion object {
        const val ELEMENT_NAME = "end-location"
        const val CHILD_ELEMENT_NAME = "location"
        const val NAMESPACE = "omic1"
    }

    class Provider : IQProvider {
        @Throws(Exception::class)
        override fun parseIQ(parser: XmlPullParser): IQ {
            // Only elements in the omic1 namespace are accepted; anything else aborts parsing with
            // an exception before any field is set.
            if (parser.namespace != NAMESPACE) {
                throw Exception("Not an Omicron packet")
            }
            val endLocationIQ = EndLocationIQ()

            endLocationIQ.apply {
                sid = parser.getAttributeValue("", "sid")
                // Both date attributes go through toLong, so a non-numeric value throws out of
                // parseIQ.
                serverCurrentDate = parser.getAttributeValue("", "server-current-date").toLong()
                serverReceivingDate = parser.getAttributeValue("", "server-receiving-date").toLong()
                // The flag is overwritten only when the attribute is present, so otherwise the
                // false set in init remains.
                if (parser.getAttributeValue("", "is-some-member-sharing") != null) {
                    isSomeMemberSharing = parser.getAttributeValue("", "is-some-member-sharing")?.toBoolean()
                }
                originator = parser.getAttributeValue("", "originator")
            }

            var done = false

            // Each parser.next call moves one event forward. Only location start tags are acted
            // on, and the loop ends at the end-location end tag.
            while (!done) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> {
                        if (parser.name == CHILD_ELEMENT_NAME) {
                            val locationBase64 = parser.getAttributeValue("", "latest-location")
                            // The decoded text is expected as latitude and longitude separated by
                            // a comma. For example, "12.5,-3.25" splits into "12.5" and "-3.25".
                            val coordinatesStr = String(Base64.decode(locationBase64, Base64.DECODE))

                            // The same split is done twice. Index 0 becomes latitude and index 1
                            // longitude; text with fewer than two parts throws.
                            val latitude = coordinatesStr.split(Regex(" *?, *?"))
                                    .dropLastWhile(String::isEmpty)
                                    .get(0)
                                    .toDouble()

                            val longitude = coordinatesStr.split(Regex(" *?, *?"))
                                    .dropLastWhile(String::isEmpty)
                                    .get(1)
                                    .toDouble()

                            val latestLocationDate = parser.getAttributeValue("", "latest-location-date")
                            // Both this ufmi and the originator pass through getUfmiFromJid before
                            // the comparison below. Every child is decoded first, so a malformed
                            // coordinate in any child fails the whole parse even if that entry
                            // would be dropped.
                            val ufmi = getUfmiFromJid(parser.getAttributeValue("", "ufmi"))

                            //only add the originator's location
                            if (ufmi == getUfmiFromJid(endLocationIQ.originator)) {
                                // Parsed entries get a null id list and are always marked as
                                // sharing. latest-location-date must parse as a Long.
                                val locationByUfmi = LocationByUfmi(
                                        ufmi,
                                        latitude,
                                        longitude,
                                        locationBase64,
                                        liveLocationIdList = null,
                                        latestLocationDate = latestLocationDate.toLong(),
                                        isSharing = true)
                                endLocationIQ.locationList.add(locationByUfmi)
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Closing location tags are ignored; only the end-location end tag stops
                        // the loop.
                        if (parser.name == ELEMENT_NAME) {
                            done = true
                        }
                    }
                }
            }
            return endLocationIQ
        }
    }
}
