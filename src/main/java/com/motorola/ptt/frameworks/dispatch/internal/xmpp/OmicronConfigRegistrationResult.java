/*
 * Carries a registration result made of a campaign message and a retry interval. It also holds a
 * MessageType enum that maps text keys to CARRIER or APP.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.campaign.CampaignMessage;

import java.util.HashMap;
import java.util.Map;

public class OmicronConfigRegistrationResult {

    public enum MessageType {
        CARRIER("CARRIER"), APP("APP");

        private final CharSequence mStringKey;

        /* Lazily initialized */
        private static Map<CharSequence, MessageType> sMap = null;

        MessageType(String str) {
            mStringKey = str.toUpperCase();
        }

        /**
         * Upper-cases the key so the lookup ignores case, and returns APP for any key not in the
         * map. For example, "carrier" gives CARRIER and "xyz" gives APP. A null argument throws
         * from toString.
         */
        public static MessageType getType(final CharSequence str) {
            final String key = str.toString().toUpperCase();
            if (sMap == null) {
                initMap();
            }
            return sMap.containsKey(key) ? sMap.get(key) : APP;
        }

        private static void initMap() {
            sMap = new HashMap<CharSequence, MessageType>(MessageType.values().length);
            for (MessageType msg : MessageType.values()) {
                sMap.put(msg.mStringKey, msg);
            }
        }
    }

    private CampaignMessage mCampaignMessage;
    private int mRetryInterval = 1440;

    public OmicronConfigRegistrationResult() {
    }

    public void setCampaignMessage(CampaignMessage msg) {
        mCampaignMessage = msg;
    }

    /**
     * When no message was set, each call returns a new empty CampaignMessage that is not stored,
     * so changes made to it are lost.
     */
    public CampaignMessage getCampaignMessage() {
        return (mCampaignMessage == null) ? (new CampaignMessage()) : mCampaignMessage;
    }

    public int getRetryInterval() {
        return mRetryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        mRetryInterval = retryInterval;
    }
}
