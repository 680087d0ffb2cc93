package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Carries one call-status notification; subscribers receive it as the result of an AsyncResult
 * from notifyDispatchCallStatus.
 */
public class DispatchCallStatusData {

    public enum StatusType {
        NONE,
        GROUP_CALL_TALKER_ID,
        DISPATCH_BUSY,
        DISPATCH_FLOOR_REQUEST_FAILED,
        MOTOTALK_BUSY,
        MOTOTALK_CONNECT_NOACK,
        MOTOTALK_CONNECT_SIFCLEAR,
        CROWDCALL_DATA,
    }

    /**
     * Both fields are public and mutable, so a value set through the constructor can still be
     * changed by any holder.
     */
    public StatusType statusType = StatusType.NONE;
    public DispatchConnection dispatchConnection = null;

    public DispatchCallStatusData() {
    }

    /**
     * Neither argument is checked; a null statusType here replaces the NONE default.
     */
    public DispatchCallStatusData(StatusType statusType, DispatchConnection dConnection) {
        this.statusType = statusType;
        this.dispatchConnection = dConnection;
    }

    /**
     * For now it can be:
     * - NONE - no status data available
     * - GROUP_CALL_TALKER_ID - a dispatch group call talker update
     * - DISPATCH_BUSY - FDMA system is busy trying to do a dispatch call
     * - DISPATCH_FLOOR_REQUEST_FAILED - request FDMA floor request failed for other
     * reason other than busy
     * - MOTOTALK_BUSY - a MotoTalk is being synthesized and an incoming call arrives.
     * - MOTOTALK_CONNECT_NOACK - MotoTalk connect failed because the destination didn't ack
     * the SMS
     * - MOTOTALK_CONNECT_SIFCLEAR- MotoTalk connect failed because the SIF data was cleared
     * before it could be block
     * - CROWDCALL_DATA - a notification related to a CrowdCall.  If the {@link DispatchConnection}
     * field is non-null, it contains the data.
     */
    public StatusType getStatusType() {
        return statusType;
    }

    /**
     * Provides more data according to the {@link DispatchCallStatusData#getStatusType()} field.
     *
     * @see DispatchCallStatusData#getStatusType()
     */
    public DispatchConnection getDispatchConnection() {
        // May be null, for example after the no-argument constructor; callers should check before
        // use.
        return dispatchConnection;
    }
}
