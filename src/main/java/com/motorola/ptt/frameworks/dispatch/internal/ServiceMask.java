/*
 * Holds the constants and conversions for a per-service mask: eight single-bit service flags,
 * thirteen numbered sources that can ask for masking, and the integer codes sent over RIL. Every
 * conversion method takes one service flag at a time and maps it to a log label, a RIL service
 * type or a RIL direction. A caller holding a combined mask must split it into single bits before
 * calling them.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

/**
 * Defines the manipulation operations over the service mask registered on the
 * modem.
 *
 */
public class ServiceMask {

    /**
     * Counts of service flags and of sources; the source ids below run from 0 to NUM_SOURCES - 1
     * (0 to 12), so they fit arrays of these sizes.
     */
    public static final int NUM_SERVICES = 8;
    public static final int NUM_SOURCES = 13;

    /**
     * Source ids are consecutive from 0; sourceToString names each one and labels any other value
     * as unknown.
     */
    public static final int SOURCE_PHONE_APP = 0;
    public static final int SOURCE_CROWD_CALL_FEATURE_ENABLE = 1;
    public static final int SOURCE_SCREEN_OR_BUTTON_PRESS = 2;
    public static final int SOURCE_CALL_ALERT_QUEUED = 3;
    public static final int SOURCE_BATT_TEMP_MONITOR = 4;
    public static final int SOURCE_PROVISIONING_APP = 5;
    public static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER = 6;
    public static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL = 7;
    public static final int SOURCE_GC_FEATURE_ENABLE = 8;
    public static final int SOURCE_OMEGA_APP = 9;
    public static final int SOURCE_NOT_IDEN_PHONE_APP = 10;
    public static final int SOURCE_TELEPHONY_MANAGER = 11;
    public static final int SOURCE_SECONDARY_TELEPHONY_MANAGER = 12;

    /**
     * Each service is one bit, so services combine into an 8-bit mask with OR and are tested with
     * AND.
     */
    public static final int INCOMING_CALL_ALERT = 0x01;
    public static final int OUTGOING_CALL_ALERT = 0x02;
    public static final int INCOMING_PRIVATE_CALL = 0x04;
    public static final int OUTGOING_PRIVATE_CALL = 0x08;
    public static final int INCOMING_GROUP_CALL = 0x10;
    public static final int OUTGOING_GROUP_CALL = 0x20;
    public static final int INCOMING_CROWD_CALL = 0x40;
    public static final int OUTGOING_CROWD_CALL = 0x80;
    /**
     * All eight bits set: 0xFF.
     */
    public static final int ALL_SERVICES = INCOMING_CALL_ALERT | OUTGOING_CALL_ALERT
            | INCOMING_PRIVATE_CALL | OUTGOING_PRIVATE_CALL | INCOMING_GROUP_CALL
            | OUTGOING_GROUP_CALL | INCOMING_CROWD_CALL | OUTGOING_CROWD_CALL;

    /**
     * Clears the two call alert bits: 0xFF & ~0x03 = 0xFC, leaving private, group and crowd calls
     * in both directions.
     */
    public static final int ALL_VOICE_SERVICES = ALL_SERVICES
            & ~(INCOMING_CALL_ALERT | OUTGOING_CALL_ALERT);
    /**
     * 0x10 | 0x04 | 0x40 = 0x54.
     */
    public static final int INCOMING_VOICE_SERVICES = INCOMING_GROUP_CALL
            | INCOMING_PRIVATE_CALL | INCOMING_CROWD_CALL;
    /**
     * 0xFC | 0x02 = 0xFE, every service except incoming call alert.
     */
    public static final int ALL_VOICE_AND_OUTGOING_CALL_ALERT = ALL_VOICE_SERVICES
            | OUTGOING_CALL_ALERT;
    /**
     * 0x54 | 0x02 = 0x56.
     */
    public static final int INCOMING_VOICE_AND_OUTGOING_CALL_ALERT = INCOMING_VOICE_SERVICES
            | OUTGOING_CALL_ALERT;

    /**
     * Bit positions of the flags above: each flag equals 1 << its index, for example
     * OUTGOING_GROUP_CALL 0x20 = 1 << 5.
     */
    public static final int _INDEX_INCOMING_CALL_ALERT = 0;
    public static final int _INDEX_OUTGOING_CALL_ALERT = 1;
    public static final int _INDEX_INCOMING_PRIVATE_CALL = 2;
    public static final int _INDEX_OUTGOING_PRIVATE_CALL = 3;
    public static final int _INDEX_INCOMING_GROUP_CALL = 4;
    public static final int _INDEX_OUTGOING_GROUP_CALL = 5;
    public static final int _INDEX_INCOMING_CROWD_CALL = 6;
    public static final int _INDEX_OUTGOING_CROWD_CALL = 7;

    /**
     * Boolean mask or unmask actions, turned into integer status codes by maskActionToRilValue.
     */
    public static final boolean MASK = true;
    public static final boolean UNMASK = false;

    /**
     * Status and direction codes sent to RIL alongside a service type.
     */
    public static final int RIL_STATUS_MASK = 0;
    public static final int RIL_STATUS_UNMASK = 1;
    public static final int RIL_DIR_OUTGOING = 0;
    public static final int RIL_DIR_INCOMING = 1;

    /**
     * RIL service types merge both directions of a service; their order differs from the bit
     * order, with group call 1 and private call 2.
     */
    public static final int RIL_SERVICE_TYPE_CALL_ALERT = 0;
    public static final int RIL_SERVICE_TYPE_GROUP_CALL = 1;
    public static final int RIL_SERVICE_TYPE_PRIVATE_CALL = 2;
    public static final int RIL_SERVICE_TYPE_CROWDCALL = 3;

