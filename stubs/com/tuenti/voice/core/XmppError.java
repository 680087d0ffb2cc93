// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core;

/**
 * Kinds of XMPP failure reported to ConnectionManager.handleXmppError. The int passed is the ordinal.
 */
public enum XmppError {
    STREAM, UNAUTHORIZED, DOCUMENT_CLOSED;

    public static XmppError fromInteger(int value) {
        return values()[value];
    }
}
