/*
 * Holds the code attribute of a received call alert answer; the nested Provider fills it, and
 * getChildElementXML writes it back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The outcome of a call alert as a decimal cause code (0 when the alert was delivered).
 */
public class StartCallAlertIqResult extends IQ {
    public static final String ELEMENT_NAME = "ca";

    /**
     * Kept as the raw attribute text, not parsed to a number, and null when the attribute is
     * absent.
     */
    public String code;

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' code='" + StringUtils.escapeForXML(code)
                + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // A ca element in another namespace throws, and processPacket drops the stanza.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartCallAlertIqResult iq = new StartCallAlertIqResult();
            iq.code = parser.getAttributeValue("", "code");
            return iq;
        }
    }
}
