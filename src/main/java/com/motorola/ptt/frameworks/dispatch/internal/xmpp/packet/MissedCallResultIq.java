package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Acknowledges a missed-calls IQ with a JSON text (the conversation id), to its sender with the
 * same id.
 */
public class MissedCallResultIq extends IQ {
    private final String mData;

    public MissedCallResultIq(MissedCallReceivedIq received, String data) {
        setType(Type.RESULT);
        // The same packet id, with from and to swapped, sends the result back to the sender of the
        // request.
        setPacketID(received.getPacketID());
        setFrom(received.getTo());
        setTo(received.getFrom());
        mData = data;
    }

    @Override
    public String getChildElementXML() {
        // No serverCurrentDate is written in the reply.
        return "<" + MissedCallReceivedIq.ELEMENT_NAME + " xmlns='"
                + MissedCallReceivedIq.NAMESPACE + "'>" + StringUtils.escapeForXML(mData) + "</"
                + MissedCallReceivedIq.ELEMENT_NAME + ">";
    }
}
