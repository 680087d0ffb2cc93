/*
 * Parses and writes the missed-calls IQ. Its ELEMENT_NAME and NAMESPACE constants are shared with
 * MissedCallPacketExtension and MissedCallResultIq, so all three use one element name and
 * namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The calls missed while this user was away: a JSON list as the element's text (read by
 * MissedCallInfo.buildFromJson) and the server's current date.
 */
public class MissedCallReceivedIq extends IQ {
    public static final String ELEMENT_NAME = "missed-calls";
    public static final String NAMESPACE = "missedcallhandler";

    private String mData;
    private long mServerCurrentDate;

    public String getData() {
        return mData;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    @Override
    public String getChildElementXML() {
        // The text is escaped on output so that quotes and angle brackets in the JSON keep the
        // stanza well formed. The date is always written, as 0 if it was never set.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' serverCurrentDate='"
                + mServerCurrentDate + "'>" + StringUtils.escapeForXML(mData) + "</"
                + ELEMENT_NAME + ">";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            MissedCallReceivedIq iq = new MissedCallReceivedIq();
            String date = parser.getAttributeValue("", "serverCurrentDate");
            // No date attribute gives 0. A non-numeric one throws from Long.parseLong.
            iq.mServerCurrentDate = (date == null) ? 0L : Long.parseLong(date);
            // The attribute must be read first, because nextText moves the parser past the start
            // tag.
            iq.mData = parser.nextText();
            return iq;
        }
    }
}
