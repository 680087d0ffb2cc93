/*
 * Holds missed-call data that arrives as a message extension. The Provider takes the server date
 * attribute and the element's text, and toXML rebuilds the element using MissedCallReceivedIq's
 * name and namespace constants.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Missed calls sent in a message, in the same form as MissedCallReceivedIq. Like
 * ContactDiscoveryResultPacketExtension it reports the omic1 namespace, under which messages
 * are routed, although its element is in missedcallhandler.
 */
public class MissedCallPacketExtension implements PacketExtension {
    private String mData;
    /**
     * Zero when the serverCurrentDate attribute was absent.
     */
    private long mServerCurrentDate;

    public String getData() {
        return mData;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    @Override
    public String toXML() {
        return "<" + MissedCallReceivedIq.ELEMENT_NAME + " xmlns='"
                + MissedCallReceivedIq.NAMESPACE + "' serverCurrentDate='" + mServerCurrentDate
                + "'>" + StringUtils.escapeForXML(mData) + "</"
                + MissedCallReceivedIq.ELEMENT_NAME + ">";
    }

    @Override
    public String getElementName() {
        return MissedCallReceivedIq.ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MissedCallPacketExtension extension = new MissedCallPacketExtension();
            String date = parser.getAttributeValue("", "serverCurrentDate");
            // A missing date becomes 0. A date that is present but not numeric makes
            // Long.parseLong throw NumberFormatException out of the parse.
            extension.mServerCurrentDate = (date == null) ? 0L : Long.parseLong(date);
            // nextText reads the element's text and leaves the parser on its end tag. Unlike the
            // omic1 providers, this one checks no namespace.
            extension.mData = parser.nextText();
            return extension;
        }
    }
}
