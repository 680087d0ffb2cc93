/*
 * Carries notice of a content item in the ocontent1 namespace: who sent it, its type and id, an
 * optional crowd id and metadata, and server timestamps. The Provider fills fields from the
 * content-page element's attributes and converts the two timestamps to longs. getChildElementXML
 * builds a content-page element from the fields. The set of attributes it writes differs from the
 * set the Provider reads.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class ContentPageIq extends IQ {
    public static final String ELEMENT_NAME = "content-page";
    private static final String TAG = ContentPageIq.class.getSimpleName();

    public String orig;
    public String ctype;
    public String cid;

    /**
     * Held as a string rather than a boolean and exposed through isForwarded() and setForwarded;
     * the Provider never sets it.
     */
    private String isForwarded;

    public String isAutoVoiceNotes;
    /**
     * Written to XML under the attribute name numberOfStreamedPTTs. The Provider never sets it, so
     * it stays 0 unless assigned directly.
     */
    public long numberOfStreamedPtts;

    private String jsonMetaData;
    private String mCrowdId;

    // Date in milliseconds on server side when the content was received
    private long serverReceivingDate;

    // Date in milliseconds on server side when the content was sent
    private long serverCurrentDate;

    public String getOrig() {
        return orig;
    }

    public String getContentType() {
        return ctype;
    }

    public String getCid() {
        return cid;
    }

    public long getServerCurrentDate() {
        return serverCurrentDate;
    }

    public long getServerReceivingDate() {
        return serverReceivingDate;
    }

    public String getJsonMetaData() {
        return jsonMetaData;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String isForwarded() {
        return isForwarded;
    }

    public void setForwarded(String isForwarded) {
        this.isForwarded = isForwarded;
    }

    /**
     * Unset string fields are appended as the text null, because StringBuilder.append does that
     * for a null String. crowdId is the only attribute left out when its value is null.
     */
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<");
        buf.append(ELEMENT_NAME);
        buf.append(" xmlns='");
        buf.append("ocontent1");
        buf.append("'");
        buf.append(" orig='");
        buf.append(orig);
        buf.append("'");
        buf.append(" ctype='");
        buf.append(ctype);
        buf.append("'");
        buf.append(" cid='");
        buf.append(cid);
        buf.append("'");
        buf.append(" isForwarded=");
        buf.append(isForwarded);
        buf.append("");
        buf.append(" isAutoVoiceNotes='");
        buf.append(isAutoVoiceNotes);
        buf.append("'");
        buf.append(" numberOfStreamedPTTs='");
        buf.append(numberOfStreamedPtts);
        buf.append("'");
        buf.append(" serverCurrentDate='");
        buf.append(serverCurrentDate);
        buf.append("'");
        buf.append(" serverReceivingDate='");
        buf.append(serverReceivingDate);
        buf.append("'");

        if (mCrowdId != null) {
            buf.append(" crowdId='");
            buf.append(mCrowdId);
            buf.append("'");
        }

        buf.append(" />");
        return buf.toString();
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
            if (!xmlPullParser.getNamespace().equals("ocontent1")) { // Security check
                throw new Exception("Not an Omicron Content packet");
            }
            ContentPageIq contentPageIq = new ContentPageIq();
            contentPageIq.orig = xmlPullParser.getAttributeValue("", "orig");
            contentPageIq.ctype = xmlPullParser.getAttributeValue("", "ctype");
            contentPageIq.cid = xmlPullParser.getAttributeValue("", "cid");

            // The metaData attribute is stored in jsonMetaData and returned by getJsonMetaData;
            // getChildElementXML does not write it.
            contentPageIq.jsonMetaData = xmlPullParser.getAttributeValue("", "metaData");

            contentPageIq.mCrowdId = xmlPullParser.getAttributeValue("", "crowdId");

            String serverCurrentDate = xmlPullParser.getAttributeValue("", "serverCurrentDate");
            String serverReceivingDate = xmlPullParser.getAttributeValue("", "serverReceivingDate");
            // Captured once, so both timestamps fall back to the same instant when unparsable. For
            // example, serverCurrentDate='abc' logs an error and stores this value, while an
            // absent attribute leaves its field at 0.
            long currentTise = System.currentTimeMillis();
            if (serverCurrentDate != null) {
                try {
                    contentPageIq.serverCurrentDate = Long.parseLong(serverCurrentDate);
                } catch (NumberFormatException e) {
                    contentPageIq.serverCurrentDate = currentTise;
                    OLog.e(TAG, "Server current date for attachment is not valid!");
                }
            }
            // Follows the same rules as serverCurrentDate: an absent attribute stays 0, and an
            // invalid one becomes the shared currentTise.
            if (serverReceivingDate != null) {
                try {
                    contentPageIq.serverReceivingDate = Long.parseLong(serverReceivingDate);
                } catch (NumberFormatException e) {
                    contentPageIq.serverReceivingDate = currentTise;
                    OLog.e(TAG, "Server receiving date for attachment is not valid!");
                }
            }

            // Skips everything up to the content-page end tag so the caller's parser continues
            // after this element.
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if ((eventType == XmlPullParser.END_TAG)) {
                    if (xmlPullParser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return contentPageIq;
        }
    }
}
