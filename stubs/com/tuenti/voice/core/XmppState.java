// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core;

/**
 * State of the XMPP stream as reported to ConnectionManager.handleXmppStateChanged. The int passed is the ordinal.
 */
public enum XmppState {
    NONE, START, OPENING, OPEN, CLOSED;

    public static XmppState fromInteger(int value) {
        return values()[value];
    }
}
