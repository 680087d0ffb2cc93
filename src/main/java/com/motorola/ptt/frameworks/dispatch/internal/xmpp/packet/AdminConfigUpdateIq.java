/*
 * Models an admin-config-update request in the omic1 namespace, carrying a command and an
 * execution id. The nested Provider builds it from incoming XML, and getChildElementXML writes
 * both values back as attributes of an empty element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class AdminConfigUpdateIq extends IQ {
    public static final String ELEMENT_NAME = "admin-config-update";
    public String command;
    public String executionId;

    @Override
    public String getChildElementXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' command='" + command + "' executionId='"
                + executionId + "' />";
    }

    public String getExecutionId() {
        return executionId;
    }

    public static class Provider implements IQProvider {
        /**
         * Reads command and executionId from the current start tag. It then advances the parser to
         * the matching admin-config-update end tag, so the caller resumes after this element and
         * any child content is skipped.
         */
        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
            if (!xmlPullParser.getNamespace().equals("omic1")) { // Security check
                throw new Exception("Not an Omicron packet");
            }
            AdminConfigUpdateIq adminConfigUpdateIq = new AdminConfigUpdateIq();
            // XmlPullParser.getAttributeValue returns null for a missing attribute, so either
            // field may be null.
            adminConfigUpdateIq.command = xmlPullParser.getAttributeValue("", "command");
            adminConfigUpdateIq.executionId = xmlPullParser.getAttributeValue("",
                    "executionId");
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if ((eventType == XmlPullParser.END_TAG)) {
                    if (xmlPullParser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return adminConfigUpdateIq;
        }
    }
}
