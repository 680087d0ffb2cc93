/*
 * Carries one delivery status in both directions. Setters fill an outgoing status and toXML writes
 * cid, from, target and type, while the Provider also reads the two server dates. The dates are
 * read but never written, so a status built here goes out without them, and a parsed status
 * written back as XML loses them.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Delivery status of a text message: "ack" from the receiver (from) to the sender (target), and
 * "re-ack" back from the sender; the server adds its dates.
 */
public class OmicronMessageStatus implements PacketExtension {
    public static final String ELEMENT_NAME = "omicron-message-status";

    private String mCid;
    /**
     * Held in the extension's own from attribute, separate from the addresses of the stanza that
     * carries it.
     */
    private String mFrom;
    private String mTarget;
    /**
     * The raw type attribute, for example "ack" or "re-ack". It has no getter and its value is not
     * checked.
     */
    private String mAckType;
    private long mServerCurrentDate;
    /**
     * Like the current date, this falls back to the local clock when absent or not numeric.
     */
    private long mServerReceivingDate;

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public void setAckType(String ackType) {
        mAckType = ackType;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    @Override
    public String toXML() {
        // All four attributes are written every time, even for fields that were never set. The
        // server dates are left out.
        return "<" + ELEMENT_NAME + " xmlns='omic1' cid='" + StringUtils.escapeForXML(mCid)
                + "' from='" + StringUtils.escapeForXML(mFrom)
                + "' target='" + StringUtils.escapeForXML(mTarget)
                + "' type='" + StringUtils.escapeForXML(mAckType) + "'/>";
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return "omic1";
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronMessageStatus status = new OmicronMessageStatus();
            status.mCid = parser.getAttributeValue("", "cid");
            status.mFrom = parser.getAttributeValue("", "from");
            status.mTarget = parser.getAttributeValue("", "target");
            status.mAckType = parser.getAttributeValue("", "type");
            // A missing or non-numeric date does not fail the parse. It takes the time of parsing
            // instead.
            status.mServerCurrentDate = parseDate(parser.getAttributeValue("", "serverCurrentDate"));
            status.mServerReceivingDate =
                    parseDate(parser.getAttributeValue("", "serverReceivingDate"));
            return status;
        }

        /** A missing or invalid date falls back to the local clock. */
        private static long parseDate(String date) {
            // Same rule as OmicronMessageIq's parseDate: null and bad text both throw
            // NumberFormatException and get System.currentTimeMillis.
            try {
                return Long.parseLong(date);
            } catch (NumberFormatException e) {
                return System.currentTimeMillis();
            }
        }
    }
}
