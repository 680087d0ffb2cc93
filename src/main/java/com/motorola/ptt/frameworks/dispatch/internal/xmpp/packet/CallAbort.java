/*
 * Packet extension that signals an abort for the session identified by sid, serialized as an empty
 * abort element in the omic1 namespace. When Omicron.sBloatedOmicronMsgLength is positive, toXML
 * pads the element with a random attribute to reach that length.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Class for Omicron ABORT packets.
 */
public class CallAbort implements PacketExtension {

    public static final String ELEMENT_NAME = "abort";
    private final String sid;

    public CallAbort(final String sid) {
        this.sid = sid;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<");
        buf.append(ELEMENT_NAME);
        buf.append(" xmlns='");
        buf.append("omic1");
        buf.append("'");
        buf.append(" sid='");
        buf.append(escapeAttribute(sid));
        buf.append("'");

        // The random length is the target minus what is already written minus 3 for the closing
        // quote and />. For example, a target of 120 with 60 characters written so far asks for 57
        // random characters, giving 60 + 57 + 3 = 120.
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            buf.append(" random='");
            buf.append(StringUtils.randomString(Omicron.sBloatedOmicronMsgLength - buf.length() - 3));
            buf.append("'");
        }

        buf.append("/>");
        return buf.toString();
    }

    public String getSid() {
        return sid;
    }

    /**
     * Escapes &, <, >, ' and " as entities so the sid stays inside its quotes; null comes back as
     * null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return "omic1";
    }
}
