/*
 * Turns a comma separated address list into one addresses element, with a to-address for each
 * entry.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

/**
 * Extended stanza addressing (XEP-0033): the server copies the message to each address of the
 * comma separated list.
 */
public class MulticastMessageExtension implements PacketExtension {
    public static final String ELEMENT_NAME = "addresses";
    public static final String NAMESPACE = "http://jabber.org/protocol/address";

    /**
     * Must be non-null, since toXML splits it directly.
     */
    private final String mAddresses;

    public MulticastMessageExtension(String addressesAsCsl) {
        mAddresses = addressesAsCsl;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAMESPACE).append("'>");
        // Entries are trimmed and empty ones are skipped. For example, "a, ,b," yields two address
        // elements, for a and for b, and an empty list yields an empty addresses element.
        for (String address : mAddresses.split(",")) {
            if (!address.trim().isEmpty()) {
                buf.append("<address type='to' jid='")
                        .append(StringUtils.escapeForXML(address.trim())).append("'/>");
            }
        }
        return buf.append("</").append(ELEMENT_NAME).append(">").toString();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
