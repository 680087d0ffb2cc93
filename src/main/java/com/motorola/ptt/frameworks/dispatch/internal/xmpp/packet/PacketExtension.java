package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * A child element of a message or of an error, written with toXML and read by a
 * PacketExtensionProvider registered for its element name and namespace.
 */
public interface PacketExtension {
    /**
     * getNamespace is the key Packet.getExtension matches on.
     */
    String getElementName();

    String getNamespace();

    String toXML();
}
