/*
 * Holds the server's answer to a private call request. Provider reads the pc element's attributes
 * into the fields, the getters expose them to the caller, and getChildElementXML writes them back
 * under the same names, so a parsed result can be written again. There are no setters, so only
 * Provider fills in values; otherwise the strings and the key are null and both flags are false.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's answer to a private call request: the session id, the relay call id (a decimal
 * number), the track id, whether the call is full duplex and may use a P2P channel, and the media
 * key.
 */
public class StartOneToOneIqResult extends IQ {
    public static final String ELEMENT_NAME = "pc";

    private String mSid;
    private String mRid;
    private String mTrackId;
    private boolean mFullDuplex;
    private boolean mP2pAllowed;
    private byte[] mEncryptionKey;

    public String getSid() {
        return mSid;
    }

    public String getRid() {
        return mRid;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public boolean getFD() {
        return mFullDuplex;
    }

    public boolean isP2pAllowed() {
        return mP2pAllowed;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    @Override
    public String getChildElementXML() {
        // NO_WRAP keeps the Base64 key on one line in the attribute, and a null key is written as
        // an empty one.
        String key = (mEncryptionKey != null)
                ? Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP) : "";
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(mSid)
                + "' rid='" + StringUtils.escapeForXML(mRid)
                + "' trackId='" + StringUtils.escapeForXML(mTrackId)
                + "' fd='" + mFullDuplex + "' p2p='" + mP2pAllowed
                + "' encryption-key='" + key + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The namespace is checked before any attribute is read, so an element in another
            // namespace fails the parse with an Exception.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartOneToOneIqResult iq = new StartOneToOneIqResult();
            iq.mSid = parser.getAttributeValue("", "sid");
            iq.mRid = parser.getAttributeValue("", "rid");
            iq.mTrackId = parser.getAttributeValue("", "trackId");
            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing fd or
            // p2p, or text such as "1", reads as false.
            iq.mFullDuplex = Boolean.parseBoolean(parser.getAttributeValue("", "fd"));
            iq.mP2pAllowed = Boolean.parseBoolean(parser.getAttributeValue("", "p2p"));
            String key = parser.getAttributeValue("", "encryption-key");
            iq.mEncryptionKey = TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.DEFAULT);
            return iq;
        }
    }
}