    /**
     * The status inverts the boolean: MASK (true) is sent as 0 and UNMASK (false) as 1.
     */
    public static int maskActionToRilValue(boolean mask) {
        return mask ? RIL_STATUS_MASK : RIL_STATUS_UNMASK;
    }

    /**
     * Expects exactly one service bit; a combined mask such as ALL_SERVICES (255) matches no case
     * and returns "unknown (255)".
     */
    public static String serviceToString(int service) {
        switch (service) {
        case INCOMING_CALL_ALERT:
            return "INCOMING_CALL_ALERT";
        case OUTGOING_CALL_ALERT:
            return "OUTGOING_CALL_ALERT";
        case INCOMING_PRIVATE_CALL:
            return "INCOMING_PRIVATE_CALL";
        case OUTGOING_PRIVATE_CALL:
            return "OUTGOING_PRIVATE_CALL";
        case INCOMING_GROUP_CALL:
            return "INCOMING_GROUP_CALL";
        case OUTGOING_GROUP_CALL:
            return "OUTGOING_GROUP_CALL";
        case INCOMING_CROWD_CALL:
            return "INCOMING_CROWD_CALL";
        case OUTGOING_CROWD_CALL:
            return "OUTGOING_CROWD_CALL";
        default:
            return "unknown (" + service + ")";
        }
    }

    /**
     * Gives a log label for a source id; ids outside 0 to 12 yield "unknown source <id>" rather
     * than an error.
     */
    public static String sourceToString(int source) {
        switch (source) {
        case SOURCE_PHONE_APP:
            return "PHONE_APP";
        case SOURCE_CROWD_CALL_FEATURE_ENABLE:
            return "CROWD_CALL_FEATURE_ENABLE";
        case SOURCE_SCREEN_OR_BUTTON_PRESS:
            return "SCREEN_OR_BUTTON_PRESS";
        case SOURCE_CALL_ALERT_QUEUED:
            return "CALL_ALERT_QUEUED";
        case SOURCE_BATT_TEMP_MONITOR:
            return "BATT_TEMP_MONITOR";
        case SOURCE_PROVISIONING_APP:
            return "PROVISIONING_APP";
        case SOURCE_MULTI_DISPATCH_SERVICE_LAYER:
            return "MULTI_DISPATCH_SERVICE_LAYER";
        case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL:
            return "MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL";
        case SOURCE_GC_FEATURE_ENABLE:
            return "GC_FEATURE_ENABLE";
        case SOURCE_OMEGA_APP:
            return "OMEGA_APP";
        case SOURCE_NOT_IDEN_PHONE_APP:
            return "NOT_IDEN_PHONE_APP";
        case SOURCE_TELEPHONY_MANAGER:
            return "TELEPHONY_MANAGER";
        case SOURCE_SECONDARY_TELEPHONY_MANAGER:
            return "SECONDARY_TELEPHONY_MANAGER";
        default:
            return "unknown source <" + source + ">";
        }
    }

    /**
     * Reduces a single service bit to its RIL type and drops direction, which
     * serviceToRilDirection supplies separately. Example: OUTGOING_GROUP_CALL (0x20) gives
     * RIL_SERVICE_TYPE_GROUP_CALL (1).
     */
    public static int serviceToRilValue(int service) {
        switch (service) {
        case INCOMING_CALL_ALERT:
        case OUTGOING_CALL_ALERT:
            return RIL_SERVICE_TYPE_CALL_ALERT;
        case INCOMING_PRIVATE_CALL:
        case OUTGOING_PRIVATE_CALL:
            return RIL_SERVICE_TYPE_PRIVATE_CALL;
        case INCOMING_GROUP_CALL:
        case OUTGOING_GROUP_CALL:
            return RIL_SERVICE_TYPE_GROUP_CALL;
        case INCOMING_CROWD_CALL:
        case OUTGOING_CROWD_CALL:
            return RIL_SERVICE_TYPE_CROWDCALL;
        // Unlike serviceToString, zero or a combined mask throws here instead of producing a
        // value.
        default:
            throw new IllegalArgumentException("invalid service: " + service);
        }
    }

    /**
     * Maps each single service bit to incoming (1) or outgoing (0); for example
     * INCOMING_CROWD_CALL (0x40) gives 1 and OUTGOING_CALL_ALERT (0x02) gives 0. Any other value,
     * including 0 or a mask with several bits, throws IllegalArgumentException.
     */
    public static int serviceToRilDirection(int service) {
        switch (service) {
        case INCOMING_CALL_ALERT:
            return RIL_DIR_INCOMING;
        case INCOMING_PRIVATE_CALL:
            return RIL_DIR_INCOMING;
        case OUTGOING_PRIVATE_CALL:
            return RIL_DIR_OUTGOING;
        case INCOMING_GROUP_CALL:
            return RIL_DIR_INCOMING;
        case OUTGOING_GROUP_CALL:
            return RIL_DIR_OUTGOING;
        case INCOMING_CROWD_CALL:
            return RIL_DIR_INCOMING;
        case OUTGOING_CROWD_CALL:
            return RIL_DIR_OUTGOING;
        case OUTGOING_CALL_ALERT:
            return RIL_DIR_OUTGOING;
        default:
            throw new IllegalArgumentException("invalid service: " + service);
        }
    }

}
