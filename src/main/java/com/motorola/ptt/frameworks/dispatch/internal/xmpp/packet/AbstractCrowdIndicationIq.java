/*
 * Abstract base for crowd indication IQ packets that holds two server-side timestamps in
 * milliseconds and a flag saying whether the packet came from the portal. Subclasses supply
 * getChildElementXML and may set mIsFromPortal. Callers pass the raw timestamp attribute strings
 * to the two setters, which turn them into longs.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet;

import android.text.TextUtils;

import com.motorola.ptt.frameworks.logger.OLog;

public abstract class AbstractCrowdIndicationIq extends IQ {
    private static final String TAG = ContentPageIq.class.getSimpleName();

    public abstract String getChildElementXML();

    /**
     * Defaults to false and is read only through isFromPortal; only subclasses or code in the same
     * package can change it.
     */
    protected boolean mIsFromPortal = false;

    // Date in milliseconds on server side when the content was received
    private long mServerReceivingDate;
    public long getServerReceivingDate() {
        return mServerReceivingDate;
    }
    /**
     * TextUtils.isEmpty covers both null and "". Null, empty and text that Long.parseLong rejects,
     * such as "12a", all fall back to the device's current time, so after this setter runs the
     * field holds either the parsed value or the current time.
     */
    public void setServerReceivingDate(String serverRcvDate) {
        if (!TextUtils.isEmpty(serverRcvDate)) {
            try {
                mServerReceivingDate = Long.parseLong(serverRcvDate);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Server receiving date for crowd creation is not valid!", e);
                mServerReceivingDate = System.currentTimeMillis();
            }
        } else {
            mServerReceivingDate = System.currentTimeMillis();
        }
    }

    // Date in milliseconds on server side when the content was sent
    private long mServerCurrentDate;
    public long getServerCurrentDate() {
        return mServerCurrentDate;
    }
    /**
     * Uses the same fallback rules as setServerReceivingDate: empty or unparsable text gives
     * System.currentTimeMillis().
     */
    public void setServerCurrentDate(String serverCurrDate) {
        if (!TextUtils.isEmpty(serverCurrDate)) {
            try {
                mServerCurrentDate = Long.parseLong(serverCurrDate);
            } catch (NumberFormatException e) {
                OLog.e(TAG, "Server current date for crowd creation is not valid!", e);
                mServerCurrentDate = System.currentTimeMillis();
            }
        } else {
            mServerCurrentDate = System.currentTimeMillis();
        }
    }

    public boolean isFromPortal() {
        return mIsFromPortal;
    }

}
