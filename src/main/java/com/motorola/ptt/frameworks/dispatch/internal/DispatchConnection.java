/*
 * Abstract view of one dispatch connection. Subclasses supply the address, direction, start times,
 * technology and disconnect details. This class derives state and liveness from the owning
 * DispatchCall and classifies disconnect causes. A free-form user object can also be attached to
 * each connection.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

public abstract class DispatchConnection {

    public enum DisconnectCause {
        NORMAL_COMPLETE,
        NUMBER_NOT_IN_SERVICE,
        INTERNET_TROUBLE,
        OUT_OF_ORDER,
        SERVICE_RESTRICTED,
        NOT_AVAILABLE,
        SERVICE_CONFLICT,
        TARGET_UNAVAILABLE,
        TARGET_UNAUTHORIZED,
        GENERAL_ERROR,
        OUT_OF_SERVICE,
        TARGET_NOT_REACHABLE,
        UNDEFINED,
        CALL_NOT_ALLOWED,
        CALL_HAS_FLEET_RESTRICTION,
        BUSY_IN_DISPATCH,
        BUSY_IN_SDGC,
        BUSY_IN_DATA,
        BUSY_IN_ANOTHER_CALL,
        NOT_DISCONNECTED,
        LOCAL, // call ended/closed by this device
        OMEGA_NATIVE_TIMEOUT,
        OMICRON_CALL_TIMEOUT,
        EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED,
        TARGET_NOT_OMICRON_ALLOWED,
        GUARD_TIMER_EXPIRED,
        CALL_TARGET_REJECTED,
        CALL_TARGET_REJECTED_LOCAL,
        CROWD_NOT_FOUND,
        BAD_CROWD_VERSION,
        OMICRON_BINDING_TIMEOUT,
        CALL_TARGETS_NOT_RESPONDING,
        CROWD_BUSY_IN_ANOTHER_CALL,;

        /**
         * Groups eleven causes that depend on the remote side, busy states and rejections
         * included; every other cause returns false, CROWD_BUSY_IN_ANOTHER_CALL among them.
         * Example: BUSY_IN_SDGC gives true, INTERNET_TROUBLE gives false.
         */
        public boolean isTargetOffline() {
            return this == DisconnectCause.TARGET_UNAVAILABLE
                    || this == DisconnectCause.TARGET_UNAUTHORIZED
                    || this == DisconnectCause.TARGET_NOT_REACHABLE
                    || this == DisconnectCause.TARGET_NOT_OMICRON_ALLOWED
                    || this == DisconnectCause.CALL_TARGET_REJECTED
                    || this == DisconnectCause.CALL_TARGET_REJECTED_LOCAL
                    || this == DisconnectCause.BUSY_IN_ANOTHER_CALL
                    || this == DisconnectCause.BUSY_IN_DISPATCH
                    || this == DisconnectCause.BUSY_IN_DATA
                    || this == DisconnectCause.BUSY_IN_SDGC
                    || this == DisconnectCause.CALL_TARGETS_NOT_RESPONDING;
        }
    }

    public abstract DispatchCall getDispatchCall();

    public abstract String getAddress();

    public abstract DisconnectCause getDisconnectCause();

    public abstract int getRemoteDisconnectCause();

    public abstract int getDetailedDisconnectCause();

    public abstract boolean isIncoming();

    public abstract long getStartCallTime();

    public abstract long getCdrStartCallTime();

    public abstract Dispatch.Technology getTechnology();

    public DispatchCall.State getState() {
        DispatchCall dispatchCall = getDispatchCall();
        // A connection with no call attached reports IDLE_OR_DISCONNECTED instead of throwing, so
        // isAlive can always be called.
        if (dispatchCall == null) {
            return DispatchCall.State.IDLE_OR_DISCONNECTED;
        }
        return dispatchCall.getState();
    }

    public boolean isAlive() {
        return getState().isAlive();
    }

    /**
     * Package-private with no synchronization; getUserData returns whatever was last set, or null
     * until then.
     */
    Object userData;

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userdata) {
        userData = userdata;
    }

    /**
     * Returns true for every cause except the four listed, so failures and busy or rejecting
     * targets qualify while normal, local, fleet-restricted and guard-timer endings do not. A null
     * cause also gives true, since null differs from all four. Example: TARGET_NOT_REACHABLE gives
     * true, LOCAL gives false.
     */
    public Boolean shouldUseAutoVoiceNote() {
        return getDisconnectCause() != DisconnectCause.NORMAL_COMPLETE
                && getDisconnectCause() != DisconnectCause.CALL_HAS_FLEET_RESTRICTION
                && getDisconnectCause() != DisconnectCause.LOCAL
                && getDisconnectCause() != DisconnectCause.GUARD_TIMER_EXPIRED;
    }
}
