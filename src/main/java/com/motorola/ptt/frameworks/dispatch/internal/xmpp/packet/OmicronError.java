/*
 * Reads and writes the omicron-error extension, keeping code, reason and session id as the raw
 * attribute strings. Nothing here turns the code into a number, so callers that need the cause
 * must parse it themselves. A missing attribute leaves its field null.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.PacketExtensionProvider;

import org.xmlpull.v1.XmlPullParser;

/**
 * Application detail of an undefined-condition error: a decimal call end cause, its reason and
 * the session it ends.
 */
public class OmicronError implements PacketExtension {
    public static final String ELEMENT_NAME = "omicron-error";

    /**
     * Decimal text exactly as received, not checked here.
     */
    private String mCode;
    private String mReason;
    private String mSid;

    public String getCode() {
        return mCode;
    }

    public String getReason() {
        return mReason;
    }

    public String getSid() {
        return mSid;
    }

    @Override
    public String toXML() {
        return "<" + ELEMENT_NAME + " xmlns='omic1' code='" + StringUtils.escapeForXML(mCode)
                + "' reason='" + StringUtils.escapeForXML(mReason) + "' sid='"
                + StringUtils.escapeForXML(mSid) + "'/>";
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
            // Only omic1 elements are accepted, and this check runs before any attribute is read.
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }
            OmicronError error = new OmicronError();
            error.mCode = parser.getAttributeValue("", "code");
            error.mReason = parser.getAttributeValue("", "reason");
            error.mSid = parser.getAttributeValue("", "sid");
            return error;
        }
    }
}
