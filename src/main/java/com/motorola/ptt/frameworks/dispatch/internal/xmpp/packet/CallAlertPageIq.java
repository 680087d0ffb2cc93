/*
 * Represents an incoming call alert page, under either the ca-page or ca-page-omg element name,
 * carrying an originator, session id, track id and server timestamp. The Provider fills the fields
 * from the parser and records in name which element name arrived. getChildElementXML writes the
 * fields back under that same name, and CallAlertPageIqResult copies it too.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.frameworks.logger.OLog;

import org.xmlpull.v1.XmlPullParser;

public class CallAlertPageIq extends IQ {
    public static final String ELEMENT_NAME = "ca-page";
    public static final String ELEMENT_NAME_OMG = "ca-page-omg";
    private static final String TAG = CallAlertPageIq.class.getSimpleName();
    /**
     * Starts as ca-page and is switched to ca-page-omg only by the Provider, when that element is
     * parsed.
     */
    public String name = ELEMENT_NAME;
    public String sid;
    public String originator;
    private String trackId;
    /**
     * Stays 0 when the attribute is absent, and is set to the device's current time when the
     * attribute is present but not a valid long.
     */
    public long serverCurrentDate;

    public String getTrackId() {
        return trackId;
    }

    public String getChildElementXML() {
        return "<" + name + " xmlns='omic1' orig='" + originator
                + "' sid='" + sid + "' trackId='" + trackId + "' serverCurrentDate='"
                + serverCurrentDate + "'" + " />";
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
            if (!xmlPullParser.getNamespace().equals("omic1")) { // Security check
                throw new Exception("Not an Omicron packet");
            }
            CallAlertPageIq callAlertPageIq = new CallAlertPageIq();
            if (xmlPullParser.getName().equals(ELEMENT_NAME_OMG)) {
                callAlertPageIq.name = ELEMENT_NAME_OMG;
            }
            callAlertPageIq.sid = xmlPullParser.getAttributeValue("", "sid");
            callAlertPageIq.originator = xmlPullParser.getAttributeValue("", "orig");
            callAlertPageIq.trackId = xmlPullParser.getAttributeValue("", "trackId");
            String serverCurrentDateValue = xmlPullParser.getAttributeValue("", "serverCurrentDate");
            // Unlike AbstractCrowdIndicationIq, a missing attribute leaves the field at 0; only
            // unparsable text falls back to System.currentTimeMillis().
            if (serverCurrentDateValue != null) {
                try {
                    callAlertPageIq.serverCurrentDate = Long.parseLong(serverCurrentDateValue);
                } catch (NumberFormatException e) {
                    callAlertPageIq.serverCurrentDate = System.currentTimeMillis();
                    OLog.e(TAG, "Server current date is not valid!");
                }
            }
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if ((eventType == XmlPullParser.END_TAG)) {
                    // Either element name ends the loop, so the parser stops at the first end tag
                    // of either kind.
                    if (xmlPullParser.getName().equals(ELEMENT_NAME)
                            || xmlPullParser.getName().equals(ELEMENT_NAME_OMG)) {
                        done = true;
                    }
                }
            }
            return callAlertPageIq;
        }
    }
}
