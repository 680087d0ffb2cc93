package com.motorola.ptt.frameworks.audio;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.util.Base64;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * PTXMyInfoSender class is responsible for transmit the query information
 * naming My info..
 */
public class PTXMyInfoSender {

    private static final String TAG = PTXMyInfoSender.class.getSimpleName();

    /**
     * Written by the loader thread in loadMyInfo; until it finishes this is null and sendData
     * sends nothing.
     */
    private byte[][] mDataSegments;

    private static final byte DATA_HEADER_ID = 0x01;

    /**
     * Send MyInfo segments to OB.
     */
    public void sendData() {
        OLog.v(TAG, "Sending Data...");
        if (mDataSegments != null) {
            // send each data segment
            final MDTAudioSystem mdtAudioSystem = MDTAudioSystem.getInstance();
            // 1 enables sending data
            int result = mdtAudioSystem.iExSendCommand(1);
            if (result == 0) {
                int segmentCount = 0;
                do {
                    result = mdtAudioSystem.iExSendData(mDataSegments[segmentCount]);
                    OLog.v(TAG, "Sending data segment " + segmentCount + " "
                            + getResultLog(result));
                    segmentCount++;
                } while ((result == 0) && (segmentCount < mDataSegments.length));
                // 2 disables sending data
                result = mdtAudioSystem.iExSendCommand(2);
                if (result != 0) {
                    OLog.v(TAG, "Disable command failed.");
                }
            } else {
                OLog.v(TAG, "Enable command failed.");
            }
        } else {
            OLog.v(TAG, "No data to send.");
        }
    }

