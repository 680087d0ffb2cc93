/*
 * Holds the offsets, sizes and type codes that PTXMyInfoSender uses to reformat a MyInfo vCard and
 * cut it into fixed-size segments for sending.
 */
package com.motorola.ptt.frameworks.audio;

/**
 * this interface aggregates constants used in PTX.
 */
interface PTXConstants {

    // offsets definition

    /**
     * Control Header Offsets.
     */
    public static final int OPCODE_OFFSET = 0;
    /**
     * Segment index sits at byte 1 and total count at byte 2.
     */
    public static final int TOTAL_SEGMENTS_OFFSET = 2;
    public static final int CURRENT_SEGMENT_OFFSET = 1;
    public static final int PAYLOAD_OFFSET = 3;

    /**
     * Payload bytes per segment; with the 3-byte header each segment is 18 bytes, and a 40-byte
     * vCard needs ceil((40 + 6) / 15) = 4 segments.
     */
    public static final int DATA_LENGTH_VSELP = 15;
    public static final int MAX_RX_DATA_QUEUE_SIZE = 2;
    public static final int MAX_SEGMENTS_SIZE = 12;
    public static final int MESSAGE_LENGTH_SIZE = 2;
    public static final int MESSAGE_LENGTH_OFFSET = 0;

    public static final int SEGMENT_HEADER_SIZE = 3;
    /**
     * General Constants
     */
    public static final int MAX_SEG_SIZE = DATA_LENGTH_VSELP + SEGMENT_HEADER_SIZE;

    // Data segment (with the message length)
    public static final int DATA_HEADER_SIZE = 2;
    public static final int NMT_HEADER_SIZE = 4;
    /**
     * Extra bytes at the start of segment 0's payload: a two-byte length (vCard length + 4), 0x00
     * 0x01, and the two-byte app id 6401, leaving 9 vCard bytes there.
     */
    public static final int MNT_HEADER_SIZE = 6;

    public static final int CRC_OFFSET = 4;
    public static final int APPID_OFFSET = 2;
    public static final int SEG_INFO_OFFSET = 6;
    public static final int CONTENT_VER_AND_TYPE_OFFSET = 22;
    public static final int RX_DATA_OFFSET = 18;
    public static final int MYINFO_VCARD_OFFSET = 24;

    public static final int SEG_TYPE_VSELP = 1;

    public static final byte PROTOCOL_DATA_HEADER = 0x01;
    public static final byte PTX_APP_ID_HI = 0x00;
    public static final byte PTX_APP_ID_LO_MYINFO = 0x01;
    public static final String CONNECT_TIME = "CONNECT_TIME";
    public static final String CONNECT_NUMBER = "CONNECT_NUMBER";

    /*
     * My Info V-card attributes
     */

    public static final int PB_TYPE_PRIVATE = 0x01;
    public static final int PB_TYPE_CHAT = 0x08;
    public static final int PB_TYPE_TALKGROUP = 0x07;
    /**
     * Member counts read from the vCard above this are cut to 20.
     */
    public static final int VCARD_MAX_MEMBERS = 20;
    public static final int RIM_AB_TYPE_FNAME = 0x97;
    public static final int RIM_AB_UNKNOWN_TYPE = 0xC8;
    public static final int PB_TYPE_VCARD_NAME = 0xFE;
    public static final int PB_TYPE_PRIVATE_WIFI = 0x18;
    public static final int PB_TYPE_NULL = 0x1A;
    public static final int PB_TYPE_EMAIL = 0x0A;
    public static final int PB_TYPE_EMAIL2 = 0x0F;
    public static final int PB_TYPE_PRIVATE2 = 0x0E;
    public static final int PB_TYPE_SCR_PRIVATE = 0x0D;
    /**
     * A first entry type of 0x0C marks the newer card layout, in which each entry carries a fixed
     * 12-byte id.
     */
    public static final int PB_TYPE_SDG = 0x0C;
    public static final int PB_TYPE_HUB = 0x0B;
    public static final int CONTENT_TYPE_MYINFO_VCARD = 100;

}
