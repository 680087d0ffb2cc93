/*
 * Models the cc-page-rejoin element in both directions: Provider reads its attributes into a new
 * instance, and getChildElementXML writes the same attribute names back. Most values, such as sid,
 * rid, relay server, originator, crowd address, version and key, live in CrowdCallPageIq, and only
 * the track id is held here. The constructor marks every instance as a rejoin, whether it was
 * parsed or built in code.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;
import android.util.Base64;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * A crowd call page (cc-page-rejoin) that brings this device back into a crowd call it was part
 * of; it carries the same fields as cc-page2 and is always a rejoin.
 */
public class RejoinCrowdCallPageIq extends CrowdCallPageIq {
    public static final String ELEMENT_NAME = "cc-page-rejoin";

    /**
     * Set only by Provider, so it is null for an instance built in code.
     */
    private String mTrackId;

    public RejoinCrowdCallPageIq() {
        setRejoin(true);
    }

    @Override
    public String getTrackId() {
        return mTrackId;
    }

    @Override
    public String getChildElementXML() {
        // A null key is written as an empty attribute, which Provider turns back into null, so a
        // missing key survives a write and a parse.
        byte[] key = getEncryptionKey();
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + StringUtils.escapeForXML(sid)
                + "' rid='" + StringUtils.escapeForXML(rid)
                + "' relay='" + StringUtils.escapeForXML(omicronRelayServer)
                + "' orig='" + StringUtils.escapeForXML(originator)
                + "' crowd-id='" + StringUtils.escapeForXML(getCrowdAddress())
                + "' ver='" + getCrowdVersion()
                + "' trackId='" + StringUtils.escapeForXML(mTrackId)
                + "' encryption-key='"
                + (key != null ? Base64.encodeToString(key, Base64.NO_WRAP) : "") + "' />";
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            RejoinCrowdCallPageIq iq = new RejoinCrowdCallPageIq();
            iq.sid = parser.getAttributeValue("", "sid");
            iq.rid = parser.getAttributeValue("", "rid");
            iq.omicronRelayServer = parser.getAttributeValue("", "relay");
            // The originator is kept in the form parseBareAddress gives, so later writes of orig
            // carry that form rather than the raw attribute.
            iq.originator = StringUtils.parseBareAddress(parser.getAttributeValue("", "orig"));
            iq.setCrowdAddress(parser.getAttributeValue("", "crowd-id"));
            iq.mTrackId = parser.getAttributeValue("", "trackId");
            String key = parser.getAttributeValue("", "encryption-key");
            iq.setEncryptionKey(TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.DEFAULT));
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric ver, and
            // -1 is stored instead of failing the whole parse.
            try {
                iq.setCrowdVersion(Integer.parseInt(parser.getAttributeValue("", "ver")));
            } catch (NumberFormatException e) {
                iq.setCrowdVersion(-1);
            }
            return iq;
        }
    }
}
