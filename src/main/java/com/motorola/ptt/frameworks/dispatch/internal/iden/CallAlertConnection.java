/*
 * Connection that keeps its own address: the constructor sets it from the dial string, setAddress
 * can replace it, and getAddress returns this value.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

public class CallAlertConnection extends IdenDispatchConnection {

    private String mAddress;

    public void setAddress(String address) {
        mAddress = address;
    }

    @Override
    /* (non-Javadoc)
     * @see com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchConnection#getAddress()
     */
    public String getAddress() {
        return mAddress;
    }

    /*package*/ CallAlertConnection(Context context, String dialString, IdenCallTracker ct, int index,
                                  boolean isIncoming, Dispatch.Technology technology) {
        // The superclass constructor runs first, so mAddress is still null while it runs.
        super(context, ct, index, isIncoming, technology);
        mAddress = dialString;
    }
}
