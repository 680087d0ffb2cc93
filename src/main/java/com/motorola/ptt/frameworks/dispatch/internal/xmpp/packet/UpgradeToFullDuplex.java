/*
 * Builds the upgrade-fd extension naming the session id, optionally padded with random characters.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Asks to turn the running private call into a full duplex call.
 */
public class UpgradeToFullDuplex implements PacketExtension {
    public static final String ELEMENT_NAME = "upgrade-fd";

    private final String mSid;

    public UpgradeToFullDuplex(String sid) {
        mSid = sid;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='omic1' sid='")
                .append(StringUtils.escapeForXML(mSid)).append("'");
        // Padding applies only when Omicron.sBloatedOmicronMsgLength is positive. The random count
        // is that length minus the text so far minus 3; e.g. 100 with a 30-character prefix adds
        // 67 characters, and a count below 1 gives random=''.
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            buf.append(" random='").append(StringUtils.randomString(
                    Omicron.sBloatedOmicronMsgLength - buf.length() - 3)).append("'");
        }
        return buf.append("/>").toString();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }
}
