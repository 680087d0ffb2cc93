package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

/**
 * Chat state carried with a message; XMPP_CHAT_NONE means the message had no chat state extension.
 */
public enum XmppMessageState {
    XMPP_CHAT_NONE, /* No chat state message extension included */
    XMPP_CHAT_ACTIVE, /* Active */
    XMPP_CHAT_COMPOSING, /* Composing */
    XMPP_CHAT_PAUSED, /* Paused */
    XMPP_CHAT_INACTIVE, /* Inactive */
    XMPP_CHAT_GONE
    /* Gone */
}
