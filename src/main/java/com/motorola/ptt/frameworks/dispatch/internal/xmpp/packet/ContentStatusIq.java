/*
 * Models a content-status IQ in the ocontent1 namespace. It carries a delivery status such as the
 * DELIVERED or FAILED codes, the content type and ID, the user it applies to and two server
 * timestamps. The nested Provider builds an instance from the attributes of the current start tag
 * and then consumes events up to the matching end tag. getChildElementXML writes the same fields
 * back out as one self-closing element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class ContentStatusIq extends IQ {
    private static final String TAG = ContentStatusIq.class.getSimpleName();

    public static final String ELEMENT_NAME = "content-status";
    public static final String DELIVERED = "dlvr";
    public static final String FAILED = "fail";

    public String status;
    public String ctype;
    public String cid;
    public String forUser;
    public long serverCurrentDate;
    public long serverReceivingDate;

    public String getStatus() {
        return status;
    }

    public String getCid() {
        return cid;
    }

    public String getForUser() {
        return forUser;
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The parser must sit on the content-status start tag. Any other namespace aborts
            // parsing with an exception rather than returning a partial packet.
            if (!parser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            ContentStatusIq mp = new ContentStatusIq();

            mp.status = parser.getAttributeValue("", "status");
            mp.ctype = parser.getAttributeValue("", "ctype");
            mp.cid = parser.getAttributeValue("", "cid");
            mp.forUser = parser.getAttributeValue("", "for");

            String currentTime  = parser.getAttributeValue("", "serverCurrentDate");
            String receivingTime  = parser.getAttributeValue("", "serverReceivingDate");
            // Both timestamps stay 0 when their attribute is absent. The local clock is read once,
            // so two malformed values fall back to the same instant. For example,
            // serverCurrentDate='abc' becomes this time in milliseconds and an error is logged.
            long localTime = System.currentTimeMillis();

            if (currentTime != null) {
                try {
                    mp.serverCurrentDate = Long.parseLong(currentTime);
                } catch (NumberFormatException e) {
                    mp.serverCurrentDate = localTime;
                    OLog.e(TAG, "Server current date for content is not valid!");
                }
            }

            if (receivingTime != null) {
                try {
                    mp.serverReceivingDate = Long.parseLong(receivingTime);
                } catch (NumberFormatException e) {
                    mp.serverReceivingDate = localTime;
                    OLog.e(TAG, "Server receiving date for content is not valid!");
                }
            }

            // Skips any nested content until the closing content-status tag, so the caller's
            // parser is left past this element.
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }

            return mp;
        }

    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append("ocontent1").append("'");
        sb.append(" status='").append(escapeXml(status)).append("'");
        sb.append(" ctype='").append(escapeXml(ctype)).append("'");
        sb.append(" cid='").append(escapeXml(cid)).append("'");
        sb.append(" for='").append(escapeXml(forUser)).append("'");
        // Timestamps are written as plain millisecond counts, so an attribute that was missing on
        // input comes out as '0' here.
        sb.append(" serverCurrentDate='").append(serverCurrentDate).append("'");
        sb.append(" serverReceivingDate='").append(serverReceivingDate).append("'");
        sb.append(" />");

        return sb.toString();
    }

    /**
     * Escapes markup characters such as < & and ' so a value cannot break out of the single-quoted
     * attributes built above.
     */
    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

}
