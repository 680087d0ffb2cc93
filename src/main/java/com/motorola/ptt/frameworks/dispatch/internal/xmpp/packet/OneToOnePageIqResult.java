/*
 * Builds the result IQ that answers a received OneToOnePageIq. The constructor copies the page's
 * packet id, swaps its from and to addresses, and keeps the page's element name and sid.
 * getChildElementXML then writes every answer field as an attribute of one self-closing element in
 * the omic1 namespace. The shorter constructor only fills in OslConstants.TRANSPORT_TYPE_NONE as
 * the channel and hands over to the full one. All fields are final, so an answer is fixed once
 * built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Answer to a private call page, addressed back to its sender with the page's id and element
 * name; code and reason tell why a page was refused (0 and "" when accepted).
 */
public class OneToOnePageIqResult extends IQ {
    private final String mName;
    private final String mSid;
    private final boolean mAccept;
    private final String mReflexiveAddress;
    private final String mRtpPort;
    private final int mCode;
    private final String mReason;
    private final int mCallChannel;
    private final boolean mEncryptionCapable;
    private final boolean mRecordingCall;

    public OneToOnePageIqResult(OneToOnePageIq page, boolean accept, String reflexiveAddress,
            String rtpPort, int code, String reason, boolean encryptionCapable,
            boolean recordingCall) {
        this(page, accept, reflexiveAddress, rtpPort, code, reason, OslConstants.TRANSPORT_TYPE_NONE, encryptionCapable,
                recordingCall);
    }

    /** A callChannel below 0 is left out of the answer. */
    public OneToOnePageIqResult(OneToOnePageIq page, boolean accept, String reflexiveAddress,
            String rtpPort, int code, String reason, int callChannel, boolean encryptionCapable,
            boolean recordingCall) {
        setType(Type.RESULT);
        // Keeping the page's packet id lets the sender match this result to its page, and the
        // swapped addresses send it back the way the page came.
        setPacketID(page.getPacketID());
        setFrom(page.getTo());
        setTo(page.getFrom());
        mName = page.name;
        mSid = page.sid;
        mAccept = accept;
        mReflexiveAddress = reflexiveAddress;
        mRtpPort = rtpPort;
        mCode = code;
        mReason = reason;
        mCallChannel = callChannel;
        mEncryptionCapable = encryptionCapable;
        mRecordingCall = recordingCall;
    }

    @Override
    public String getChildElementXML() {
        // The element name is the page's own name and is written unescaped, while every string
        // attribute passes through escapeForXML; booleans print as true or false, and code and
        // channel print in decimal.
        return "<" + mName + " xmlns='omic1' sid='" + StringUtils.escapeForXML(mSid)
                + "' accept='" + mAccept + "' ip='" + StringUtils.escapeForXML(mReflexiveAddress)
                + "' port='" + StringUtils.escapeForXML(mRtpPort) + "' code='" + mCode
                + "' reason='" + StringUtils.escapeForXML(mReason) + "'"
                + (mCallChannel >= 0 ? " channel='" + mCallChannel + "'" : "")
                + " encryption-support='" + mEncryptionCapable
                + "' local-recording='" + mRecordingCall + "' />";
    }
}
