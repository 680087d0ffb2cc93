package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import android.util.Base64

class EndLocationMessage : PacketExtension {
    var sessionId: String? = null
    var latestLocation: String? = null

    override fun getElementName() = ELEMENT_NAME

    override fun getNamespace() = NAMESPACE

    override fun toXML(): String = StringBuilder().let {
        it.append("<$ELEMENT_NAME xmlns=\"${NAMESPACE}\" ")
        it.append("sid=\"$sessionId\" ")
        // A null latestLocation is encoded as an empty value; NO_WRAP keeps the attribute value on one
        // line. Unlike EndLocationIQ, this uses the latest_location name with an underscore.
        it.append("latest_location=\"${Base64.encodeToString((latestLocation ?: "").toByteArray(), Base64.NO_WRAP)}\"")
        it.append("/>")
        it.toString()
    }

    companion object {
        const val ELEMENT_NAME = "end-location"
        const val NAMESPACE = "omic1"
    }
}
