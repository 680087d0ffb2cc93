/*
 * Models the server's ping element. The Provider reads the session id from an incoming omic1 ping,
 * and getChildElementXML writes it back in the same shape.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's in-call check (a get with an omic1 ping naming the call's session id).
 */
public class InCallHeartBeatIq extends IQ {
    public static final String ELEMENT_NAME = "ping";

    /**
     * Session id from the sid attribute. It is null when the attribute is absent.
     */
    public String sid;

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(sid) + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // A ping outside the omic1 namespace is rejected with a generic Exception rather than
            // returned as null.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            InCallHeartBeatIq iq = new InCallHeartBeatIq();
            iq.sid = parser.getAttributeValue("", "sid");
            return iq;
        }
    }
}
