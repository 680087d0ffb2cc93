/*
 * Represents a crowd-create indication in the omic1 namespace that describes a new crowd. It
 * carries the crowd's ID, alias, member list, owner, version, optional company ID and several
 * policy flags. The nested Provider reads all of these from the start tag's attributes and hands
 * the two server timestamp strings to setters on AbstractCrowdIndicationIq. getChildElementXML
 * writes the same attributes back.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;
import com.motorola.ptt.util.StringUtils;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class CrowdCreatedIndicationIq extends AbstractCrowdIndicationIq {
    public static final String ELEMENT_NAME = "crowd-create";
    private static final String NAMESPACE = "omic1";

    private String mCrowdId;
    private String mAlias;
    private List<String> mMembers;
    private String mOwner;
    private int mCrowdVersion;
    private Long mCompanyId;
    private boolean mIsExitRestricted;
    private boolean mIsBroadcast;
    private boolean mIsPttFeatureDisabled;

    /**
     * The raw comma-separated members text is kept next to the parsed list, so the XML is written
     * back with exactly the text that was received.
     */
    private String mMembersAsCsl;

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            if (!parser.getNamespace().equals("omic1")) {
                throw new Exception("Not an Omicron packet");
            }

            CrowdCreatedIndicationIq iq = new CrowdCreatedIndicationIq();

            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mAlias = parser.getAttributeValue("", "alias");
            iq.mMembersAsCsl = parser.getAttributeValue("", "members");
            iq.mMembers = StringUtils.cslToList(iq.mMembersAsCsl);
            iq.mOwner = parser.getAttributeValue("", "owner");
            try {
                // A missing or non-numeric version makes parseInt throw NumberFormatException and
                // is stored as -1.
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "version"));
            } catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }

            try {
                // Long.parseLong also fails on a missing attribute, leaving the company ID null.
                // isEnterprise is true only when a number was parsed.
                iq.mCompanyId = Long.parseLong(parser.getAttributeValue("", "companyId"));
            } catch (NumberFormatException e) {
                iq.mCompanyId = null;
            }

            // The wire flags are inverted. allowUserLeaveGroup='0' means exit is restricted, while
            // any other value or none leaves it unrestricted; allowNonAdminInteract='0' likewise
            // marks a broadcast crowd.
            iq.mIsExitRestricted = "0".equals(parser.getAttributeValue("", "allowUserLeaveGroup"));

            iq.mIsBroadcast = "0".equals(parser.getAttributeValue("", "allowNonAdminInteract"));

            // isFromPortal must be exactly true, and disablePttFeature exactly 1, to set their
            // flags; mIsFromPortal is inherited from the superclass.
            iq.mIsFromPortal = "true".equals(parser.getAttributeValue("", "isFromPortal"));

            iq.mIsPttFeatureDisabled = "1".equals(parser.getAttributeValue("", "disablePttFeature"));

            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            return iq;
        }
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getAlias() {
        return mAlias;
    }

    public List<String> getMembers() {
        return mMembers;
    }

    public String getOwner() {
        return mOwner;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public boolean isEnterprise() {
        return mCompanyId != null;
    }

    public boolean isExitRestricted() {
        return mIsExitRestricted;
    }

    public boolean isBroadcast() {
        return mIsBroadcast;
    }

    public boolean isPttFeatureDisabled() {
        return mIsPttFeatureDisabled;
    }
    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT_NAME);
        sb.append(" xmlns='").append(NAMESPACE).append("'");
        sb.append(" crowd-id='").append(escapeXml(this.mCrowdId)).append("'");
        sb.append(" alias='").append(escapeXml(this.mAlias)).append("'");
        sb.append(" members='").append(escapeXml(this.mMembersAsCsl)).append("'");
        sb.append(" owner='").append(escapeXml(this.mOwner)).append("'");
        // A null company ID is appended as the text null, which Long.parseLong rejects on reading,
        // so it parses back to null.
        sb.append(" companyId='").append(this.mCompanyId).append("'");
        // Inverts the parse rules, so a restricted crowd is sent as allowUserLeaveGroup='0' and an
        // unrestricted one as '1'.
        sb.append(" allowUserLeaveGroup='").append(mIsExitRestricted ? "0" : "1").append("'");
        sb.append(" allowNonAdminInteract='").append(mIsBroadcast ? "0" : "1").append("'");
        sb.append(" isFromPortal='").append(mIsFromPortal ? "true" : "false").append("'");
        sb.append(" disablePttFeature='").append(mIsPttFeatureDisabled ? "1" : "0").append("'");
        sb.append(" version='").append(this.mCrowdVersion).append("'/>");
        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
