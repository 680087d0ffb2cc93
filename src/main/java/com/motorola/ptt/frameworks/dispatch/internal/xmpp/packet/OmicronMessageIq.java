/*
 * Carries one text message in both directions. Setters prepare an outgoing message and
 * getChildElementXML writes it, while the Provider fills the fields from an incoming
 * omicron-message element. The optional attributes target, crowdId and isForwarded are written
 * only when set, and both server dates only when the current date is nonzero. On parse, missing
 * dates are replaced with the local clock rather than 0.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * A text message (omicron-message) with its content id, Base64 text, originator, target or crowd,
 * the forwarded flag ("true"/"false") and the server's dates.
 */
public class OmicronMessageIq extends IQ {
    public static final String ELEMENT_NAME = "omicron-message";

    private String mCid;
    private String mMessage;
    private String mOriginator;
    private String mTarget;
    private String mCrowdId;
    /**
     * Kept as the raw attribute text, so isForwarded returns a String such as "true" rather than a
     * boolean.
     */
    private String mForwarded;
    /**
     * Zero on a message built here, which getChildElementXML treats as having no dates. The
     * Provider sets it on received messages.
     */
    private long mServerCurrentDate;
    private long mServerReceivingDate;

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getOriginator() {
        return mOriginator;
    }

    public void setOriginator(String originator) {
        mOriginator = originator;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public void setCrowdId(String crowdId) {
        mCrowdId = crowdId;
    }

    public String isForwarded() {
        return mForwarded;
    }

    public void setForwarded(String forwarded) {
        mForwarded = forwarded;
    }

    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }

    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='omic1' cid='")
                .append(StringUtils.escapeForXML(mCid)).append("' orig='")
                .append(StringUtils.escapeForXML(mOriginator)).append("'");
        // target and crowdId are optional and independent of each other. Nothing requires either
        // one, and nothing stops both from being written.
        if (mTarget != null) {
            buf.append(" target='").append(StringUtils.escapeForXML(mTarget)).append("'");
        }
        if (mCrowdId != null) {
            buf.append(" crowdId='").append(StringUtils.escapeForXML(mCrowdId)).append("'");
        }
        if (mForwarded != null) {
            buf.append(" isForwarded='").append(StringUtils.escapeForXML(mForwarded)).append("'");
        }
        // Both dates depend on the current date. A nonzero receiving date on its own is not
        // written, and a set current date also writes the receiving date, even when that is 0.
        if (mServerCurrentDate != 0) {
            buf.append(" serverCurrentDate='").append(mServerCurrentDate)
                    .append("' serverReceivingDate='").append(mServerReceivingDate).append("'");
        }
        // The message attribute is written last and escaped. Its text is passed on as given, with
        // no decoding.
        return buf.append(" message='").append(StringUtils.escapeForXML(mMessage))
                .append("' />").toString();
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronMessageIq iq = new OmicronMessageIq();
            iq.mCid = parser.getAttributeValue("", "cid");
            iq.mOriginator = parser.getAttributeValue("", "orig");
            iq.mTarget = parser.getAttributeValue("", "target");
            iq.mCrowdId = parser.getAttributeValue("", "crowdId");
            iq.mForwarded = parser.getAttributeValue("", "isForwarded");
            // Read as given. This class does no Base64 decoding.
            iq.mMessage = parser.getAttributeValue("", "message");
            // After a parse the current date is never 0, so writing a parsed message back always
            // includes both date attributes.
            iq.mServerCurrentDate = parseDate(parser.getAttributeValue("", "serverCurrentDate"));
            iq.mServerReceivingDate =
                    parseDate(parser.getAttributeValue("", "serverReceivingDate"));
            return iq;
        }

        /** A missing or invalid date falls back to the local clock. */
        private static long parseDate(String date) {
            // parseLong also throws NumberFormatException for null, so a missing attribute gets
            // the same fallback: the current time in milliseconds since the epoch.
            try {
                return Long.parseLong(date);
            } catch (NumberFormatException e) {
                return System.currentTimeMillis();
            }
        }
    }
}
