/*
 * Reuses the cc-page2 answer's serialization and changes only its element name.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

/**
 * Answer to a cc-page-rejoin, with the same fields as the answer to a cc-page2.
 */
public class RejoinCrowdCallPageIqResult extends CrowdCallPageIqResult {
    public static final String ELEMENT_NAME = "cc-page-rejoin";

    public RejoinCrowdCallPageIqResult(CrowdCallPageIq packet, boolean accept,
            String localSession, String callEndReason, boolean encryptionCapable,
            boolean recordingCall) {
        super(packet, accept, localSession, callEndReason, encryptionCapable, recordingCall);
    }

    @Override
    public String getChildElementXML() {
        // replaceFirst renames just the first occurrence of the parent's opening tag, so every
        // attribute the parent writes is kept unchanged.
        return super.getChildElementXML()
                .replaceFirst("<" + CrowdCallPageIqResult.ELEMENT_NAME, "<" + ELEMENT_NAME);
    }
}
