/*
 * Represents the cc-page2 page in the omic1 namespace that announces a crowd call. It adds a crowd
 * address, crowd version, track ID and optional binary encryption key to the session, relay and
 * originator fields inherited from OmicronPageIq. The nested Provider fills an instance from the
 * start tag's attributes and reads on to the matching end tag, and getChildElementXML writes the
 * same attributes back with the key as Base64 text. The rejoin flag is local state only: it is
 * never read from or written to XML, and parsing starts it as false.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCallPageIq extends OmicronPageIq {
    public static final String ELEMENT_NAME = "cc-page2";

    /**
     * Raw key bytes. Null means no key, which is written as an empty encryption-key attribute.
     */
    private byte[] mEncryptionKey;
    private boolean isRejoin;
    private String mCrowdAddress;
    private int mCrowdVersion;
    private String mTrackId;

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("omic1").append("'");
        sb.append(" sid='").append(escapeXml(this.sid)).append("'");
        sb.append(" rid='").append(escapeXml(this.rid)).append("'");
        sb.append(" relay='").append(escapeXml(this.omicronRelayServer)).append("'");
        sb.append(" orig='").append(escapeXml(this.originator)).append("'");
        sb.append(" crowd-id='").append(escapeXml(mCrowdAddress)).append("'");
        sb.append(" ver='").append(mCrowdVersion).append("'");
        sb.append(" trackId='").append(escapeXml(mTrackId)).append("'");

        // NO_WRAP keeps the Base64 text on one line inside the attribute; a 16-byte key becomes 24
        // characters.
        String encodedEnc = mEncryptionKey != null 
        		? Base64.encodeToString(mEncryptionKey, Base64.NO_WRAP) : "";
        sb.append(" encryption-key='").append(encodedEnc).append("'");

        sb.append(" />");

        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public boolean isRejoin() {
        return isRejoin;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public void setRejoin(boolean isRejoin) {
        this.isRejoin = isRejoin;
    }

    public String getCrowdAddress() {
        return mCrowdAddress;
    }

    public void setCrowdAddress(String crowdAddress) {
        this.mCrowdAddress = crowdAddress;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public void setCrowdVersion(int crowdVersion) {
        this.mCrowdVersion = crowdVersion;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCallPageIq iq = new CrowdCallPageIq();
            iq.isRejoin = false;

            iq.sid = parser.getAttributeValue("", "sid");
            iq.rid = parser.getAttributeValue("", "rid");
            // The orig attribute is passed through StringUtils.parseBareAddress before it is
            // stored as the originator.
            iq.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            iq.omicronRelayServer = parser
                    .getAttributeValue("", "relay");
            iq.mCrowdAddress = parser.getAttributeValue("",
                    "crowd-id");
            iq.mTrackId = parser.getAttributeValue("", "trackId");

            final String encEnc = parser.getAttributeValue("", "encryption-key");
            // An absent or empty attribute yields a null key, so the empty attribute that
            // getChildElementXML writes for a null key reads back as null.
            final byte[] encryptionKey = TextUtils.isEmpty(encEnc) ? null : Base64.decode(encEnc, Base64.DEFAULT);
            iq.mEncryptionKey = encryptionKey;

            try {
                // Integer.parseInt throws NumberFormatException for a missing (null) or
                // non-numeric ver, so either case stores -1.
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "ver"));
            } catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }

            // Read to end of IQ packet
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }
            return iq;
        }
    }

    /**
     * Sets an encryption key
     * @param enc the encryption key to set, may be null
     */
    public void setEncryptionKey(byte[] enc) {
        mEncryptionKey = enc;
    }

    public byte[] getEncryptionKey() {
        return mEncryptionKey;
    }

}
