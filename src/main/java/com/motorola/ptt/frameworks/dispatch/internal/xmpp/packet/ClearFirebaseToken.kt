/*
 * Builds the token-update extension in the omic1 namespace. It reports this app package with a
 * blank push-token attribute and a token-type attribute taken from pushToken.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet

class ClearFirebaseToken : PacketExtension {
    override fun getElementName() = ELEMENT_NAME

    override fun getNamespace() = NAMESPACE

    override fun toXML(): String {
        return "<$ELEMENT_NAME xmlns='$NAMESPACE' os='0' " +
                "app-package='${APP_PACKAGE}' " +
                "push-token='' " +
                "token-type='$pushToken'/>"
    }

    /**
     * A getter that always returns the same literal, so every serialized packet carries the same
     * token type.
     */
    private val pushToken get() = "production"

    companion object {
        const val ELEMENT_NAME = "token-update"
        const val NAMESPACE    = "omic1"
        const val APP_PACKAGE  = "com.motorola.ptt"
    }
}
