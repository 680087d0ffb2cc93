/*
 * Holds an unchanging pair of a call type and an address string. The enum's comments say which
 * kind of address goes with each type, and the constructor stores both values unchecked, nulls
 * included.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class AudioQualityIndicationParams {

    private final CallType mAddressType;
    private final String mAddress;

    public enum CallType {
        Private,   /* Individual address of remote party */
        FullDuplex /* Conference uri of remote party */
    };

    public AudioQualityIndicationParams(CallType addressType, String address) {
        mAddressType = addressType;
        mAddress = address;
    }

    public CallType getCallType() {
        return mAddressType;
    }

    public String getAddress() {
        return mAddress;
    }

}
