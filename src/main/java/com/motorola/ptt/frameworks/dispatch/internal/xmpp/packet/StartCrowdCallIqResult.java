/*
 * Holds the server's answer to a crowd call request. Provider fills every field from the
 * attributes of the cc element, the getters hand them to the caller, and getChildElementXML writes
 * them back under the same attribute names. Only Provider sets the fields, so an instance made any
 * other way has them all null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * The server's answer to a crowd call request: session id, relay call id (decimal), track id and
 * media key.
 */
public class StartCrowdCallIqResult extends IQ {
    public static final String ELEMENT_NAME = "cc";

    private String mSid;
    private String mRid;
    private String mTrackId;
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

    /**
     * The array itself is returned, not a copy, so a caller that changes it changes this result.
     */
    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

    @Override
    public String getChildElementXML() {
        // NO_WRAP keeps the Base64 text on one line inside the attribute; a null key becomes an
        // empty attribute.
        String key = (mEncryptionKey != null)
                ? Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP) : "";
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(mSid)
                + "' rid='" + StringUtils.escapeForXML(mRid)
                + "' trackId='" + StringUtils.escapeForXML(mTrackId)
                + "' encryption-key='" + key + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            StartCrowdCallIqResult iq = new StartCrowdCallIqResult();
            iq.mSid = parser.getAttributeValue("", "sid");
            iq.mRid = parser.getAttributeValue("", "rid");
            iq.mTrackId = parser.getAttributeValue("", "trackId");
            String key = parser.getAttributeValue("", "encryption-key");
            // An empty or missing attribute gives a null key, not an empty array, matching how
            // getChildElementXML writes null.
            iq.mEncryptionKey = TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.DEFAULT);
            return iq;
        }
    }
}
