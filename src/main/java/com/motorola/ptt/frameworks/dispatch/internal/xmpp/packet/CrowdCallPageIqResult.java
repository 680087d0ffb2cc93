/*
 * Builds the reply to a received CrowdCallPageIq. The constructor turns the page into a RESULT
 * that reuses its packet ID, swaps its from and to addresses and copies its session ID. It then
 * stores the accept decision, the local address, an end reason and two capability flags, which
 * getChildElementXML renders as one self-closing cc-page2 element in the omic1 namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

public class CrowdCallPageIqResult extends IQ {
    public static final String ELEMENT_NAME = "cc-page2";

    public final boolean accept;
    public final String reflexiveAddress;
    public final String sid;
    public final String callEndReason;
    final private boolean encryptionCapable;
    final private boolean recordingCall;

    public CrowdCallPageIqResult(CrowdCallPageIq packet, boolean accept,
            String localSession, String callEndReason, boolean encryptionCapable,
            boolean recordingCall) {
        setType(Type.RESULT);
        // Reusing the page's packet ID and swapping from and to lets the sender match this result
        // to its request.
        setPacketID(packet.getPacketID());
        setFrom(packet.getTo());
        setTo(packet.getFrom());
        // The local session string is sent under the ip attribute.
        reflexiveAddress = localSession;
        sid = packet.sid;
        this.accept = accept;
        this.callEndReason = callEndReason;
        this.encryptionCapable = encryptionCapable;
        this.recordingCall = recordingCall;
    }

    @Override
    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();

        sb.append("<").append(CrowdCallPageIqResult.ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(escapeXml(this.sid)).append("'");
        sb.append(" accept='").append(this.accept).append("'");
        sb.append(" ip='").append(escapeXml(this.reflexiveAddress)).append("'");
        sb.append(" reason='").append(escapeXml(this.callEndReason)).append("'");
        sb.append(" encryption-support='").append(this.encryptionCapable).append("'");
        sb.append(" local-recording='").append(this.recordingCall).append("'");
        sb.append(" />");

        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
