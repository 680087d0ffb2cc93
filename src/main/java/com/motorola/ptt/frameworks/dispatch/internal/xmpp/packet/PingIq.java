package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * XMPP ping (XEP-0199) to the server, used as the connection keep-alive.
 */
public class PingIq extends IQ {
    public static final String ELEMENT_NAME = "ping";
    public static final String NAMESPACE = "urn:xmpp:ping";

    @Override
    public String getChildElementXML() {
        // An empty element. The server's plain result has no child, so PacketManager parses it as
        // an iq without a provider.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "'/>";
    }
}
