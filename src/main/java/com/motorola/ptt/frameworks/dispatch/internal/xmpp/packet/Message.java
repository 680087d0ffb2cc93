package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * A message stanza; what it carries is in its extensions (floor, end, status and the like).
 */
public class Message extends Packet {

    @Override
    public String toXML() {
        // Carries no body of its own; only attributes and extensions are written.
        return "<message" + getAttributesXML() + ">" + getExtensionsXML() + "</message>";
    }
}
