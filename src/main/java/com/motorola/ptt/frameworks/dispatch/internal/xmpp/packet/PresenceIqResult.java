/*
 * Writes and reads the response date of a presence-result element; the nested Provider restores
 * the one attribute that getChildElementXML writes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * A user's answer to a presence request: it is online, at the given response date.
 */
public class PresenceIqResult extends IQ {
    public static final String ELEMENT_NAME = "presence-result";

    private long mPresenceResponseDate;

    public void setPresenceResponseDate(long presenceResponseDate) {
        mPresenceResponseDate = presenceResponseDate;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' response-date='" + mPresenceResponseDate
                + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Elements outside the omic1 namespace throw, which processPacket reports as an
            // unparseable stanza.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            PresenceIqResult iq = new PresenceIqResult();
            String responseDate = parser.getAttributeValue("", "response-date");
            // An absent response-date reads as 0; a non-numeric one throws NumberFormatException,
            // and processPacket drops the whole stanza.
            iq.mPresenceResponseDate = (responseDate == null) ? 0L : Long.parseLong(responseDate);
            return iq;
        }
    }
}
