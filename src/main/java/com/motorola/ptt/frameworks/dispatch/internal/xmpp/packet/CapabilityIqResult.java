/*
 * Holds a content capability answer in the ocontent1 namespace. The answer is either for a single
 * address, with cap and cap64 values, or for a crowd, as a map from member UFMI to cap64. The
 * Provider reads the top-level attributes, defaults empty capabilities to "0" and adds one map
 * entry for each nested cap element. getChildElementXML then picks the single-address or crowd
 * form depending on whether that map holds any entry.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.provider.IQProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class CapabilityIqResult extends IQ {
    public static final String ELEMENT_NAME = "content-cap";
    public static final String CAP_ELEMENT_NAME = "cap";

    private String mAdress;
    private String mCap;
    private String mCap64;
    /**
     * Created lazily by setCrowdMembersCap, so it stays null until the first member is added.
     */
    private Map<String, String> mCrowdMembersCap;

    public String getAddress() {
        return mAdress;
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<");
        buf.append(ELEMENT_NAME);
        buf.append(" xmlns='");
        buf.append("ocontent1");
        buf.append("'");

        if (mCrowdMembersCap == null || mCrowdMembersCap.isEmpty()) {
            // if crowd members is empty, need to set for, cap and cap64 values
            // for attributes
            buf.append(" for='");
            buf.append(mAdress);
            buf.append("'");

            buf.append(" cap='");
            buf.append(mCap);
            buf.append("'");

            buf.append(" cap64='");
            buf.append(mCap64);
            buf.append("'");
        } else {
            // if crowd members is not empty, need to set only the cap64 values
            // for attributes
            Set<Entry<String, String>> crowdMembersCapEntrySet = mCrowdMembersCap.entrySet();

            // Each entry adds its own for and cap64 pair to the same element, in HashMap iteration
            // order, which is not defined. For example, two members give for='a' cap64='1' for='b'
            // cap64='2', in either order.
            for (Entry<String, String> entry : crowdMembersCapEntrySet) {
                buf.append(" for='");
                buf.append(entry.getKey());
                buf.append("'");

                buf.append(" cap64='");
                buf.append(entry.getValue());
                buf.append("'");
            }
        }

        buf.append(" />");
        return buf.toString();
    }

    public String getCap() {
        return mCap;
    }

    public void setCap(String cap) {
        mCap = cap;
    }

    public String getCap64() {
        return mCap64;
    }

    public Map<String, String> getCrowdMembersCap() {
        return mCrowdMembersCap;
    }

    /**
     * A repeated ufmi replaces the earlier capability instead of adding a second entry.
     */
    public void setCrowdMembersCap(String ufmi, String cap) {
        if (mCrowdMembersCap == null) {
            mCrowdMembersCap = new HashMap<String, String>();
        }

        mCrowdMembersCap.put(ufmi, cap);
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
            if (!xmlPullParser.getNamespace().equals("ocontent1")) {
                throw new Exception("Not an Omicron Content packet");
            }

            // get the attributes
            CapabilityIqResult capabilityIqResult = new CapabilityIqResult();

            // Missing attributes come back null. evaluateCapValues then replaces a null or empty
            // cap and cap64 with "0", while mAdress may stay null.
            capabilityIqResult.mAdress = xmlPullParser.getAttributeValue("", "for");
            capabilityIqResult.mCap = xmlPullParser.getAttributeValue("", "cap");
            capabilityIqResult.mCap64 = xmlPullParser.getAttributeValue("", "cap64");
            evaluateCapValues(capabilityIqResult);

            // let's keep traversing until we find the end tag
            boolean done = false;

            while (!done) {
                int eventType = xmlPullParser.next();

                // Only start tags named cap contribute; other start tags and text are skipped
                // until the content-cap end tag.
                if (eventType == XmlPullParser.START_TAG) {

                    if (xmlPullParser.getName().equals(CAP_ELEMENT_NAME)) {
                        // get the attributes
                        String user = xmlPullParser.getAttributeValue("", "for");
                        String cap64 = xmlPullParser.getAttributeValue("", "cap64");

                        // The member's for value is converted by
                        // DispatchNumberUtils.getUfmiFromJid, and the result becomes the map key.
                        // Its cap64 is stored as read, with no "0" default.
                        user = DispatchNumberUtils.getUfmiFromJid(user);
                        capabilityIqResult.setCrowdMembersCap(user, cap64);
                    }
                } else if ((eventType == XmlPullParser.END_TAG) &&
                        (xmlPullParser.getName().equals(ELEMENT_NAME))) {
                    done = true;
                }
            }

            return capabilityIqResult;
        }

        /**
         * TextUtils.isEmpty treats null and "" alike, so both become "0".
         */
        private void evaluateCapValues(CapabilityIqResult capabilityIqResult) {
            if (TextUtils.isEmpty(capabilityIqResult.mCap)) {
                capabilityIqResult.mCap = "0";
            }
            if (TextUtils.isEmpty(capabilityIqResult.mCap64)) {
                capabilityIqResult.mCap64 = "0";
            }
        }
    }

}
