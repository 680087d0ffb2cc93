/*
 * Parses the server's omicron-message-result element, which names only the content id of the
 * message it took. getChildElementXML writes the same element back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server took a text message: names the message's content id.
 */
public class OmicronMessageIqResult extends IQ {
    public static final String ELEMENT_NAME = "omicron-message-result";

    private String mCid;

    /** The content id of the message taken. */
    public String getId() {
        // Null when the incoming element has no cid attribute.
        return mCid;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' cid='" + StringUtils.escapeForXML(mCid)
                + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // A result outside omic1 fails the parse with an Exception.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronMessageIqResult iq = new OmicronMessageIqResult();
            iq.mCid = parser.getAttributeValue("", "cid");
            return iq;
        }
    }
}
