/*
 * Builds the floor-release extension: sid is fixed at construction, the channel stays the relay
 * transport unless setCallChannel runs, and toXML writes both.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Gives the floor of a call back; the channel is 1 on the relay or 0x80 over a P2P connection.
 */
public class ReleaseFloor implements PacketExtension {
    public static final String ELEMENT_NAME = "floor-release";

    private final String mSid;
    private int mCallChannel = OslConstants.TRANSPORT_TYPE_RELAY;

    public ReleaseFloor(String sid) {
        mSid = sid;
    }

    public void setCallChannel(int callChannel) {
        mCallChannel = callChannel;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='omic1' sid='")
                .append(StringUtils.escapeForXML(mSid)).append("' channel='")
                .append(mCallChannel).append("'");
        // Padding with a random attribute makes the whole element exactly sBloatedOmicronMsgLength
        // characters long. buf.length() is read after " random='" is appended, and the 3 leaves
        // room for the closing quote and "/>". For example, a length of 100 with 60 characters so
        // far gives 37 random ones.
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