    /**
     * This method loads all MyInfo content on memory.
     */
    public void loadMyInfo() {
        // Perform load on a separated Thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final VMyInfo vMyInfo = new VMyInfo();
                final byte[] rawData = Base64.decode(vMyInfo.toIcardStr());
                final byte[] fixedMyInfoVcard = processMyInfoData(rawData);
                mDataSegments = prepareDataToSend(fixedMyInfoVcard);
            }
        }).start();

    }

    /**
     * Converts the raw data into segment byte arrays.
     * @param myInfoVcard
     * @return Segment data in the form of an byte array matrix.
     */
    private byte[][] prepareDataToSend(final byte[] myInfoVcard) {

        // Cast to byte, so more than 127 segments wraps. Example: a 30-byte vCard gives ceil(36 /
        // 15) = 3.
        final int totalSegments = (byte) Math.ceil((myInfoVcard.length + PTXConstants.MNT_HEADER_SIZE) * 1.0d
                / PTXConstants.DATA_LENGTH_VSELP * 1.0d);

        byte[][] result = new byte[totalSegments][];

        byte dataSegmentPayloadOffset = 0;
        // position in myInfoVcard of the next byte to copy
        int startPosition = 0;
        // extension 0 end-of-data; segtype info messageID=0, version=0
        final byte extension = encodeDataHeader((byte) 0, (byte) 0);

        // The first segment has 9 free payload bytes and later ones 15 each, so with the 6-byte
        // header counted, 15 bytes per segment always fits.
        for (byte segmentId = 0x00; segmentId < totalSegments; segmentId++) {
            final byte[] seg = new byte[PTXConstants.MAX_SEG_SIZE];
            // 1 byte extension
            seg[PTXConstants.OPCODE_OFFSET] = encodeExtension(extension);

            // 1 byte sequential segnum
            seg[PTXConstants.CURRENT_SEGMENT_OFFSET] = segmentId;

            // 1 byte Total Segments
            seg[PTXConstants.TOTAL_SEGMENTS_OFFSET] = (byte) totalSegments;

            dataSegmentPayloadOffset = PTXConstants.PAYLOAD_OFFSET;
            if (segmentId == 0) {
                // 2 bytes messagelength
                final byte messageLengthArray[] = int2byte(myInfoVcard.length + 4);

                // 2 bytes AppId
                final byte[] appId = int2byte(6401);
                seg[PTXConstants.PAYLOAD_OFFSET] = messageLengthArray[0];
                seg[PTXConstants.PAYLOAD_OFFSET + 1] = messageLengthArray[1];
                seg[PTXConstants.PAYLOAD_OFFSET + 2] = 0;
                seg[PTXConstants.PAYLOAD_OFFSET + 3] = 0x01;

                seg[PTXConstants.PAYLOAD_OFFSET + 4] = appId[0];
                seg[PTXConstants.PAYLOAD_OFFSET + 5] = appId[1];
                dataSegmentPayloadOffset = PTXConstants.PAYLOAD_OFFSET + PTXConstants.MNT_HEADER_SIZE;
            }
            final int availableField = PTXConstants.MAX_SEG_SIZE - dataSegmentPayloadOffset;
            // The last segment is only partly filled, and its unused bytes stay zero.
            final int bytesInThisSeg = Math.min(myInfoVcard.length - startPosition, availableField);
            System.arraycopy(myInfoVcard, startPosition, seg, dataSegmentPayloadOffset,
                    bytesInThisSeg);
            result[segmentId] = seg;
            startPosition += bytesInThisSeg;
        }

        return result;
    }

    /**
     * Reformats the raw MyInfo vCard data for sending.
     * @param rawvCard
     * @return the formatted data
     */
    private byte[] processMyInfoData(final byte[] rawvCard) {

        final ByteArrayInputStream bais = new ByteArrayInputStream(rawvCard);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The first two bytes are copied through unchanged.
        int dataLen = bais.read();
        int name_len = bais.read();

        baos.write(dataLen);
        baos.write(name_len);

        // This byte counts two-byte units, so the name takes twice that many bytes; the doubled
        // value is written out, truncated to one byte.
        dataLen = bais.read() * 2;
        final byte[] nameFile = new byte[dataLen];
        bais.read(nameFile, 0, dataLen);
        baos.write(dataLen);
        baos.write(nameFile, 0, dataLen);

        int members = bais.read();
        int id = 0;

        if (members > PTXConstants.VCARD_MAX_MEMBERS) {
            members = PTXConstants.VCARD_MAX_MEMBERS;
        }

        // Peeks at the first entry's id to pick a format. An id of 12 selects the fixed 12-byte
        // UFMI layout for every entry.
        bais.mark(0);
        boolean isNewStamcard = (bais.read() == PTXConstants.PB_TYPE_SDG);
        bais.reset();

        // This uses != rather than <, so a negative count from read() at end of stream never ends
        // the loop normally.
        for (int i = 0; i != members; i++) {

            id = bais.read();
            final byte flag = (byte) bais.read();

            if (!isNewStamcard) {
                dataLen = bais.read();
                // Entries with zero length are skipped and produce no output.
                if (dataLen <= 0) {
                    continue;
                }
            } else {
                dataLen = 12;
            }

            baos.write(id);
            baos.write(flag);

            if (isNewStamcard) {
                // handle the new vCard
                int urbanId = readInt(bais);
                int fleetId = readInt(bais);
                int memberId = readInt(bais);

                byte[] ufmi = encodeUFMI(urbanId, fleetId, memberId);

                // When the full UFMI cannot be encoded, the urban id is retried as 0.
                if (ufmi == null) {
                    ufmi = encodeUFMI(0, fleetId, memberId);
                }

                // When both encodings fail, id and flag have already been written, so the entry is
                // left without a length or data.
                if (ufmi != null) {
                    baos.write(ufmi.length);
                    baos.write(ufmi, 0, ufmi.length);
                } else {
                    OLog.e(TAG, "Bad MyInfo UFMI found, ignoring entry.");
                }
            } else {
                final byte[] data = new byte[dataLen];
                bais.read(data, 0, dataLen);

                if ((id == PTXConstants.PB_TYPE_TALKGROUP)
                        || (id == PTXConstants.PB_TYPE_HUB)) {
                    // data length byte (4) + 4 bytes starting at offset 4
                    baos.write(4);
                    // Only the 4 bytes at offset 4 are kept, so the data must be at least 8 bytes
                    // long.
                    baos.write(data, 4, 4);
                } else {
                    if (id == PTXConstants.PB_TYPE_CHAT) {
                        baos
                                .write(dataLen);
                        baos.write(data, 0, dataLen);
                    } else {
                        if (isEmail(id)) {
                            baos
                                    .write(dataLen);
                            baos.write(data, 0, dataLen);
                        } else {
                            if (isRIM(id)) {
                                baos
                                        .write(dataLen);
                                baos.write(data, 0, dataLen);
                            } else {

                                if (isPrivate(id)) {

                                    // Reads three 4-byte ids at offsets 0, 4 and 8, so the data
                                    // must be at least 12 bytes long.
                                    final int urbanId = bytes2int(data, 0);
                                    final int fleetId = bytes2int(data, 4);
                                    final int memberId = bytes2int(data, 8);
                                    byte[] ufmi = encodeUFMI(urbanId, fleetId, memberId);

                                    if (ufmi == null) {
                                        ufmi = encodeUFMI(0, fleetId, memberId);
                                    }

                                    if (ufmi != null) {
                                        baos.write(ufmi.length);
                                        baos.write(ufmi, 0, ufmi.length);
                                    }
                                } else {

                                    // Length + BCD code Data
                                    final byte[] bcdValue = encodeBCD(data);
                                    if (bcdValue != null) {
                                        baos.write(bcdValue.length);
                                        baos.write(bcdValue, 0, bcdValue.length);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        final byte result[] = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            OLog.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Reads a big-endian int from the stream.
     * @param bais
     * @return the read value
     */
    private int readInt(ByteArrayInputStream bais) {
        // read() returns -1 at end of stream, and that -1 would fill the high bits of the result.
        int ret = bais.read();
        ret <<= 8;
        ret |= bais.read();
        ret <<= 8;
        ret |= bais.read();
        ret <<= 8;
        ret |= bais.read();
        return ret;
    }

    /**
     * @param id1
     * @param id2
     * @param id3
     * @return {@link DispatchNumberUtils}
     */
    private byte[] encodeUFMI(int id1, int id2, int id3) {
        return DispatchNumberUtils.encodeUfmiId(id1, id2, id3);
    }

    /**
     * Reads a big-endian int from the array.
     * @param b
     * @param offset
     * @return the read value
     */
    private int bytes2int(byte[] b, int offset) {
        int ret = b[offset] & 0xFF;
        ret <<= 8;
        ret |= b[offset + 1] & 0xFF;
        ret <<= 8;
        ret |= b[offset + 2] & 0xFF;
        ret <<= 8;
        ret |= b[offset + 3] & 0xFF;
        return ret;
    }

    /**
     * @param original
     * @return a BCD array
     */
    private byte[] encodeBCD(final byte[] original) {
        byte[] result = null;
        if (original != null) {
            // Skip leading zero bytes.
            int index = 0;
            // Leading zero bytes are dropped. An input of all zeros or an empty input returns
            // null.
            while ((index != original.length) && (original[index] == 0)) {
                index++;
            }

            // Use the index to create an array to hold the usable digits.
            int validDigits = original.length - index;
            if (validDigits == 0) {
                return null;
            }
            // An odd digit count is rounded up. Example: 3 digits give 2 output bytes.
            if ((validDigits % 2) == 1) {
                validDigits++;
            }

            // Create a buffer to hold the array, half the size of the extracted
            // dialed digits.
            result = new byte[validDigits / 2];

            // Grab two digits at a time.
            int bcdIndex = 0;
            while (index < original.length) {
                byte ls = (byte) ((convertChar(original[index])) & 0xF);

                byte ms = 0;

                if ((index + 1) < original.length) {
                    ms = (byte) ((convertChar(original[index + 1])) & 0xF);
                } else {
                    // Masked to 0xF below, so an odd final digit is padded with the filler nibble
                    // F.
                    ms = (byte) 0xFF; // invalid digit;
                }
                // The first digit goes in the high nibble. The added 0x10 raises that nibble by
                // one. Example: digits 1 and 2 give 0x12, then 0x22.
                result[bcdIndex] = (byte) ((ls << 4) | (ms & 0x0f));
                result[bcdIndex] += 0x10;
                index += 2;
                bcdIndex++;
            }
        }
        return result;
    }

    /**
     * @param c
     * @return the digit value of the character
     */
    private byte convertChar(byte c) {
        // Maps ASCII '*', '#', 'P' and 'W' to 10..13. Other bytes, including ASCII digits, pass
        // through and only their low nibble is used.
        if (c == 42) {
            c = 10; /* '*' */
        } else if (c == 35) {
            c = 11; /* '#' */
        } else if (c == 80) {
            c = 12; /* 'P' */

        } else if (c == 87) {
            c = 13; /* 'W' */
        }
        return c;
    }

    /**
     * Encode the MDT specification Data Header. Data Header - 1 byte: 7 6 5 4 3
     * 2 1 0 +---+---------------+---+---------------+ | 0 | Data | Message
     * | Message | | | Ext | ID | Version | +---+---------------+---+---------------+
     * @param messageID Message ID
     * @param version Message version
     * @return A byte with the data header encoded.
     */
    private byte encodeDataHeader(final byte messageID, final byte version) {

        byte vmessageID = (byte) (messageID & 0x03);
        byte vversion = (byte) (version & 0x03);
        byte vext = (byte) 0x10; // Data Extension Code

        // With both arguments 0 this returns 0x10, which is the extension byte in every segment.
        return (byte) (vext | (vversion << 2) | vmessageID);
    }

    /**
     * Encode the MDT specification data extension. Data Extension Field - 1
     * byte: 7 6 5 4 3 2 1 0 +---+---------------+---+---------------+ | 0 |
     * Extension Code |---+---------------+---+---------------+
     * @param data Data Header
     * @return Data Header encoded with Data Extension Code.
     */
    private byte encodeExtension(final byte data) {
        // Clears bit 7, which the layout above requires to be 0.
        return (byte) (data & 0x7F);
    }

    private String getResultLog(int x) {
        if (x == 0) {
            return "Success.";
        } else {
            return "Failed";
        }
    }

    /**
     * @param res
     * @return the two low bytes of res, most significant first
     */
    private byte[] int2byte(int res) {

        byte[] targets = new byte[2];

        // Only the low 16 bits are kept, so values above 65535 wrap.
        targets[0] = (byte) ((res >> 8) & 0xff); // / * Most Significant byte */
        targets[1] = (byte) (res & 0xff); // / * Least Significant byte */

        return targets;
    }

    /**
     * @return true is datatype represents a Email field
     */
    private boolean isEmail(int dataType) {
        return ((dataType == PTXConstants.PB_TYPE_EMAIL) || (dataType == PTXConstants.PB_TYPE_EMAIL2));
    }

    /**
     * @return true is datatype represents a private field
     */
    private boolean isPrivate(int dataType) {
        return (dataType == PTXConstants.PB_TYPE_PRIVATE)
                || (dataType == PTXConstants.PB_TYPE_PRIVATE2)
                || (dataType == PTXConstants.PB_TYPE_PRIVATE_WIFI);
    }

    /**
     * @return true is datatype represents a RIM field
     */
    private boolean isRIM(int dataType) {
        return ((dataType >= PTXConstants.RIM_AB_TYPE_FNAME) && (dataType < PTXConstants.RIM_AB_UNKNOWN_TYPE));
    }

}
