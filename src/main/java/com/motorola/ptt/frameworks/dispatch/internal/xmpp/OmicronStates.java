/*
 * Tracks one call state machine as a single static state and decides which events that state
 * accepts. Events and states are plain int codes that live in separate number spaces.
 * canHandleEventInCurrentState checks an event against the current state without changing it.
 * setOmicronStateAndEvent overwrites the state and uses the event only for logging. Because the
 * state is static, every caller in the process shares one current call, which begins as
 * PC_OMICRON_IDLE_STATE, and the two name methods turn codes into log labels.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.frameworks.logger.OLog;

public class OmicronStates {

    /**
     * Event codes run from 1 to 19 and are all distinct, but they share numbers with the state
     * codes below. An int is therefore an event or a state only by where it is passed: 7 is
     * PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT as an event and PC_OMICRON_TALKING_STATE as a
     * state.
     */
    public static final int PC_OMICRON_START_CALL_REQUEST_EVENT = 1;
    public static final int PC_OMICRON_BINDING_COMPLETE_EVENT = 2;
    public static final int PC_OMICRON_REQUEST_FLOOR_EVENT = 3;
    public static final int PC_OMICRON_RELEASE_FLOOR_EVENT = 4;
    public static final int PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 5;

    // received floor status packets
    public static final int PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT = 6;
    public static final int PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT = 7;
    public static final int PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT = 8;

    public static final int PC_OMICRON_ABORT_CALL_EVENT = 9;
    public static final int PC_OMICRON_END_CALL_RECEIVED_EVENT = 10;
    public static final int PC_OMICRON_ERROR_RECEIVED_EVENT = 11;
    /**
     * No case in canHandleEventInCurrentState matches 12, so this code is refused in every state,
     * though it still has a log label.
     */
    public static final int EVENT_NONE = 12;
    public static final int CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT = 13;
    public static final int CC_OMICRON_START_CALL_REQUEST_EVENT = 14;

    public static final int PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT = 15;
    public static final int PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT = 16;
    public static final int PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT = 17;
    public static final int PC_ACCEPT_FULL_DUPLEX_EVENT = 18;
    public static final int PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT = 19;

    /**
     * State codes run from 1 to 16 and are all distinct. PC_ codes use 1 to 9 and 14 to 16, while
     * CC_ codes fill 10 to 13, so numeric order does not follow the call flow.
     */
    public static final int PC_OMICRON_IDLE_STATE = 1;
    public static final int PC_OMICRON_START_CALL_REQ_STATE = 2;
    public static final int PC_OMICRON_START_CALL_REQ_SENT_STATE = 3;
    public static final int PC_OMICRON_PAGE_REQUEST_RCV_STATE = 4;
    public static final int PC_OMICRON_PAGE_RESPONSE_SENT_STATE = 5;
    public static final int PC_OMICRON_IN_CALL_IDLE_STATE = 6;
    public static final int PC_OMICRON_TALKING_STATE = 7;
    public static final int PC_OMICRON_LISTENING_STATE = 8;
    public static final int PC_OMICRON_WAIT_FOR_FLOOR_STATE = 9;
    public static final int PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE = 14; // waiting
    // for
    // full
    // duplex
    // call
    // response
    public static final int PC_OMICRON_RINGING_STATE = 15;
    /**
     * No case of canHandleEventInCurrentState lists this state, so only the abort, end-call and
     * error events (9, 10, 11) are accepted here, through their not-idle test.
     */
    public static final int PC_OMICRON_FULL_DUPLEX_STATE = 16;

    public static final int CC_OMICRON_START_CALL_REQ_STATE = 10;
    public static final int CC_OMICRON_PAGE_REQUEST_RCV_STATE = 11;
    public static final int CC_OMICRON_PAGE_RESPONSE_SENT_STATE = 12;
    public static final int CC_OMICRON_START_CALL_REQ_SENT_STATE = 13;

    /**
     * Every check and the no-argument state name read this value, and only setOmicronStateAndEvent
     * writes it. It can hold any int passed there, not only a named state.
     */
    private static int mOmicronCallCurrentState = PC_OMICRON_IDLE_STATE;

    private static final String TAG = "XmppRil";

    /**
     * Stores the state without testing it against canHandleEventInCurrentState, so a transition is
     * checked only if the caller tests the event before this call.
     */
    public static void setOmicronStateAndEvent(int omicronState, int omicronEvent) {
        mOmicronCallCurrentState = omicronState;
        OLog.v(TAG, "setOmicronStateAndEvent, state: "
                + getOmicronStateName(mOmicronCallCurrentState) + " event:  "
                + getOmicronEventName(omicronEvent));
    }

    public static int getOmicronCurrentState() {
        return mOmicronCallCurrentState;
    }

    /**
     * Looks the event up in a fixed table of cases against the current state and logs the outcome
     * without changing the state. Any event with no case returns false. For example,
     * PC_OMICRON_REQUEST_FLOOR_EVENT (3) returns true in PC_OMICRON_IN_CALL_IDLE_STATE (6) and
     * false in PC_OMICRON_TALKING_STATE (7).
     */
    public static boolean canHandleEventInCurrentState(int event) {

        boolean canHandle = false;

        switch (event) {
            // A start request is allowed from idle, or after a PC_ page request has been received.
            case PC_OMICRON_START_CALL_REQUEST_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                    canHandle = true;
                }
                break;

            // Binding completion is accepted in idle, in both start-request states and in both
            // page-request-received states, for PC_ and CC_ alike.
            case PC_OMICRON_BINDING_COMPLETE_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_PAGE_REQUEST_RCV_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_PAGE_REQUEST_RCV_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_REQUEST_FLOOR_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_RELEASE_FLOOR_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_STATE) {
                    canHandle = true;
                }
                break;

            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT:
                // Talking status is accepted while waiting for the floor, or after a start request
                // or a CC_ page response was sent. It is not accepted after a PC_ page response.
                if (mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_SENT_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_PAGE_RESPONSE_SENT_STATE) {
                    canHandle = true;
                }
                break;

            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT:
                // Listening status has the widest set of the floor events: every sent-request and
                // sent-response state, plus in-call idle, waiting for floor and talking. It is not
                // accepted in listening itself.
                if (mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_PAGE_RESPONSE_SENT_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_PAGE_RESPONSE_SENT_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_SENT_STATE) {
                    canHandle = true;
                }
                break;

            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE ||
                        mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_ABORT_CALL_EVENT:
                // Abort, end-call and error are the only events that pass in any state but idle,
                // including unnamed state codes such as 42, because they test only for inequality
                // with idle.
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_END_CALL_RECEIVED_EVENT:
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;

            case PC_OMICRON_ERROR_RECEIVED_EVENT:
                if (mOmicronCallCurrentState != PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;

            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE ||
                        mOmicronCallCurrentState == CC_OMICRON_START_CALL_REQ_STATE) {
                    canHandle = true;
                }
                break;

            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
            case PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT:
                // Both full-duplex upgrade events share one check that accepts only talking,
                // listening, waiting for floor and in-call idle. The inner switch leaves canHandle
                // false for every other state.
                switch (mOmicronCallCurrentState) {
                    case PC_OMICRON_TALKING_STATE:
                    case PC_OMICRON_LISTENING_STATE:
                    case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                    case PC_OMICRON_IN_CALL_IDLE_STATE:
                        canHandle = true;
                        break;
                }
                break;

            case CC_OMICRON_START_CALL_REQUEST_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_IDLE_STATE) {
                    canHandle = true;
                }
                break;

            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT:
                // A full-duplex floor status is taken only after a PC_ start request was sent, or
                // while waiting for the full-duplex response.
                if (mOmicronCallCurrentState == PC_OMICRON_START_CALL_REQ_SENT_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE) {
                    canHandle = true;
                }
                break;

            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:
                // A modify page request is accepted in the four in-call states and also while
                // waiting for full duplex or ringing. It is not accepted in the full-duplex state
                // itself.
                if (mOmicronCallCurrentState == PC_OMICRON_TALKING_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_LISTENING_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FLOOR_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_IN_CALL_IDLE_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_RINGING_STATE) {
                    canHandle = true;
                }
                break;

            case PC_ACCEPT_FULL_DUPLEX_EVENT:
                if (mOmicronCallCurrentState == PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE
                        || mOmicronCallCurrentState == PC_OMICRON_RINGING_STATE) {
                    canHandle = true;
                }

        }

        // The log prints the label of the current state; an unknown event code appears as its
        // number, for example event=42.
        OLog.v(TAG, "canHandleEventInCurrentState=" + canHandle
                + ", state=" + getOmicronStateName()
                + " event=" + getOmicronEventName(event));

        return canHandle;
    }

    public static String getOmicronStateName() {
        return getOmicronStateName(mOmicronCallCurrentState);
    }

    /**
     * Maps a state code to a log label and returns the number as text, for example "42", for a
     * code with no case. The labels for 14, 15 and 16 keep the _STATE suffix while the others drop
     * it, which matters when searching logs.
     */
    public static String getOmicronStateName(int state) {
        switch (state) {
            case PC_OMICRON_IDLE_STATE:
                return "PC_OMICRON_IDLE";
            case CC_OMICRON_START_CALL_REQ_STATE:
                return "CC_OMICRON_START_CALL_REQ";
            case PC_OMICRON_START_CALL_REQ_STATE:
                return "PC_OMICRON_START_CALL_REQ";
            case CC_OMICRON_PAGE_REQUEST_RCV_STATE:
                return "CC_OMICRON_PAGE_REQUEST_RCV";
            case PC_OMICRON_PAGE_REQUEST_RCV_STATE:
                return "PC_OMICRON_PAGE_REQUEST_RCV";
            case CC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                return "CC_OMICRON_PAGE_RESPONSE_SENT";
            case PC_OMICRON_PAGE_RESPONSE_SENT_STATE:
                return "PC_OMICRON_PAGE_RESPONSE_SENT";
            case PC_OMICRON_IN_CALL_IDLE_STATE:
                return "PC_OMICRON_IN_CALL_IDLE";
            case PC_OMICRON_LISTENING_STATE:
                return "PC_OMICRON_LISTENING";
            case PC_OMICRON_TALKING_STATE:
                return "PC_OMICRON_TALKING";
            case CC_OMICRON_START_CALL_REQ_SENT_STATE:
                return "CC_OMICRON_START_CALL_REQ_SENT";
            case PC_OMICRON_START_CALL_REQ_SENT_STATE:
                return "PC_OMICRON_START_CALL_REQ_SENT";
            case PC_OMICRON_WAIT_FOR_FLOOR_STATE:
                return "PC_OMICRON_WAIT_FOR_FLOOR";
            case PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE:
                return "PC_OMICRON_WAIT_FOR_FULL_DUPLEX_STATE";
            case PC_OMICRON_RINGING_STATE:
                return "PC_OMICRON_RINGING_STATE";
            case PC_OMICRON_FULL_DUPLEX_STATE:
                return "PC_OMICRON_FULL_DUPLEX_STATE";
        }
        return String.valueOf(state);
    }

    /**
     * Maps an event code to a log label and returns the number as text for unknown codes.
     */
    public static String getOmicronEventName(int event) {
        switch (event) {
            case PC_OMICRON_BINDING_COMPLETE_EVENT:
                return "PC_OMICRON_BINDING_COMPLETE_EVENT";
            case PC_OMICRON_START_CALL_REQUEST_EVENT:
                return "PC_OMICRON_START_CALL_REQUEST_EVENT";
            case PC_OMICRON_REQUEST_FLOOR_EVENT:
                return "PC_OMICRON_REQUEST_FLOOR_EVENT";
            case PC_OMICRON_RELEASE_FLOOR_EVENT:
                return "PC_OMICRON_RELEASE_FLOOR_EVENT";
            case PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                return "PC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
            case PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT:
                return "PC_FLOOR_STATUS_LISTENING_RECEIVED_EVENT";
            case PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT:
                return "PC_FLOOR_STATUS_TALKING_RECEIVED_EVENT";
            case PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT:
                return "PC_FLOOR_STATUS_OPEN_RECEIVED_EVENT";
            case PC_OMICRON_ABORT_CALL_EVENT:
                return "PC_OMICRON_ABORT_CALL_EVENT";
            case PC_OMICRON_END_CALL_RECEIVED_EVENT:
                // These two labels put _RECEIVED after _EVENT, so they differ from the constant
                // names PC_OMICRON_END_CALL_RECEIVED_EVENT and PC_OMICRON_ERROR_RECEIVED_EVENT.
                return "PC_OMICRON_END_CALL_EVENT_RECEIVED";
            case PC_OMICRON_ERROR_RECEIVED_EVENT:
                return "PC_OMICRON_ERROR_EVENT_RECEIVED";
            case CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT:
                return "CC_OMICRON_PAGE_REQUEST_RECEIVED_EVENT";
            case CC_OMICRON_START_CALL_REQUEST_EVENT:
                return "CC_OMICRON_START_CALL_REQUEST_EVENT";
            case EVENT_NONE:
                return "EVENT_NONE";
            case PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT:
                return "PC_REQUEST_FULL_DUPLEX_UPGRADE_EVENT";
            case PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT:
                return "PC_FLOOR_STATUS_FULL_DUPLEX_RECEIVED_EVENT";
            case PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT:
                return "PC_MODIFY_PAGE_REQUEST_RECEIVED_EVENT";
            case PC_ACCEPT_FULL_DUPLEX_EVENT:
                return "PC_ACCEPT_FULL_DUPLEX_EVENT";
            case PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT:
                return "PC_RECEIVE_PENDING_FULL_DUPLEX_EVENT";
        }
        return String.valueOf(event);
    }
}
