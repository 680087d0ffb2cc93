/*
 * Calls listen and getCallState on a secondary telephony manager object through reflection,
 * because its class may not exist on the device. Both methods are looked up once in the
 * constructor. If the lookup fails they stay null, listen does nothing and getCallState returns 0.
 * Any error while invoking them is logged and swallowed.
 */
package com.motorola.ptt.util;

import android.telephony.PhoneStateListener;

import com.motorola.ptt.frameworks.logger.OLog;

import java.lang.reflect.Method;

public class SecondaryTelephonyManagerWrapper {
    private static final String TAG = "SecondaryTelephonyManagerWrapper-Omega";

    private final Object mSecondaryTelephonyMgr;
    private Method mListenMethod;
    private Method mGetCallStateMethod;

    public SecondaryTelephonyManagerWrapper(Object telephonyMgr) {
        mSecondaryTelephonyMgr = telephonyMgr;
        try {
            Class<?> clazz = Class.forName("android.telephony.SecondaryTelephonyManager");
            mListenMethod = clazz.getMethod("listen", PhoneStateListener.class, Integer.TYPE);
            mGetCallStateMethod = clazz.getMethod("getCallState");
        } catch (Throwable t) {
            OLog.e(TAG,"Unable to find android.telephony.SecondaryTelephonyManager methods", t);
        }
    }

    public void listen(PhoneStateListener phoneState, int type) {
        try {
            if (mListenMethod != null) {
                mListenMethod.invoke(mSecondaryTelephonyMgr, phoneState, type);
            }
        } catch (Throwable t) {
            OLog.e(TAG, "listen, unable to call SecondaryTelephonyManager.listen", t);
        }
    }

    /**
     * Unboxes the reflective Integer result; returns 0 when the method is missing or the call
     * throws.
     */
    public int getCallState() {
        int callState = 0;
        try {
            if (mGetCallStateMethod != null) {
                callState = (Integer) mGetCallStateMethod.invoke(mSecondaryTelephonyMgr);
            }
        } catch (Throwable t) {
            OLog.e(TAG,"Unable to call SecondaryTelephonyManager.getCallState", t);
        }
        return callState;
    }
}
