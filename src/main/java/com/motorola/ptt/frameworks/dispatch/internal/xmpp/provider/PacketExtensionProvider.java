package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketExtension;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an extension element of a message or an error; the parser stands on its start tag.
 */
public interface PacketExtensionProvider {
    /**
     * Found through ProviderManager.getExtensionProvider by element name and namespace.
     */
    PacketExtension parseExtension(XmlPullParser parser) throws Exception;
}
