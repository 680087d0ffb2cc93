// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core.manager;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;

/**
 * Receives the Jingle call events of the voice client, and the stanzas it reads from the server.
 */
public abstract class CallManager {
    public abstract void handleCallError(int callError, long callId);

    /** state is a CallState ordinal. */
    public abstract void handleCallStateChanged(int state, String remoteJid, long callId);

    public abstract void handleCallTrackerId(long callId, String callTrackerId);

    public abstract void handleMissedPrivateCall(String targetJid);

    /**
     * A stanza read from the server; packetToken is the token its request was sent with, or -1.
     * The app's packet layer parses it and hands it to its listeners.
     */
    public void processPacket(String stanza, int packetToken) {
        PacketManager.getInstance().processPacket(stanza, packetToken);
    }
}
