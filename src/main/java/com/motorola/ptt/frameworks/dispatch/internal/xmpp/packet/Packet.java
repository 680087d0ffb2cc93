package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the stanzas the app sends and receives: addresses, id, error, extensions, and the
 * packet token that ties an answer to the request the voice client sent with that token.
 */
public abstract class Packet {
    /** Set when the voice client gave up waiting for the answer to this packet's request. */
    public boolean timedOut = false;

    private String mPacketID;
    private String mTo;
    private String mFrom;
    private XMPPError mError;
    /**
     * -1 means no known request. PacketManager sets the token on every packet it parses.
     */
    private int mPacketToken = -1;
    /**
     * A copy-on-write list, so iterating in toXML or getExtension never throws
     * ConcurrentModificationException even if an extension is added meanwhile.
     */
    private final List<PacketExtension> mExtensions = new CopyOnWriteArrayList<PacketExtension>();

    public String getPacketID() {
        return mPacketID;
    }

    public void setPacketID(String packetID) {
        mPacketID = packetID;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public XMPPError getError() {
        return mError;
    }

    public void setError(XMPPError error) {
        mError = error;
    }

    public int getPacketToken() {
        return mPacketToken;
    }

    public void setPacketToken(int packetToken) {
        mPacketToken = packetToken;
    }

    public Collection<PacketExtension> getExtensions() {
        // A read-only view; extensions are added only through addExtension.
        return Collections.unmodifiableList(mExtensions);
    }

    /** The first extension whose getNamespace() is the given namespace, or null. */
    public PacketExtension getExtension(String namespace) {
        for (PacketExtension extension : mExtensions) {
            // namespace must be non-null, or this throws NullPointerException. An extension whose
            // getNamespace() is null never matches.
            if (namespace.equals(extension.getNamespace())) {
                return extension;
            }
        }
        return null;
    }

    public void addExtension(PacketExtension extension) {
        mExtensions.add(extension);
    }

    public abstract String toXML();

    /** The stanza's common attributes, each written only when set. */
    protected String getAttributesXML() {
        StringBuilder buf = new StringBuilder();
        // Each set attribute gets a leading space. For example, id "a1" with to "b" and from null
        // gives " id='a1' to='b'".
        appendAttribute(buf, "id", mPacketID);
        appendAttribute(buf, "to", mTo);
        appendAttribute(buf, "from", mFrom);
        return buf.toString();
    }

    protected String getExtensionsXML() {
        StringBuilder buf = new StringBuilder();
        for (PacketExtension extension : mExtensions) {
            buf.append(extension.toXML());
        }
        // The error, if any, is written after all extensions.
        if (mError != null) {
            buf.append(mError.toXML());
        }
        return buf.toString();
    }

    private static void appendAttribute(StringBuilder buf, String name, String value) {
        if (value != null) {
            buf.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value))
                    .append('\'');
        }
    }
}
