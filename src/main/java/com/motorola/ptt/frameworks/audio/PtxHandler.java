/*
 * Reassembles segmented incoming packets into per-message buffers and, when a finished message
 * carries a personal info vCard, rewrites its fields into another byte layout and stores the
 * resulting profile. processIncomingData is the only non-private entry point. A first segment
 * claims a free slot in mRxDataQueue, later segments with the same message id and segment count
 * are copied into that slot, and a per-slot bitmap records which segments arrived. When the last
 * segment arrives, processRxData flags the message if the bitmap check fails and reads the content
 * type. vCard content goes through getVCardData and VMyInfo before a Profile is saved, and the
 * slot is then reset for reuse.
 */
package com.motorola.ptt.frameworks.audio;

import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.database.AppDatabase;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.util.AddressType;
import com.motorola.ptt.util.PttUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

class PtxHandler {
    private static final String TAG = PtxHandler.class.getSimpleName();
    /**
     * Fixed pool of reassembly slots; a message that starts while every slot is valid is dropped.
     */
    private final RxDataItem[] mRxDataQueue = new RxDataItem[PTXConstants.MAX_RX_DATA_QUEUE_SIZE];

    /**
     * Fills every slot up front so lookups can read mValid and mMessageID without null checks.
     */
    PtxHandler() {
        for (int i = 0; i < mRxDataQueue.length; i++) {
            mRxDataQueue[i] = new RxDataItem();
        }
    }

    /**
     * Returns the top bit of the opcode byte: 0 when no extension is set, (byte) 0x80 otherwise.
     */
    private byte extension_check(byte mExtHeader) {
        return (byte) (mExtHeader & (0x80));
    }

    /**
     * Index of the bitmap byte holding a segment's bit, i.e. the segment number divided by 8 for
     * values 0..127; segment 10 gives (10 & 0xF8) >>> 3 = 1.
     */
    private byte segmentRowMask(byte segment) {
        return (byte) ((segment & 0xF8) >>> 3); // 11111000
    }

    /**
     * Splits the decoded string on '*' into three ints and fills missing leading parts with 0:
     * "123*45*678" gives [123, 45, 678], "45*678" gives [0, 45, 678] and "678" gives [0, 0, 678].
     * Returns null when decoding fails; a non-numeric part throws NumberFormatException.
     */
    private int[] decodeUFMI2Int(byte[] ufmi) {

        String ufmi_str = DispatchNumberUtils.decodeUfmiId(ufmi);
        if (ufmi_str == null) {
            return null;
        }
        int ufmiIntArray[] = new int[3];
        int i = ufmi_str.indexOf('*');
        if (i != -1) {
            int j = i + 1;
            int k = ufmi_str.indexOf('*', j);
            if (k != -1) {
                ufmiIntArray[0] = Integer.parseInt(ufmi_str.substring(0, i));
                ufmiIntArray[1] = Integer.parseInt(ufmi_str.substring(j, k));
                ufmiIntArray[2] = Integer.parseInt(ufmi_str.substring(k + 1));
            } else {
                ufmiIntArray[0] = 0;
                ufmiIntArray[1] = Integer.parseInt(ufmi_str.substring(0, i));
                ufmiIntArray[2] = Integer.parseInt(ufmi_str.substring(j));
            }
        } else {
            ufmiIntArray[0] = 0;
            ufmiIntArray[1] = 0;
            ufmiIntArray[2] = Integer.parseInt(ufmi_str);
        }

        return ufmiIntArray;
    }

    /**
     * Big-endian split: 0x01020304 becomes {1, 2, 3, 4}.
     */
    private byte[] int2bytes(int i) {

        byte bytes[] = new byte[4];
        bytes[0] = (byte) ((i >> 24) & 0xFF);
        bytes[1] = (byte) ((i >> 16) & 0xFF);
        bytes[2] = (byte) ((i >> 8) & 0xFF);
        bytes[3] = (byte) (i & 0xFF);

        return bytes;
    }

    private void int2bytes(int i, byte bytes[], int offset) {

        byte bt[] = int2bytes(i);
        System.arraycopy(bt, 0, bytes, offset, 4);
    }

