// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core.manager;

/**
 * Receives the connection events of the voice client.
 */
public abstract class ConnectionManager {
    /** error is an XmppError ordinal; errorData names the stream error condition, if any. */
    public abstract void handleXmppError(int error, String errorData);

    /** error 0 means the server closed the socket. */
    public abstract void handleXmppSocketClose(int error);

    /** state is an XmppState ordinal. */
    public abstract void handleXmppStateChanged(int state);

    /** type 1: data was read from the socket. */
    public abstract void handleLibjingleWakelock(int type);

    public abstract void handleP2pCandidatesReady(boolean isReady, String jid, long callId);
}
