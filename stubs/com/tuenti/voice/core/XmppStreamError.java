// Stand-in for the native XMPP + Jingle voice client (com.tuenti.voice), which no registry
// serves; written from the app's callers in XmppRil.
package com.tuenti.voice.core;

/**
 * Stream error conditions (RFC 6120) named in the error data of an XmppError.STREAM.
 */
public enum XmppStreamError {
    conflict, not_authorized, system_shutdown, undefined_condition;

    /** "not-authorized" gives not_authorized; an unknown condition gives undefined_condition. */
    public static XmppStreamError fromString(String condition) {
        for (XmppStreamError error : values()) {
            if (error.name().replace('_', '-').equals(condition)) {
                return error;
            }
        }
        return undefined_condition;
    }

    @Override
    public String toString() {
        return name().replace('_', '-');
    }
}
