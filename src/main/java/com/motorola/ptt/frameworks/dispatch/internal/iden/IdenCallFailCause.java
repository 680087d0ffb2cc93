/*
 * Groups int codes by prefix: CAT_ categories, EIT_ values and EERC_ values, plus sentinels.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * iDEN specific call fail cause constants.
 */
public class IdenCallFailCause {
    public static final int UNKNOWN_ERROR = 0;

    /**
     * CAT_RCS_SVC_STATUS and UNKNOWN_ERROR both equal 0, so a bare 0 only has meaning alongside
     * the field it came from.
     */
    public static final int CAT_RCS_SVC_STATUS = 0;
    public static final int CAT_RCS_SVC_TIMEOUT = 1;
    public static final int CAT_RESOURCE_MAN = 3;
    public static final int CAT_NONE = 0xFF;

    public static final int EIT_ABORTED = 1;
    public static final int EIT_USER_CANCELLED = 2;
    public static final int EIT_TIMEOUT = 3;
    public static final int EIT_NETWORK_TERM = 4;
    public static final int EIT_REQ_DENIED = 5;

    public static final int EERC_SRC_SYS = 0x8000;
    public static final int EERC_HANGUP = 280;
    /**
     * Equals 65535, the largest 16-bit unsigned value.
     */
    public static final int INVALID_DETAILED_DISCONNECT_CAUSE = 0xFFFF;
}