    /**
     * Reads two bytes big-endian; masking with 0xFF stops sign extension, so {0x01, 0x2C} gives
     * 300. A high byte of 0x80 or more yields a negative short.
     */
    private short bytes2short(byte[] bytes, int offset) {

        int high = (0x00FF & bytes[offset]);
        high = high << 8;
        int low = (0x00FF & bytes[offset + 1]);
        return (short) (high | low);
    }

    /**
     * Packs the three UFMI parts as consecutive big-endian ints into 12 bytes, e.g. [0, 45, 678]
     * becomes 00 00 00 00, 00 00 00 2D, 00 00 02 A6. Returns null for undecodable or non-numeric
     * input so getVCardData can reject the field.
     */
    private byte[] decodeUFMI2Bytes(byte[] ufmiBytes) {

        int[] ufmiIntd;
        try {
            ufmiIntd = decodeUFMI2Int(ufmiBytes);
        } catch (NumberFormatException e) {
            return null;
        }
        if (ufmiIntd == null)
            return null;

        byte[] ufmi = new byte[12];
        int2bytes(ufmiIntd[0], ufmi, 0);
        int2bytes(ufmiIntd[1], ufmi, 4);
        int2bytes(ufmiIntd[2], ufmi, 8);

        return ufmi;
    }

    private boolean isGroup(int type) {
        return (type == PTXConstants.PB_TYPE_TALKGROUP || type == PTXConstants.PB_TYPE_HUB || type == PTXConstants.PB_TYPE_SDG);
    }

    private boolean isEmail(int type) {
        return (type == PTXConstants.PB_TYPE_EMAIL || type == PTXConstants.PB_TYPE_EMAIL2);
    }

    private boolean isPrivate(int type) {
        return (type == PTXConstants.PB_TYPE_PRIVATE || type == PTXConstants.PB_TYPE_PRIVATE2 || type == PTXConstants.PB_TYPE_PRIVATE_WIFI);
    }

    private boolean isDispatch(int type) {
        return (isPrivate(type) || isGroup(type) || type == PTXConstants.PB_TYPE_SCR_PRIVATE);
    }

    /**
     * Every type that is not null, chat, email or a dispatch type counts as a phone number, so
     * unlisted types end up BCD-decoded.
     */
    private boolean isPhoneNumber(int type) {
        return (type != PTXConstants.PB_TYPE_NULL && type != PTXConstants.PB_TYPE_CHAT && !isEmail(type) && !isDispatch(type));
    }

    /**
     * Maps a nibble to ASCII: 10 to 13 become '*', '#', 'P' and 'W', and other values are ORed
     * with '0' (0x30), so 7 becomes '7'.
     */
    private byte convertBCD(byte bcd) {

        if (bcd == 10) {
            bcd = '*';
        } else if (bcd == 11) {
            bcd = '#';
        } else if (bcd == 12) {
            bcd = 'P';
        } else if (bcd == 13) {
            bcd = 'W';
        } else {
            bcd = (byte) (bcd | '0');
        }

        return bcd;
    }

    /**
     * Expands packed digits two per byte, high nibble first, after subtracting 0x10 from each
     * byte. A low nibble of 0x0F marks padding and ends the output, which is why the array is one
     * shorter when the last byte ends in F. Example: {0x22, 0x4F} becomes 0x12 then 0x3F, giving
     * "123" in a 3-byte result. Needs at least one byte; getVCardData rejects zero-length fields
     * before calling.
     */
    private byte[] decodeBCD(byte[] pbtext) {

        if (pbtext == null)
            return null;

        byte result[];
        if ((pbtext[pbtext.length - 1] & 0x0F) == 0x0F) {
            result = new byte[pbtext.length * 2 - 1];
        } else {
            result = new byte[pbtext.length * 2];
        }
        int i = 0;
        for (int j = 0; j < pbtext.length; j++) {

            int bt = (pbtext[j] & 0xff) - 0x10;
            byte bcd1 = (byte) (bt >> 4);

            result[i++] = convertBCD(bcd1);

            byte bcd2 = (byte) (bt & 0x0F);

            if (bcd2 == 0x0F)
                break;

            result[i++] = convertBCD(bcd2);
        }

        return result;
    }

