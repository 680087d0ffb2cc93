// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core;

/**
 * Jingle call errors reported to CallManager.handleCallError. The int passed is the ordinal.
 */
public enum CallError {
    NONE;

    public static CallError fromInteger(int value) {
        return values()[value];
    }
}
