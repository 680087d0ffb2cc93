/*
 * Defines named int cause codes and turns a code back into its constant's name. The codes sit in
 * two blocks: -1 and 0 to 255 in the first, 226 to 243 in the second. rrcauseToString maps each
 * declared code to the exact text of its constant name through one switch. Any value without a
 * constant yields an empty string, so the method never returns null. Adding a constant needs a
 * matching case, and its value must differ from every other, since a duplicate case label does not
 * compile.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class DispatchCallFailCauseNetworkTerm {

    /**
     * The only negative code; unlike unmatched values it has its own case, so -1 gives "UNKNOWN"
     * rather than an empty string.
     */
    public static final int UNKNOWN = -1;

    /**
     * Codes 0 to 3 are consecutive; 4 to 64 have no constant and fall to the default case.
     */
    public static final int NORMAL_RELEASE = 0;
    public static final int ABNORMAL_RELEASE_UNSPECIFIED = 1;
    public static final int ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE = 2;
    public static final int ABNORMAL_RELEASE_TIMER_EXPIRY = 3;
    public static final int CALL_ALREADY_CLEARED = 65;
    public static final int MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE_OR_NOT_IMPLEMENTED = 98;
    public static final int PROTOCOL_ERROR_UNSPECIFIED = 111;
    public static final int NORMAL_END_OF_CALL = 128;
    public static final int NOT_AUTHORIZED_TO_INITIATE_CALL = 132;
    public static final int REQUESTED_SERVICE_NOT_AVAILABLE = 133;
    public static final int INCORRECT_GROUP_ID = 144;
    public static final int GROUP_NON_EXISTENT = 145;
    /**
     * Declared between 145 and 160 although its value is 137; declaration order has no effect on
     * lookup.
     */
    public static final int REGISTRATION_REQUIRED = 137;
    /**
     * Codes 160 to 167 form an unbroken run, each with its own case in the switch.
     */
    public static final int CALL_TARGET_NON_EXISTENT = 160;
    public static final int INSUFFICIENT_NUMBER_OF_CALL_TARGETS = 161;
    public static final int CALL_TARGET_BUSY_IN_DISPATCH_CALL = 162;
    public static final int CALL_TARGET_BUSY_IN_PACKET_DATA = 163;
    public static final int CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL = 164;
    public static final int CALL_TARGET_NOT_REACHABLE = 165;
    public static final int CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL = 166;
    public static final int TOO_MANY_CALL_TARGETS = 167;
    /**
     * Codes 192 to 194 are consecutive; 195 has no constant, and 196 follows.
     */
    public static final int CALL_TARGET_NOT_RESPONDING = 192;
    public static final int REQUIRED_RESOURCES_NOT_AVAILABLE = 193;
    public static final int TEMPORARY_CALL_FAILURE = 194;
    public static final int NETWORK_OUT_OF_ORDER = 196;
    /**
     * Shares its text with 133 apart from the _2 suffix, so the two values stay distinguishable in
     * the returned string.
     */
    public static final int REQUESTED_SERVICE_NOT_AVAILABLE_2 = 255;

    /**
     * The second block runs from 226 to 243 with 241 left without a constant, so
     * rrcauseToString(241) returns an empty string.
     */
    public static final int CALL_CONFLICT = 226;
    public static final int TARGET_BUSY_IN_ANOTHER_CALL = 227;
    public static final int CALL_TARGETS_NOT_RESPONDING = 228;
    public static final int EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED = 229;
    public static final int TARGET_NOT_OMICRON_ALLOWED = 230;
    public static final int GUARD_TIMER_EXPIRED = 231;
    public static final int BAD_CALL_STATE = 232;
    public static final int CALL_MODIFY_PAGE_TIMER_EXPIRED = 233;
    public static final int PING_TIMER_EXPIRED = 234;
    public static final int CALL_TARGET_REJECTED = 235;
    public static final int CALL_TARGET_REJECTED_LOCAL = 236;
    public static final int BINDING_PROCEDURE_TIMEOUT = 237;
    public static final int CROWD_NOT_FOUND = 238;
    public static final int BAD_CROWD_VERSION = 239;
    public static final int CROWD_BUSY_IN_ANOTHER_CALL = 240;
    /**
     * 242 and 243 follow the gap at 241; their cases sit earlier in the switch, next to the 144
     * and 145 cases.
     */
    public static final int OMG_CALL_NOT_ALLOWED = 242;
    public static final int CALL_HAS_FLEET_RESTRICTION = 243;

    /**
     * Returns the constant name for cause: 137 gives "REGISTRATION_REQUIRED" and 228 gives
     * "CALL_TARGETS_NOT_RESPONDING". Each text is a literal, so renaming a constant does not
     * change what is returned unless the string is edited too.
     */
    public static String rrcauseToString(int cause) {
        String result;

        // Case labels follow a different order than the declarations, which a switch on int
        // allows; only uniqueness of each label matters.
        switch (cause) {
            case UNKNOWN:
                result = "UNKNOWN";
                break;
            case NORMAL_RELEASE:
                result = "NORMAL_RELEASE";
                break;
            case ABNORMAL_RELEASE_UNSPECIFIED:
                result = "ABNORMAL_RELEASE_UNSPECIFIED";
                break;
            case ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE:
                result = "ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE";
                break;
            case ABNORMAL_RELEASE_TIMER_EXPIRY:
                result = "ABNORMAL_RELEASE_TIMER_EXPIRY";
                break;
            case CALL_ALREADY_CLEARED:
                result = "CALL_ALREADY_CLEARED";
                break;
            case MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE_OR_NOT_IMPLEMENTED:
                result = "MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE_OR_NOT_IMPLEMENTED";
                break;
            case PROTOCOL_ERROR_UNSPECIFIED:
                result = "PROTOCOL_ERROR_UNSPECIFIED";
                break;
            case NORMAL_END_OF_CALL:
                result = "NORMAL_END_OF_CALL";
                break;
            case REGISTRATION_REQUIRED:
                result = "REGISTRATION_REQUIRED";
                break;
            case NETWORK_OUT_OF_ORDER:
                result = "NETWORK_OUT_OF_ORDER";
                break;
            case REQUESTED_SERVICE_NOT_AVAILABLE_2:
                result = "REQUESTED_SERVICE_NOT_AVAILABLE_2";
                break;
            case NOT_AUTHORIZED_TO_INITIATE_CALL:
                result = "NOT_AUTHORIZED_TO_INITIATE_CALL";
                break;
            case REQUESTED_SERVICE_NOT_AVAILABLE:
                result = "REQUESTED_SERVICE_NOT_AVAILABLE";
                break;
            case INCORRECT_GROUP_ID:
                result = "INCORRECT_GROUP_ID";
                break;
            case GROUP_NON_EXISTENT:
                result = "GROUP_NON_EXISTENT";
                break;
            case OMG_CALL_NOT_ALLOWED:
                result = "OMG_CALL_NOT_ALLOWED";
                break;
            case CALL_HAS_FLEET_RESTRICTION:
                result = "CALL_HAS_FLEET_RESTRICTION";
                break;
            case CALL_TARGET_NON_EXISTENT:
                result = "CALL_TARGET_NON_EXISTENT";
                break;
            case INSUFFICIENT_NUMBER_OF_CALL_TARGETS:
                result = "INSUFFICIENT_NUMBER_OF_CALL_TARGETS";
                break;
            case CALL_TARGET_BUSY_IN_DISPATCH_CALL:
                result = "CALL_TARGET_BUSY_IN_DISPATCH_CALL";
                break;
            case CALL_TARGET_BUSY_IN_PACKET_DATA:
                result = "CALL_TARGET_BUSY_IN_PACKET_DATA";
                break;
            case CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL:
                result = "CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL";
                break;
            case CALL_TARGET_NOT_REACHABLE:
                result = "CALL_TARGET_NOT_REACHABLE";
                break;
            case CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL:
                result = "CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL";
                break;
            case TOO_MANY_CALL_TARGETS:
                result = "TOO_MANY_CALL_TARGETS";
                break;
            case CALL_TARGET_NOT_RESPONDING:
                result = "CALL_TARGET_NOT_RESPONDING";
                break;
            case REQUIRED_RESOURCES_NOT_AVAILABLE:
                result = "REQUIRED_RESOURCES_NOT_AVAILABLE";
                break;
            case TEMPORARY_CALL_FAILURE:
                result = "TEMPORARY_CALL_FAILURE";
                break;
            case CALL_CONFLICT:
                result = "CALL_CONFLICT";
                break;
            case TARGET_BUSY_IN_ANOTHER_CALL:
                result = "TARGET_BUSY_IN_ANOTHER_CALL";
                break;
            case CALL_TARGETS_NOT_RESPONDING:
                result = "CALL_TARGETS_NOT_RESPONDING";
                break;
            case EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED:
                result = "EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED";
                break;
            case TARGET_NOT_OMICRON_ALLOWED:
                result = "TARGET_NOT_OMICRON_ALLOWED";
                break;
            case GUARD_TIMER_EXPIRED:
                result = "GUARD_TIMER_EXPIRED";
                break;
            case BAD_CALL_STATE:
                result = "BAD_CALL_STATE";
                break;
            case CALL_MODIFY_PAGE_TIMER_EXPIRED:
                result = "CALL_MODIFY_PAGE_TIMER_EXPIRED";
                break;
            case PING_TIMER_EXPIRED:
                result = "PING_TIMER_EXPIRED";
                break;
            case CALL_TARGET_REJECTED:
                result = "CALL_TARGET_REJECTED";
                break;
            case CALL_TARGET_REJECTED_LOCAL:
                result = "CALL_TARGET_REJECTED_LOCAL";
                break;
            case BINDING_PROCEDURE_TIMEOUT:
                result = "BINDING_PROCEDURE_TIMEOUT";
                break;
            case CROWD_NOT_FOUND:
                result = "CROWD_NOT_FOUND";
                break;
            case BAD_CROWD_VERSION:
                result = "BAD_CROWD_VERSION";
                break;
            case CROWD_BUSY_IN_ANOTHER_CALL:
                result = "CROWD_BUSY_IN_ANOTHER_CALL";
                break;
            // Covers every int without a named constant, such as 4 or 241, and returns an empty
            // string instead of "UNKNOWN", so callers can tell an unnamed code from -1 by checking
            // for emptiness.
            default:
                result = "";
                break;
        }

        return result;
    }
}