    /**
     * Checks the segment bitmap: every byte before the row of the last segment must be 0xff, and
     * that row's byte must equal the lastRowMasks entry chosen by segmentRowMask(mTotalSeg). Any
     * out-of-range index counts as a failure.
     */
    private boolean checkCrc(RxDataItem rxDataqueue) {

        byte last_segment = segmentRowMask((byte) (rxDataqueue.mTotalSeg - 1));
        if (last_segment < 0 || last_segment >= rxDataqueue.mSegmentInfo.length)
            return false;
        byte last_segment_segInfo = rxDataqueue.mSegmentInfo[last_segment];
        byte row = segmentRowMask(rxDataqueue.mTotalSeg);
        byte[] lastRowMasks = new byte[] { (byte) 0xff, (byte) 0x80, (byte) 0xc0, (byte) 0xe0, (byte) 0xf0,
                (byte) 0xf8, (byte) 0xfc, (byte) 0xfe, (byte) 0xff };
        if (row < 0 || row >= lastRowMasks.length)
            return false;
        if (last_segment_segInfo != lastRowMasks[row])
            return false;
        if (last_segment > 0) {
            for (byte i = 0; i < last_segment; i++) {
                if (rxDataqueue.mSegmentInfo[i] != (byte) 0xff) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Picks who the profile belongs to from the current call: the talker id for a talkgroup call,
     * the call address itself for a private call, and nobody for other address types, in which
     * case nothing is saved.
     */
    private void addMyInfoReceivedToProfile(VMyInfo vMyInfo) {

        String talkerId = PttUtils.getCurrentCallAddress();
        AddressType addressType = PttUtils.getAddressType(talkerId);
        switch (addressType) {
        case TalkGroup:
            talkerId = PttUtils.getTgTalkerId();
            break;

        case Private:
            break;

        default:
            talkerId = null;
            break;
        }

        if (!TextUtils.isEmpty(talkerId)) {
            newProfileReceived(talkerId, vMyInfo);
        }
    }

    private void newProfileReceived(String talkerId, VMyInfo vMyInfo) {

        Profile profile = vMyInfo.toProfile();
        if (profile != null) {
            // A vCard without its own UFMI is stored under the talker id.
            if (TextUtils.isEmpty(profile.getUfmi())) {
                profile.setUfmi(talkerId);
            }
            AppDatabase.getInstance(MainApp.getInstance().getApplicationContext()).profileDao().insert(profile);
        }
    }

    /**
     * Rebuilds fields, each stored as type, one extra byte, length and payload, into the layout
     * VMyInfo reads. The output starts with a name header (the name field with its length byte
     * halved, or FE 00 00 when the first field is not a name), then the count from countVCard,
     * then each field rewritten by kind. Returns null on a zero-length field or an undecodable
     * UFMI or number.
     */
    private byte[] getVCardData(byte[] data) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {

            // ByteArrayInputStream ignores the mark limit; reset below returns to this start
            // position when there is no name field.
            bais.mark(0);
            int dataType;
            int dataLength;

            dataType = bais.read();
            byte[] p1;
            byte[] g2;
            if (dataType == PTXConstants.PB_TYPE_VCARD_NAME) {
                dataLength = bais.read();
                baos.write(dataType);
                baos.write(dataLength);
                dataLength = bais.read();
                if (dataLength < 0) {
                    OLog.e(TAG, "bad field length");
                    return null;
                }
                // Only the length written out is halved; all dataLength bytes of the name are
                // still copied.
                baos.write(dataLength / 2);
                p1 = new byte[dataLength];
                bais.read(p1, 0, dataLength);
                baos.write(p1, 0, dataLength);
            } else {
                bais.reset();
                baos.write(0xFE);
                baos.write(0x00);
                baos.write(0x00);
            }

            // Counts over the whole array from offset 0, leaving out name fields; this count
            // drives the loop below.
            int vCardCount = countVCard(data, 0);
            baos.write(vCardCount);
            OLog.d(TAG, "Number of member in vcard: " + vCardCount);
            boolean ufmiTypeFlag = false;

            // Peeks at the first field after the name: if it is an SDG, every field in the loop is
            // written as a bare 12-byte UFMI with no length byte.
            bais.mark(0);
            dataType = bais.read();
            if (dataType == PTXConstants.PB_TYPE_SDG) {
                ufmiTypeFlag = true;
            }

            bais.reset();
            for (int i = 0; i < vCardCount; i++) {
                dataType = bais.read();
                baos.write(dataType);
                baos.write(bais.read());

                // Masked to 0..255; a zero length aborts the whole conversion.
                dataLength = bais.read() & 0x000000FF;
                OLog.d(TAG, "pb type: " + dataType + " length: " + dataLength);
                if (dataLength == 0) {
                    OLog.e(TAG, "bad field length");
                    return null;
                }

                byte[] d1 = new byte[dataLength];
                bais.read(d1, 0, dataLength);

                if (ufmiTypeFlag == true) {
                    byte[] ufmi = decodeUFMI2Bytes(d1);
                    if (ufmi == null) {
                        OLog.e(TAG, "bad ufmi");
                        return null;
                    }
                    baos.write(ufmi, 0, ufmi.length);
                    continue;
                }
                // check is private
                if (isPrivate(dataType)) {
                    byte[] ufmi = decodeUFMI2Bytes(d1);
                    if (ufmi == null) {
                        OLog.e(TAG, "bad ufmi");
                        return null;
                    }
                    // Private ids are written as 12 bytes with a length prefix of 12.
                    baos.write(ufmi.length);
                    baos.write(ufmi, 0, ufmi.length);
                }
                // check is phone number
                else if (isPhoneNumber(dataType)) {
                    // Phone numbers become ASCII digits; a 2-byte field ending in F becomes 3
                    // characters with a length byte of 3.
                    byte[] number = decodeBCD(d1);
                    if (number == null) {
                        OLog.e(TAG, "bad number");
                        return null;
                    }
                    baos.write(number.length);
                    baos.write(number, 0, number.length);
                }
                // check is group
                else if (isGroup(dataType)) {
                    // Groups are widened to 8 bytes, four zero bytes then the first four payload
                    // bytes, so payloads shorter than 4 are rejected.
                    if (dataLength < 4) {
                        OLog.e(TAG, "bad field length");
                        return null;
                    }
                    baos.write(8);
                    g2 = new byte[4];
                    Arrays.fill(g2, (byte) (0 & 0xFF));
                    baos.write(g2, 0, 4);
                    baos.write(d1, 0, 4);
                } else if (dataType != PTXConstants.PB_TYPE_VCARD_NAME) {
                    baos.write(dataLength);
                    baos.write(d1, 0, dataLength);
                }

            }
            return baos.toByteArray();
        } finally {
            try {
                bais.close();
                baos.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Steps from field to field by size + 3 and counts every field that is not a name, stopping
     * once fewer than three bytes remain. Example: {A, x, 2, p, p, B, x, 1, p} visits offsets 0
     * and 5, reaches 9 and returns 2.
     */
    private int countVCard(byte[] data, int offset) {
        OLog.d(TAG, "counting number of VCARD members");
        OLog.d(TAG, "data length: " + data.length);
        int count = 0;
        // each field is: type, one more byte, size, then size bytes of payload
        while (offset + 2 < data.length) {
            int type = data[offset] & 0xff;
            if (type != PTXConstants.PB_TYPE_VCARD_NAME) {
                count++;
            }
            int size = data[offset + 2] & 0xff;
            OLog.d(TAG, "type:" + type + " size:" + size + " offset:" + offset);
            offset = offset + size + 3;
        }
        return count;
    }

    /**
     * Takes one received packet; input shorter than SEGMENT_HEADER_SIZE is ignored.
     */
    void processIncomingData(byte[] inputData) {
        RxDataItem rxDataqueue = null;

        RxDataHeader rxDataHdr = new RxDataHeader();

        if (inputData == null || inputData.length < PTXConstants.SEGMENT_HEADER_SIZE) {
            return;
        }

        // Only type 1 packets without extension and with segments are handled
        byte messageType = (byte) ((inputData[PTXConstants.OPCODE_OFFSET] >>> 4) & 0x07); // 01110000
        byte messageExt = extension_check(inputData[PTXConstants.OPCODE_OFFSET]);
        // With two bits only four message ids exist, so slots are also matched on totalSeg.
        byte messageId = (byte) (inputData[PTXConstants.OPCODE_OFFSET] & 0x03); // 00000011
        byte curSeq = inputData[PTXConstants.CURRENT_SEGMENT_OFFSET];
        byte totalSeg = inputData[PTXConstants.TOTAL_SEGMENTS_OFFSET];

        if (messageType != (byte) 0x01 || messageExt != 0x00 || totalSeg <= 0) {
            return;
        }
        // Segment numbers above 95 would index past the 12-byte bitmap in updateSegmentInfo.
        if (curSeq < 0 || segmentRowMask(curSeq) >= mRxDataQueue[0].mSegmentInfo.length) {
            return;
        }

        // A matching slot means this message is already being reassembled.
        int rxDataQueueRow = getDataQueueIndex(messageId, totalSeg);
        if (rxDataQueueRow >= 0) {
            rxDataqueue = mRxDataQueue[rxDataQueueRow];
            // Segment n lands at RX_DATA_OFFSET + n * DATA_LENGTH_VSELP, so later segments may
            // arrive in any order once segment 0 has opened the slot.
            short appendSize = (short) (curSeq * PTXConstants.DATA_LENGTH_VSELP + PTXConstants.RX_DATA_OFFSET);

            boolean isLastSegment = (curSeq + 1) >= totalSeg;
            // The last segment fills the rest of the buffer, whose size came from the first
            // segment's message length.
            int sizeToCopy = isLastSegment ? rxDataqueue.mRxData.length - appendSize : PTXConstants.DATA_LENGTH_VSELP;
            if (sizeToCopy < 0 || appendSize + sizeToCopy > rxDataqueue.mRxData.length
                    || PTXConstants.PAYLOAD_OFFSET + sizeToCopy > inputData.length) {
                return;
            }
            updateSegmentInfo(curSeq, rxDataQueueRow);
            System.arraycopy(inputData, PTXConstants.PAYLOAD_OFFSET, rxDataqueue.mRxData, appendSize, sizeToCopy);
            // If the last segment comes before others, processing happens now and checkCrc sees
            // the missing bits; the slot is freed either way, so later segments of that message
            // find no slot.
            if (isLastSegment) {
                processRxData(rxDataQueueRow);
                rxDataqueue.reset();
            }
        } else if (curSeq == 0 && inputData.length >= 7) {
            int emptyQueueRow = getEmptyDataQueueIndex();
            if (emptyQueueRow >= 0) {
                // The payload starts with the big-endian length of the message body.
                short message_length = bytes2short(inputData, PTXConstants.PAYLOAD_OFFSET);
                boolean isLastSegment = (curSeq + 1) >= totalSeg;
                // A single-segment message copies the length field plus the body; otherwise one
                // full segment is copied.
                int sizeToCopy = isLastSegment ? message_length + PTXConstants.MESSAGE_LENGTH_SIZE : PTXConstants.DATA_LENGTH_VSELP;
                // The buffer is message_length + 20 bytes, so the length must keep that within a
                // short, and the first segment must fit both the buffer and the packet.
                if (message_length < 0 || message_length + 20 > Short.MAX_VALUE
                        || PTXConstants.RX_DATA_OFFSET + sizeToCopy > message_length + 20 || PTXConstants.PAYLOAD_OFFSET + sizeToCopy > inputData.length) {
                    return;
                }
                rxDataqueue = mRxDataQueue[emptyQueueRow];
                rxDataHdr.mCrcIxversion = 0;
                rxDataHdr.mSegmentType = PTXConstants.SEG_TYPE_VSELP;
                rxDataqueue.mRxData = new byte[(short) (message_length + 20)];
                // for the first segment message, the app id will be included
                rxDataqueue.mAppID = bytes2short(inputData, 5);
                rxDataqueue.mValid = true;
                rxDataqueue.mMessageID = messageId;
                rxDataqueue.mTotalSeg = totalSeg;
                rxDataqueue.mMessageLength = message_length;

                // The first 4 bytes are zeroed
                byte[] unspace = new byte[] { 0, 0, 0, 0 };
                System.arraycopy(unspace, 0, rxDataqueue.mRxData, 0, unspace.length);

                // Writes the header and the still-empty bitmap; processRxData copies the final
                // bitmap over it later.
                rxDataHdr.toData(rxDataqueue.mRxData, (short) PTXConstants.CRC_OFFSET);
                System.arraycopy(rxDataqueue.mSegmentInfo, 0, rxDataqueue.mRxData, (short) PTXConstants.SEG_INFO_OFFSET, 12);

                updateSegmentInfo(curSeq, emptyQueueRow);

                System.arraycopy(inputData, PTXConstants.PAYLOAD_OFFSET, rxDataqueue.mRxData, PTXConstants.RX_DATA_OFFSET, sizeToCopy);

                if (isLastSegment) {
                    processRxData(emptyQueueRow);
                    rxDataqueue.reset();
                }
            }
        }
    }

    /**
     * Sets the segment's bit, most significant first: segment 10 sets row 1 with 0x80 >>> 2 =
     * 0x20.
     */
    private void updateSegmentInfo(byte curSeq, int rxDataQueueRow) {
        byte[] segInfo = mRxDataQueue[rxDataQueueRow].mSegmentInfo;
        byte row = segmentRowMask(curSeq);
        segInfo[row] = (byte) (segInfo[row] | ((byte) (0x80 >>> (curSeq & 0x07))));
    }

    /**
     * Returns the first valid slot with the same message id and segment count, or -1.
     */
    private int getDataQueueIndex(byte mesID, byte total_seg) {
        int i = 0;
        for (i = 0; i < mRxDataQueue.length; i++) {
            if ((mRxDataQueue[i].mMessageID == mesID) && mRxDataQueue[i].mValid
                    && (mRxDataQueue[i].mTotalSeg == total_seg)) {
                break;
            }
        }

        if (i < mRxDataQueue.length)
            return i;

        return -1;
    }

    /**
     * Returns the first slot not in use, or -1 when all are taken.
     */
    private int getEmptyDataQueueIndex() {
        int index = -1;
        for (int i = 0; i < mRxDataQueue.length; i++) {
            if (!mRxDataQueue[i].mValid) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Called once the last segment is stored; the caller resets the slot afterwards.
     */
    private void processRxData(int packetId) {
        RxDataItem queue = mRxDataQueue[packetId];
        System.arraycopy(queue.mSegmentInfo, 0, queue.mRxData, PTXConstants.SEG_INFO_OFFSET, 12);

        if (!checkCrc(queue)) { // for CRC check, check the checkbit
            // A failed bitmap check is marked by setting bit 0x10 of the header byte, and
            // processing still continues.
            queue.mRxData[PTXConstants.CRC_OFFSET] |= 0x10;
        }

        // Too short to hold a content type and vCard data.
        if (queue.mRxData.length < PTXConstants.MYINFO_VCARD_OFFSET) {
            return;
        }

        // The content type is the top ten bits of the two-byte field; the short's sign carries
        // through the shift.
        int eigrHdr = bytes2short(queue.mRxData, PTXConstants.CONTENT_VER_AND_TYPE_OFFSET) >> 6;
        if (eigrHdr == PTXConstants.CONTENT_TYPE_MYINFO_VCARD) {
            int vCardDataLength = queue.mRxData.length - PTXConstants.MYINFO_VCARD_OFFSET;
            byte[] vCardData = new byte[vCardDataLength];
            System.arraycopy(queue.mRxData, PTXConstants.MYINFO_VCARD_OFFSET, vCardData, 0, vCardDataLength);

            vCardData = getVCardData(vCardData);
            if (vCardData != null) {
                VMyInfo vMyInfo = new VMyInfo(vCardData);
                addMyInfoReceivedToProfile(vMyInfo);
            }
        }
    }

    /**
     * One reassembly slot: mValid marks it in use, mSegmentInfo is a 96-bit map of received
     * segments, and mRxData holds header, bitmap and payload.
     */
    private class RxDataItem {
        boolean mValid;
        byte mMessageID;
        byte mCurrentPktNum;
        short mAppID;
        short mMessageLength;
        boolean mMessageSent;
        boolean mFirstMessageSent;
        byte mTotalSeg;
        final byte[] mSegmentInfo = new byte[12];
        byte[] mRxData;

        /**
         * Frees the slot for getEmptyDataQueueIndex and clears the bitmap for the next message.
         */
        public void reset() {
            mValid = false;
            mMessageID = 0;
            mCurrentPktNum = 0;
            mAppID = 0;
            mMessageLength = 0;
            mMessageSent = false;
            mFirstMessageSent = false;
            mTotalSeg = 0;
            mRxData = null;
            Arrays.fill(mSegmentInfo, (byte) 0);
        }
    }

    /**
     * Two header bytes written at CRC_OFFSET when a message's buffer is created.
     */
    private class RxDataHeader {
        byte mCrcIxversion;
        byte mSegmentType;

        void toData(byte[] data, short offset) {
            data[offset] = mCrcIxversion;
            data[offset + 1] = mSegmentType;
        }
    }
}
