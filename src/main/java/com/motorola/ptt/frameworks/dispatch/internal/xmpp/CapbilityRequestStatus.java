/*
 * Pairs the outcome state of a capability request with the target identifier string it concerns.
 * Both public fields are final, so an instance is fixed once built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class CapbilityRequestStatus {

    public enum CapbilityRequestState {
        NO_XMPP_CONNECTION, CAPABILITY_UPDATED, CAP_REQUEST_TIMEOUT
    }

    public final CapbilityRequestState mCapReqState;
    public final String mTargetUfmi;

    public CapbilityRequestStatus(CapbilityRequestState capReqState, String targetUfmi) {
        mCapReqState = capReqState;
        mTargetUfmi = targetUfmi;
    }
}
