/*
 * Models a SET IQ that sends an id, a location, a duration and optional crowd, target and sid
 * attributes in one empty element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.util.Base64

class StartLocationIq : IQ() {
    var id: Long? = null
    var location: String? = null
    var duration: Int? = null
    var target: String? = null
    var crowdId: String? = null
    var sid: String? = null

    init {
        type = Type.SET
    }

    override fun getChildElementXML(): String {
        val crowd = if(crowdId == null) "" else "crowdId=\"$crowdId\" "
        val targetAux = if(target == null) "" else "target=\"$target\" "

        // location is UTF-8 encoded, then Base64 without line breaks, so ab becomes YWI=; crowdId
        // and target drop out when null, and sid when null or blank.
        return "<$ELEMENT_NAME xmlns=\"$NAMESPACE\" id=\"$id" +
                "\" location=\"${Base64.encodeToString(location?.toByteArray(), Base64.NO_WRAP)}" +
                "\" duration=\"$duration\" $crowd$targetAux ${if(!sid.isNullOrBlank()) " sid=\"$sid\"" else ""}/>"
    }

    companion object {

        const val ELEMENT_NAME = "start-location"
        const val NAMESPACE = "omic1"
    }
}
