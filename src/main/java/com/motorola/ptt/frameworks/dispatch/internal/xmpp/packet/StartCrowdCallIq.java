/*
 * Setters fill the fields, and getChildElementXML writes them all as attributes of one cc element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Request to start a call (cc) with the members of a crowd, naming the crowd version this device
 * holds.
 */
public class StartCrowdCallIq extends IQ {
    public static final String ELEMENT_NAME = "cc";

    private String mCrowdId;
    /**
     * Written as a plain decimal in the ver attribute, and 0 when never set.
     */
    private int mCrowdVersion;
    private String mRelayServer;
    private String mReflexiveAddress;
    /**
     * Both flags are concatenated as the words true or false, e.g. encryption-support='true'; an
     * unset flag writes false.
     */
    private boolean mEncryptionCapable;
    private boolean mRecordingCall;

    public void setCrowdId(String crowdId) {
        mCrowdId = crowdId;
    }

    public void setCrowdVersion(int crowdVersion) {
        mCrowdVersion = crowdVersion;
    }

    public void setRelayServer(String relayServer) {
        mRelayServer = relayServer;
    }

    public void setReflexiveAddress(String reflexiveAddress) {
        mReflexiveAddress = reflexiveAddress;
    }

    public void setEncryptionCapable(boolean encryptionCapable) {
        mEncryptionCapable = encryptionCapable;
    }

    public void setRecordingCall(boolean recordingCall) {
        mRecordingCall = recordingCall;
    }

    @Override
    public String getChildElementXML() {
        // String fields are escaped; the reflexive address goes in ip and the relay server in
        // relay, in this fixed attribute order.
        return "<" + ELEMENT_NAME + " xmlns='omic1' crowd-id='"
                + StringUtils.escapeForXML(mCrowdId) + "' ver='" + mCrowdVersion
                + "' ip='" + StringUtils.escapeForXML(mReflexiveAddress)
                + "' relay='" + StringUtils.escapeForXML(mRelayServer)
                + "' encryption-support='" + mEncryptionCapable
                + "' local-recording='" + mRecordingCall + "' />";
    }
}
