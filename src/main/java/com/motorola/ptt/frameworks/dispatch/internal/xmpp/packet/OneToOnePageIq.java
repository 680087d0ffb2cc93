/*
 * IQ payload for a private call page. Provider builds one from a pc-page or pc-page-omg element
 * and keeps the element name, so getChildElementXML writes back the same tag. The fields inherited
 * from OmicronPageIq (sid, rid, relay server and originator) are parsed and written together with
 * the track id, the full duplex and peer-to-peer flags and a Base64 encryption key. Pending and
 * accepted are never parsed or written; callers set them afterwards.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Private call page in the omic1 namespace (pc-page, or pc-page-omg from a gateway); fd marks a
 * full duplex call.
 */
public class OneToOnePageIq extends OmicronPageIq {
    public static final String ELEMENT_NAME = "pc-page";
    public static final String ELEMENT_NAME_OMG = "pc-page-omg";

    /**
     * Defaults to pc-page for pages built locally. Provider replaces it with the tag name it is
     * parsing.
     */
    public String name = ELEMENT_NAME;
    public boolean fullDuplex;
    private String mTrackId;
    private boolean mP2pAllowed;
    private byte[] mEncryptionKey;

    // Local state, not written to XML: the page waits for the user (pending) and was accepted.
    private boolean mPending;
    private boolean mAccepted;

    public String getTrackId() {
        return mTrackId;
    }

    public boolean isP2pAllowed() {
        return mP2pAllowed;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    public boolean isPending() {
        return mPending;
    }

    public void setPending(boolean pending) {
        mPending = pending;
    }

    public boolean wasAccepted() {
        return mAccepted;
    }

    public void setAccepted(boolean accepted) {
        mAccepted = accepted;
    }

    @Override
    public String getChildElementXML() {
        // A null key is written as an empty attribute, which Provider reads back as null, so a
        // missing key survives the round trip. NO_WRAP keeps the encoded value on one line.
        String key = (mEncryptionKey != null)
                ? Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP) : "";
        // The key is left unescaped because Base64 output contains no XML-special characters. fd
        // and p2p are written as the literal text true or false.
        return "<" + name + " xmlns='omic1' sid='" + StringUtils.escapeForXML(sid)
                + "' rid='" + StringUtils.escapeForXML(rid)
                + "' relay='" + StringUtils.escapeForXML(omicronRelayServer)
                + "' orig='" + StringUtils.escapeForXML(originator)
                + "' trackId='" + StringUtils.escapeForXML(mTrackId)
                + "' fd='" + fullDuplex + "' p2p='" + mP2pAllowed
                + "' encryption-key='" + key + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OneToOnePageIq iq = new OneToOnePageIq();
            // The name comes from the current tag, so the parser must be on the page start tag.
            // Unlike FloorStatus, this returns without moving past that tag.
            iq.name = parser.getName();
            iq.sid = parser.getAttributeValue("", "sid");
            iq.rid = parser.getAttributeValue("", "rid");
            iq.omicronRelayServer = parser.getAttributeValue("", "relay");
            // The originator is stored in the bare form returned by parseBareAddress, so it can
            // differ from the orig text that was received.
            iq.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            iq.mTrackId = parser.getAttributeValue("", "trackId");
            // Boolean.parseBoolean treats a missing attribute or any text other than "true", in
            // any letter case, as false.
            iq.fullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            iq.mP2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p"));
            String key = parser.getAttributeValue("", "encryption-key");
            // An absent or empty key gives null rather than an empty array. Base64.decode throws
            // IllegalArgumentException on text that is not valid Base64.
            iq.mEncryptionKey = TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.DEFAULT);
            return iq;
        }
    }
}
