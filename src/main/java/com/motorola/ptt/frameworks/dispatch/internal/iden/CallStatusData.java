/*
 * Holds one call status entry as a type code and an untyped data value, along with named constants
 * for the known type and subtype codes. Nothing here ties a type to the class of data, so a reader
 * must cast data to whatever the code that filled the entry stored.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

public class CallStatusData {

    public static final int STATUS_TYPE_UFMI = 0x00;
    public static final int STATUS_TYPE_TALK_GROUP_ID = 0x01;
    public static final int STATUS_TYPE_GROUP_CALL_EMERGENCY = 0x02;
    public static final int STATUS_TYPE_INTERCONNECT_EMERGENCY = 0x03;
    public static final int STATUS_TYPE_INTERCONNECT_LINE_1 = 0x04;
    public static final int STATUS_TYPE_INTERCONNECT_LINE_2 = 0x05;
    public static final int STATUS_TYPE_DATA = 0x06;
    public static final int STATUS_TYPE_SDGC_ALIAS_ASCII = 0x07;
    public static final int STATUS_TYPE_SDGC_ALIAS_UNICODE = 0x08;
    public static final int STATUS_TYPE_MOTOTALK_CODE_CALL = 0x09;
    public static final int STATUS_TYPE_MOTOTALK_PRIVATE_CALL = 0x0A;
    public static final int STATUS_TYPE_RESERVED_FOR_WVMCM_SMS = 0x0B;
    /**
     * The type codes jump from 0x0B to 0x0E; 0x0C and 0x0D have no name here.
     */
    public static final int STATUS_TYPE_CROWDCALL_PARTICIPANT_STATUS = 0x0E;
    public static final int STATUS_TYPE_REMOTE_RECORDING = 0x0F;

    /**
     * Subtype codes are a separate numbering that also starts at 0x00, so the same number means a
     * type or a subtype depending on where it is read.
     */
    public static final int STATUS_SUBTYPE_CALL_ALERT_STATUS = 0x00;
    public static final int STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT = 0x01;
    public static final int STATUS_SUBTYPE_TALKER_ID_FMI_FORMAT = 0x02;
    public static final int STATUS_SUBTYPE_INITIATOR_ID_UFMI_FORMAT = 0x03;
    public static final int STATUS_SUBTYPE_INITIATOR_ID_FMI_FORMAT = 0x04;
    public static final int STATUS_SUBTYPE_GROUP_DIAL_MODIFIER = 0x05;
    public static final int STATUS_SUBTYPE_SDGC_MEMBER_AND_STATUS = 0x06;
    public static final int STATUS_SUBTYPE_MOTOTALK_PRIVATE_ID = 0x07;
    public static final int STATUS_SUBTYPE_OWN_PHONE_NUMBER = 0x08;
    public static final int STATUS_SUBTYPE_CALL_IDENTIFIER = 0x09;
    public static final int STATUS_SUBTYPE_NUMBERING_PLAN = 0x0A;
    public static final int STATUS_SUBTYPE_CROWDCALL_ORIGINATOR = 0x0B;
    public static final int STATUS_SUBTYPE_CROWD_ID = 0x0C;
    public static final int STATUS_SUBTYPE_FULL_DUPLEX = 0x0D;

    public int type;
    public Object data;
}
