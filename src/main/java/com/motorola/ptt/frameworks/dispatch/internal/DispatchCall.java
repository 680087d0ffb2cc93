package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * {@hide}
 */
public abstract class DispatchCall {

    /**
     * {@hide}
     */
    public abstract DispatchConnection getConnection();

    /**
     * {@hide}
     */
    public abstract State getState();

    /**
     * {@hide}
     */
    public abstract void requestFloor() throws DispatchCallStateException;

    /**
     * {@hide}
     */
    public abstract void releaseFloor() throws DispatchCallStateException;

    /**
     * Moves an ongoing call from half duplex to full duplex; the exception reports a call state
     * that does not allow it.
     */
    public abstract void upgradeToFullDuplex() throws DispatchCallStateException;

    /**
     * {@hide}
     */
    public abstract void hangup() throws DispatchCallStateException;

    /**
     * Checks if calls has inited by user.
     * Useful for ignoring events that has originated by this user .
     *
     * @return {@code true} if user has interacted with this call already or
     *         {@code false} otherwise.
     */
    public abstract boolean hasUserInteracted();

    /*
     *Returns true if call is Full duplex
     */
    public abstract boolean isFullDuplex();

    /* Returns the technology of the call's connection, or UNKNOWN if there is none.
     */
    public Dispatch.Technology getTechnology() {
        DispatchConnection conn = getConnection();
        // A call with no connection reports UNKNOWN instead of throwing.
        return conn != null ? conn.getTechnology() : Dispatch.Technology.UNKNOWN;
    }

    /* Returns true if the state is idle or disconnected, false otherwise.
     */
    public boolean isIdle() {
        // getState() must not return null, or this throws.
        return !getState().isAlive();
    }

    public enum State {
        IDLE_OR_DISCONNECTED,
        CONNECTING,
        TALKING,
        LISTENING,
        LISTEN_INHIBIT,
        TALK_INHIBIT,
        RINGING,
        REMOTE_RINGING,
        FULL_DUPLEX;


        /**
         * IDLE_OR_DISCONNECTED is the only state that is not alive; every state added later counts
         * as alive.
         */
        public boolean isAlive() {
            return this != State.IDLE_OR_DISCONNECTED;
        }
    }
}
