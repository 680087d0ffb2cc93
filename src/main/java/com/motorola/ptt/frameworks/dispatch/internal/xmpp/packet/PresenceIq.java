/*
 * Carries a presence query both ways: getChildElementXML writes the request date and last-logout
 * values, and the nested Provider reads the same two attributes back from a received element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Asks whether a user is online. When the user is not, the server returns this element in a
 * service-unavailable error with the user's last logout time (-1 when unknown).
 */
public class PresenceIq extends IQ {
    public static final String ELEMENT_NAME = "presence";

    private long mPresenceRequestDate;
    /**
     * Defaults to -1, so an outgoing request writes last-logout='-1' until a parsed reply sets it.
     */
    private long mLastLogoutTime = -1L;

    public void setPresenceRequestDate(long presenceRequestDate) {
        mPresenceRequestDate = presenceRequestDate;
    }

    public long getLastLogoutTime() {
        return mLastLogoutTime;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' request-date='" + mPresenceRequestDate
                + "' last-logout='" + mLastLogoutTime + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            PresenceIq iq = new PresenceIq();
            String requestDate = parser.getAttributeValue("", "request-date");
            String lastLogout = parser.getAttributeValue("", "last-logout");
            // A missing attribute falls back to 0 or -1. A non-numeric one throws
            // NumberFormatException, and processPacket then logs and drops the stanza.
            iq.mPresenceRequestDate = (requestDate == null) ? 0L : Long.parseLong(requestDate);
            iq.mLastLogoutTime = (lastLogout == null) ? -1L : Long.parseLong(lastLogout);
            return iq;
        }
    }
}
