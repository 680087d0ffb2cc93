/*
 * Reads and writes the omic1 modify-page element, which carries a session id and the full-duplex
 * flag.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Server request to change a running call; fd='true' asks to upgrade it to full duplex.
 */
public class ModifyPageIq extends IQ {
    public static final String ELEMENT_NAME = "modify-page";

    public String sid;
    /**
     * Boolean.parseBoolean ignores case, so fd='TRUE' also sets this. A missing or any other value
     * leaves it false.
     */
    public boolean fullDuplex;

    @Override
    public String getChildElementXML() {
        // The flag is written as Java's boolean text, "true" or "false", which the Provider reads
        // back unchanged.
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(sid)
                + "' fd='" + fullDuplex + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            ModifyPageIq iq = new ModifyPageIq();
            iq.sid = parser.getAttributeValue("", "sid");
            iq.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            return iq;
        }
    }
}
