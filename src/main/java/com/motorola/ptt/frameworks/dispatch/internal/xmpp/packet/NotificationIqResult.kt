/*
 * Builds the RESULT reply to a NotificationIq, sent back to its sender with the same packet id so
 * the two can be matched, and echoing the notification type.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class NotificationIqResult(private val notificationIq: NotificationIq) : IQ() {

    init {
        type = Type.RESULT
        to = notificationIq.from
        packetID = notificationIq.packetID
    }

    override fun getChildElementXML(): String {
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' type='${notificationIq.notificationType}'></$ELEMENT_NAME>"
    }

    companion object {
        const val ELEMENT_NAME = "notification"
        const val NAMESPACE = "omic1"
    }
}
