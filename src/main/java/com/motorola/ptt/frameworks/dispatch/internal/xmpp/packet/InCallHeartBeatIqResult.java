package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Answer to an in-call check for the session that is still up here.
 */
public class InCallHeartBeatIqResult extends IQ {
    private final String mSid;

    public InCallHeartBeatIqResult(String sid) {
        setType(Type.RESULT);
        mSid = sid;
    }

    @Override
    public String getChildElementXML() {
        // The reply reuses the ping element name and omic1 namespace of the request it answers.
        return "<" + InCallHeartBeatIq.ELEMENT_NAME + " xmlns='omic1' sid='"
                + StringUtils.escapeForXML(mSid) + "' />";
    }
}
