/*
 * Represents a crowd-delete indication in the omic1 namespace naming the crowd that was removed.
 * The nested Provider reads the crowd ID, the portal flag and the two server timestamp strings
 * from the start tag's attributes. getChildElementXML writes back only the crowd ID and portal
 * flag.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import org.xmlpull.v1.XmlPullParser;

public class CrowdDeletedIndicationIq extends AbstractCrowdIndicationIq {
    public static final String ELEMENT_NAME = "crowd-delete";
    private static final String NAMESPACE = "omic1";

    private String mCrowdId;

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdDeletedIndicationIq iq = new CrowdDeletedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            // Only the exact text true sets the inherited portal flag; any other value or a
            // missing attribute leaves it false.
            iq.mIsFromPortal = "true".equals(parser.getAttributeValue("", "isFromPortal"));
            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            return iq;
        }
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(NAMESPACE).append("'");
        // Timestamps are read on parsing but never written here, so they are lost when the packet
        // is re-serialized.
        sb.append(" isFromPortal='").append(mIsFromPortal ? "true" : "false").append("'");
        sb.append(" crowd-id='").append(escapeXml(this.mCrowdId)).append("'/>");
        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
