package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Acknowledgement for a crowd-update indication, echoing its id and crowd id to the sender.
 */
public class CrowdUpdatedIqResult extends IQ {
    public static final String ELEMENT_NAME = "crowd-update";

    private final String mCrowdId;

    public CrowdUpdatedIqResult(CrowdUpdatedIndicationIq packet) {
        setType(Type.RESULT);
        // The same id and swapped addresses let the sender match this result to its indication.
        setPacketID(packet.getPacketID());
        setFrom(packet.getTo());
        setTo(packet.getFrom());
        mCrowdId = packet.getCrowdId();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME).append(" xmlns='omic1'");
        // Pad the message with random text up to the configured length
        if (Omicron.sBloatedOmicronMsgLength > 0) {
            // Worked example: the prefix written so far is 27 characters, so a setting of 100 asks
            // for 70 random characters.
            sb.append(" random='").append(StringUtils.randomString(
                    Omicron.sBloatedOmicronMsgLength - sb.length() - 3)).append("'");
        }
        sb.append(" crowd-id='").append(StringUtils.escapeForXML(mCrowdId)).append("'/>");
        return sb.toString();
    }
}
