/*
 * Immutable snapshot of IP dispatch network state: service status, talkgroup, whether affiliating
 * or attaching, and an out-of-service reason code. The constructor sets all five public final
 * fields once.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class IpDispatchNetworkStateInfo {
    public final boolean inService;
    public final int talkgroupId;
    public final boolean isAffiliating;
    public final boolean isAttaching;
    public final int outOfServiceReason;

    public IpDispatchNetworkStateInfo(boolean inService, int talkgroupId, boolean isAffiliating, boolean isAttaching, int outOfServiceReason) {
        this.inService = inService;
        this.talkgroupId = talkgroupId;
        this.isAffiliating = isAffiliating;
        this.isAttaching = isAttaching;
        this.outOfServiceReason = outOfServiceReason;
    }

}
