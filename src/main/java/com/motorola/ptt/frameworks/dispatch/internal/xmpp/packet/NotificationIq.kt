/*
 * Models a notification IQ carrying only a type string: getChildElementXML writes it as the type
 * attribute, and the nested Provider reads it back from a parser on that element, which
 * NotificationIqResult then echoes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider
import org.xmlpull.v1.XmlPullParser

class NotificationIq : IQ() {
    var notificationType: String? = null

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' type='$notificationType'/>"
    }

    override fun toString(): String {
        return "NotificationIq [type=$notificationType]"
    }

    class Provider : IQProvider {
        override fun parseIQ(parser: XmlPullParser): IQ {
            if (parser.namespace != NAMESPACE)
                throw Exception("Not an Omicron packet")

            val packete = NotificationIq()

            // An absent type attribute leaves notificationType null.
            packete.notificationType = parser.getAttributeValue("", "type")

            return packete
        }
    }

    companion object {
        const val ELEMENT_NAME = "notification"
        const val NAMESPACE = "omic1"
    }
}
