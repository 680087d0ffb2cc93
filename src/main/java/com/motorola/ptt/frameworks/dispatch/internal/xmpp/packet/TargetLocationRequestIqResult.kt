/*
 * Models the result IQ of a target location request: the nested Provider parses the server's XML
 * into session, date and location fields, and the object can be rendered back to XML or sent
 * through a Parcel. Provider picks a path from the status attribute: none means a list of location
 * elements, the non-existent-session value keeps only sid and status, and any other value leaves
 * the IQ empty.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.motorola.ptt.conversation.location.ui.LocationUtils
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import com.motorola.ptt.frameworks.logger.OLog
import org.xmlpull.v1.XmlPullParser

class TargetLocationRequestIqResult() : IQ(), Parcelable {
    var status: String? = null
    val locationList: MutableList<TargetLocation> = mutableListOf()
    var sessionId: String? = null
    /**
     * Nullable boxed longs let the Parcel round trip carry null through writeValue and readValue.
     */
    var serverCurrentDate: Long? = null
    var serverReceivingDate: Long? = null
    var ufmi: String? = null

    companion object CREATOR : Parcelable.Creator<TargetLocationRequestIqResult> {
        const val NAMESPACE: String = "omic1"
        const val ELEMENT_NAME: String = "target-location-request"
        const val LOCATION_ELEMENT_NAME: String = "location"
        const val TAG = "TargetLocationRequestIqResult"

        override fun createFromParcel(parcel: Parcel): TargetLocationRequestIqResult {
            return TargetLocationRequestIqResult(parcel)
        }

        override fun newArray(size: Int): Array<TargetLocationRequestIqResult?> {
            return arrayOfNulls(size)
        }
    }

    init {
        type = Type.RESULT
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and status is not part of the
     * parcel.
     */
    constructor(parcel: Parcel) : this() {
        sessionId = parcel.readString()
        serverCurrentDate = parcel.readValue(Long::class.java.classLoader) as? Long
        serverReceivingDate = parcel.readValue(Long::class.java.classLoader) as? Long
        ufmi = parcel.readString()
        parcel.readList(locationList, TargetLocation::class.java.classLoader)
    }

    override fun getChildElementXML(): String {
        val stringResult: String

        // A status reply renders as a single self-closing element with sid and status, and no
        // location children.
        if (status != null) {
            return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" sid=\"" + sessionId +
                "\" status=\"" + status + "\" />"
        } else {
            // Without a status, the opening tag carries sid and writes 0 for both date attributes,
            // and each location is then appended as a child.
            stringResult = "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" sid=\"" + sessionId +
                "\" server-current-date=\"" + 0 +
                "\" server-receiving-date=\"" + 0 + "\" >"
        }

        var stringBuilder = stringResult
        for (location in locationList) {
            val latitude = location.latestLatitude
            val longitude = location.latestLongitude
            // For latitude 1.5 and longitude 2.5 this encodes the bytes of "1.5,2.5", and NO_WRAP
            // keeps the Base64 on one line inside the attribute.
            val base64EncodedLocation =
                Base64.encodeToString("$latitude,$longitude".toByteArray(), Base64.NO_WRAP)

            stringBuilder +=
                "<location ufmi=\"" + location.address +
                    "\" latest-location=\"" + base64EncodedLocation +
                    "\" isSharing=\"" + location.isSharing +
                    "\" duration=\"" + location.duration +
                    "\" latest-location-date=\"" + location.latestLocationDate +
                    "\" start-sharing-date=\"" + location.startSharingDate +
                    "\"/>"
        }

        // Closes the element opened above. This is only reached when status is null, so the
        // self-closing form never gets a closing tag.
        stringBuilder += "</" + ELEMENT_NAME + ">"

        return stringBuilder
    }

    /**
     * The order here must match the Parcel constructor, and writeList sends each TargetLocation
     * through its own writeToParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionId)
        parcel.writeValue(serverCurrentDate)
        parcel.writeValue(serverReceivingDate)
        parcel.writeString(ufmi)
        parcel.writeList(locationList)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Provider : IQProvider {
        @Throws(Exception::class)
        override fun parseIQ(xmlPullParser: XmlPullParser?): IQ {
            // done ends the pull loop either at the closing result element or after the first
            // malformed location.
            var done = false
            var target: String?

            val iq = TargetLocationRequestIqResult()

            if (xmlPullParser != null) {
                // The parser must already sit on the result element's start tag, since its
                // namespace and attributes are read from the current event.
                if (xmlPullParser.namespace != NAMESPACE) {
                    throw Exception("Not an Omicron packet")
                }

                target = xmlPullParser.getAttributeValue("", "status")

                if (target == null) {
                    iq.sessionId = xmlPullParser.getAttributeValue("", "sid")
                    target = xmlPullParser.getAttributeValue("", "server-current-date")
                    // A missing or non-numeric date throws here, outside the location try block,
                    // so the exception leaves parseIQ.
                    iq.serverCurrentDate = target.toLong()
                    target = xmlPullParser.getAttributeValue("", "server-receiving-date")
                    iq.serverReceivingDate = target.toLong()
                    iq.ufmi = xmlPullParser.getAttributeValue("", "ufmi")

                    // Pulls events until the end tag of the result element. Other tags are
                    // skipped, and only location start tags produce entries.
                    while (!done) {
                        when (xmlPullParser.next()) {
                            XmlPullParser.START_TAG -> {
                                if (xmlPullParser.name == LOCATION_ELEMENT_NAME) {
                                    target = xmlPullParser.getAttributeValue("", "latest-location")
                                    // Decoding happens before the try block, so invalid Base64
                                    // escapes the catch and propagates out of parseIQ.
                                    val byteArrayLocation = Base64.decode(target, Base64.DEFAULT)
                                    val stringLocation = String(byteArrayLocation)

                                    try {
                                        val latLng = LocationUtils.parseStringToLatLng(stringLocation)

                                        val targetAtt = xmlPullParser.getAttributeValue("", "ufmi")
                                        val targetLatitude = latLng.latitude
                                        val targetLongitude = latLng.longitude

                                        target = xmlPullParser.getAttributeValue("", "isSharing")
                                        // Any value other than true, ignoring case, gives false
                                        // rather than an error.
                                        val targetSharing = target.toBoolean()

                                        target = xmlPullParser.getAttributeValue("", "duration")
                                        // NumberFormatException from these conversions is an
                                        // IllegalArgumentException, so a bad number is caught
                                        // below just like a bad coordinate string.
                                        val targetDuration = target.toInt()

                                        target = xmlPullParser.getAttributeValue("", "latest-location-date")
                                        val targetLatDate = target.toLong()

                                        target = xmlPullParser.getAttributeValue("", "start-sharing-date")
                                        val targetStartDate = target.toLong()

                                        val targetLocation = TargetLocation(targetAtt,
                                            targetLatitude, targetLongitude, targetSharing,
                                            targetDuration, targetLatDate, targetStartDate)

                                        iq.locationList.add(targetLocation)
                                    } catch (e: IllegalArgumentException) {
                                        // Entries added before the bad one stay in locationList.
                                        OLog.e(TAG, e.toString())
                                        // A malformed location stops parsing of the remaining elements
                                        done = true
                                    }
                                }
                            }
                            XmlPullParser.END_TAG -> {
                                if (xmlPullParser.name == ELEMENT_NAME) {
                                    done = true
                                }
                            }
                        }
                    }
                } else if (target == "liveLocationNonExistentSession") {
                    // For this status only sid and status are kept, and the dates, ufmi and
                    // locations stay unset.
                    iq.sessionId = xmlPullParser.getAttributeValue("", "sid")
                    iq.status = xmlPullParser.getAttributeValue("", "status")
                    OLog.d(TAG, "Result IQ contains a session ended")
                } else {
                    // Any other status returns an IQ with every field still at its default and
                    // type RESULT.
                    OLog.d(TAG, "Result IQ contains an error.")
                }
            }

            // A null parser also reaches here and yields the same empty result.
            return iq
        }
    }
}
