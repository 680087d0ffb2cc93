/*
 * Builds the result stanza answering a modify-page request, with the session id, accept flag, code
 * and reason written as attributes.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Answer to a modify-page request; a refusal carries a code and reason.
 */
public class ModifyPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "modify-page";

    private final String mSid;
    private final boolean mAccept;
    private final int mCode;
    private final String mReason;

    public ModifyPageIqResult(String sid, boolean accept) {
        // An answer without details writes code='0' and an empty reason.
        this(sid, accept, 0, "");
    }

    public ModifyPageIqResult(String sid, boolean accept, int code, String reason) {
        // Only the type is set here. No packet id and no addresses are taken from a request.
        setType(Type.RESULT);
        mSid = sid;
        mAccept = accept;
        mCode = code;
        mReason = reason;
    }

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(mSid)
                + "' accept='" + mAccept + "' code='" + mCode + "' reason='"
                + StringUtils.escapeForXML(mReason) + "' />";
    }
}
