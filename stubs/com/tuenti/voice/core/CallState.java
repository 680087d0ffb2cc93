// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core;

/**
 * States of a Jingle (P2P) call reported to CallManager.handleCallStateChanged. The int passed is the ordinal.
 */
public enum CallState {
    SENT_INITIATE, RECEIVED_INITIATE, RECEIVED_REJECT, RECEIVED_BUSY, SENT_TERMINATE, RECEIVED_TERMINATE, DE_INIT;

    public static CallState fromInteger(int value) {
        return values()[value];
    }
}
