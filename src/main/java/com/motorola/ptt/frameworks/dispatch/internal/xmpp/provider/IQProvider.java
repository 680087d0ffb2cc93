package com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.IQ;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads an iq's child element; the parser stands on the element's start tag.
 */
public interface IQProvider {
    /**
     * The Omicron providers throw here when the namespace is not omic1.
     */
    IQ parseIQ(XmlPullParser parser) throws Exception;
}
