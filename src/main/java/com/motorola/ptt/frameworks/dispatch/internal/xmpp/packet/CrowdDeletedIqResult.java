/*
 * Builds the RESULT reply to a CrowdDeletedIndicationIq, reusing its packet ID, swapping from and
 * to, and echoing its crowd ID in a self-closing crowd-delete element in the omic1 namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

public class CrowdDeletedIqResult extends IQ {
    public static final String ELEMENT_NAME = "crowd-delete";

    private final String mCrowdId;

    public CrowdDeletedIqResult(CrowdDeletedIndicationIq packet) {
        setType(Type.RESULT);
        setPacketID(packet.getPacketID());
        setFrom(packet.getTo());
        setTo(packet.getFrom());
        this.mCrowdId = packet.getCrowdId();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(CrowdDeletedIqResult.ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");

        // Pad the message with random text up to the configured length
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            // Same padding rule as the crowd-create result. The prefix <crowd-delete xmlns='omic1'
            // random=' is also 36 characters, so a configured length of 100 requests 61 random
            // characters. A zero or negative length skips the attribute.
            sb.append(" random='").append(StringUtils.randomString(Omicron.sBloatedOmicronMsgLength - sb.length() - 3)).append("'");
        }

        sb.append(" crowd-id='").append(escapeXml(this.mCrowdId)).append("'");
        sb.append("/>");
        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
