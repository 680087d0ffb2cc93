/*
 * Packet extension reporting the end of a call for session sid, with a code and a reason, in the
 * omic1 namespace. Its fields are set only by the nested Provider, which reads the three
 * attributes, and toXML writes them back into an empty end element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

public class CallEnd implements PacketExtension {
    public static final String ELEMENT_NAME = "end";
    private String sid;
    private String code;
    private String reason;

    @Override
    public String toXML() {
        // Values are inserted as they are, so a null field appears as the text null.
        return "<" + ELEMENT_NAME + " xmlns='omic1' sid='" + sid
                + "' code='" + code + "' reason='" + reason + "' />";
    }

    public String getSid() {
        return sid;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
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
        /**
         * Rejects other namespaces and copies sid, code and reason, each null if absent. It then
         * consumes events up to the end tag, leaving the parser past this element for the caller.
         */
        public PacketExtension parseExtension(XmlPullParser xmlPullParser) throws Exception {
            if (!xmlPullParser.getNamespace().equals("omic1")) { // Security check
                throw new Exception("Not an Omicron packet");
            }
            CallEnd callEnd = new CallEnd();
            callEnd.sid = xmlPullParser.getAttributeValue("", "sid");
            callEnd.code = xmlPullParser.getAttributeValue("", "code");
            callEnd.reason = xmlPullParser.getAttributeValue("", "reason");
            boolean done = false;
            while (!done) {
                int eventType = xmlPullParser.next();
                if ((eventType == XmlPullParser.END_TAG)) {
                    if (xmlPullParser.getName().equals(ELEMENT_NAME)) {
                        done = true;
                    }
                }
            }
            return callEnd;
        }
    }
}
