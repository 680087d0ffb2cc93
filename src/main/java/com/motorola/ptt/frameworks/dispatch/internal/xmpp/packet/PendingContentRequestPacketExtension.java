package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Asks the server to send again the content pages still waiting for this user.
 */
public class PendingContentRequestPacketExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "pending-content";
    public static final String NAMESPACE = "ocontent1";

    @Override
    public String toXML() {
        // An empty element; its presence alone makes the request.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'/>";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
