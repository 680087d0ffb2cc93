/*
 * Collects the parameters of a private call request through setters and writes them in
 * getChildElementXML as attributes of one pc element in the omic1 namespace. target and fullDuplex
 * are also public fields and may be set directly. Until their setters run, the channel is the
 * relay transport, the booleans are false and the strings are null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.OslConstants;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Request to start a private call (pc) with a target; the reflexive address and relay server are
 * known once the media binding completed.
 */
public class StartOneToOneIq extends IQ {
    public static final String ELEMENT_NAME = "pc";

    public String target;
    public boolean fullDuplex;
    private boolean mP2pCapable;
    private int mCallChannel = OslConstants.TRANSPORT_TYPE_RELAY;
    private boolean mEncryptionCapable;
    private boolean mRecordingCall;
    private String mReflexiveAddress;
    private String mRelayServer;

    public void setTarget(String target) {
        this.target = target;
    }

    public void setFullDuplex(boolean fullDuplex) {
        this.fullDuplex = fullDuplex;
    }

    public void setP2pCapable(boolean p2pCapable) {
        mP2pCapable = p2pCapable;
    }

    public void setCallChannel(int callChannel) {
        mCallChannel = callChannel;
    }

    public void setEncryptionCapable(boolean encryptionCapable) {
        mEncryptionCapable = encryptionCapable;
    }

    public void setRecordingCall(boolean recordingCall) {
        mRecordingCall = recordingCall;
    }

    public void setReflexiveAddress(String reflexiveAddress) {
        mReflexiveAddress = reflexiveAddress;
    }

    public void setRelayServer(String relayServer) {
        mRelayServer = relayServer;
    }

    @Override
    public String getChildElementXML() {
        // Every attribute is always written, unlike OneToOnePageIqResult, which leaves out a
        // negative channel. Strings go through escapeForXML, booleans print as true or false, and
        // the channel prints in decimal.
        return "<" + ELEMENT_NAME + " xmlns='omic1' target='" + StringUtils.escapeForXML(target)
                + "' fd='" + fullDuplex + "' p2p='" + mP2pCapable + "' channel='" + mCallChannel
                + "' ip='" + StringUtils.escapeForXML(mReflexiveAddress)
                + "' relay='" + StringUtils.escapeForXML(mRelayServer)
                + "' encryption-support='" + mEncryptionCapable
                + "' local-recording='" + mRecordingCall + "' />";
    }
}
