/*
 * Carries a crowd change in both directions. The Provider fills the fields straight from the
 * attributes of an incoming crowd-update element, and getChildElementXML writes the same
 * attributes back out. Member lists travel as comma separated text: fromCsl splits them on the way
 * in and toCsl joins them on the way out. The exit and broadcast flags are stored inverted from
 * their attributes, so a written "0" means the field is true.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.StringUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Crowd change indication in the omic1 namespace: the new version, alias and owner and the members
 * added and removed (comma separated), with the same flags as crowd-create.
 */
public class CrowdUpdatedIndicationIq extends AbstractCrowdIndicationIq {
    public static final String ELEMENT_NAME = "crowd-update";
    private static final String NAMESPACE = "omic1";

    private String mCrowdId;
    private String mNewAlias;
    private String mOwner;
    /**
     * The Provider sets this to -1 when the version attribute is missing or is not a decimal
     * integer.
     */
    private int mCrowdVersion;
    private List<String> mMembersToAdd;
    private List<String> mMembersToRemove;
    private boolean mIsExitRestricted;
    private boolean mIsBroadcast;
    private boolean mIsPttFeatureDisabled;

    public CrowdUpdatedIndicationIq() {
    }

    /** An update that only names the crowd's current version, with no changes known yet. */
    public CrowdUpdatedIndicationIq(String crowdId, int crowdVersion) {
        mCrowdId = crowdId;
        mCrowdVersion = crowdVersion;
    }

    public String getCrowdId() {
        return mCrowdId;
    }

    public String getNewAlias() {
        return mNewAlias;
    }

    public String getOwner() {
        return mOwner;
    }

    public int getCrowdVersion() {
        return mCrowdVersion;
    }

    public List<String> getMembersToAdd() {
        return mMembersToAdd;
    }

    public List<String> getMembersToRemove() {
        return mMembersToRemove;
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
        // A null member list is written as empty text. The flags come out inverted from their
        // fields: for example, mIsExitRestricted true gives allowUserLeaveGroup='0', while
        // mIsPttFeatureDisabled true gives disablePttFeature='1'.
        return "<" + ELEMENT_NAME + " xmlns='" + NAMESPACE + "' crowd-id='"
                + StringUtils.escapeForXML(mCrowdId)
                + "' alias='" + StringUtils.escapeForXML(mNewAlias)
                + "' owner='" + StringUtils.escapeForXML(mOwner)
                + "' added-members='" + StringUtils.escapeForXML(toCsl(mMembersToAdd))
                + "' removed-members='" + StringUtils.escapeForXML(toCsl(mMembersToRemove))
                + "' allowUserLeaveGroup='" + (mIsExitRestricted ? "0" : "1")
                + "' allowNonAdminInteract='" + (mIsBroadcast ? "0" : "1")
                + "' isFromPortal='" + (mIsFromPortal ? "true" : "false")
                + "' disablePttFeature='" + (mIsPttFeatureDisabled ? "1" : "0")
                + "' version='" + mCrowdVersion + "'/>";
    }

    /**
     * TextUtils.join puts commas between the entries with no spaces, so [a, b] gives "a,b".
     */
    private static String toCsl(List<String> members) {
        return (members == null) ? "" : TextUtils.join(",", members);
    }

    /** A missing or empty attribute gives an empty list; the list can be changed in place. */
    private static List<String> fromCsl(String csl) {
        // String.split drops trailing empty entries, so "a,b," yields [a, b], while "a,,b" keeps
        // an empty entry in the middle. Entries are not trimmed.
        return TextUtils.isEmpty(csl) ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(csl.split(",")));
    }

    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The parser is positioned on the element, and that element's namespace must be omic1.
            // Any other namespace fails the whole parse with an Exception.
            if (!parser.getNamespace().equals(NAMESPACE)) {
                throw new Exception("Not an Omicron packet");
            }
            CrowdUpdatedIndicationIq iq = new CrowdUpdatedIndicationIq();
            iq.mCrowdId = parser.getAttributeValue("", "crowd-id");
            iq.mNewAlias = parser.getAttributeValue("", "alias");
            iq.mOwner = parser.getAttributeValue("", "owner");
            iq.mMembersToAdd = fromCsl(parser.getAttributeValue("", "added-members"));
            iq.mMembersToRemove = fromCsl(parser.getAttributeValue("", "removed-members"));
            try {
                // parseInt throws NumberFormatException for null as well as for non-numeric text,
                // so a missing version also ends in the catch.
                iq.mCrowdVersion = Integer.parseInt(parser.getAttributeValue("", "version"));
            } catch (NumberFormatException e) {
                iq.mCrowdVersion = -1;
            }
            // Same flag encoding as crowd-create: "0" restricts, only "1" disables PTT.
            iq.mIsExitRestricted = "0".equals(parser.getAttributeValue("", "allowUserLeaveGroup"));
            // A missing attribute is not equal to "0", so both flags default to false, which means
            // leaving and non-admin interaction are allowed.
            iq.mIsBroadcast = "0".equals(parser.getAttributeValue("", "allowNonAdminInteract"));
            // Only the exact lower-case text "true" counts. "TRUE", any other text, or no
            // attribute at all reads as false.
            iq.mIsFromPortal = "true".equals(parser.getAttributeValue("", "isFromPortal"));
            iq.mIsPttFeatureDisabled = "1".equals(parser.getAttributeValue("", "disablePttFeature"));
            // The two server dates go to the superclass setters as raw attribute text, which is
            // null when an attribute is absent.
            iq.setServerCurrentDate(parser.getAttributeValue("", "serverCurrentDate"));
            iq.setServerReceivingDate(parser.getAttributeValue("", "serverReceivingDate"));
            return iq;
        }
    }
}
