/*
 * Describes one crowd call participant's state: a Status, a DroppedReason, and whether the
 * participant is recording the call. CrowdCallConnection builds a PENDING instance with the
 * one-argument constructor for every crowd member, then replaces them with the instances passed to
 * updateParticipantStatus. The four-argument constructor turns a textual reason code into a
 * DroppedReason, logging rather than throwing on bad input.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.logger.OLog;

public class CrowdCallParticipantStatus {
    private static final String TAG = "CrowdCallParticipantStatus";

    /**
     * Each constant carries the lowercase text that toString returns and that fromString matches
     * against.
     */
    public enum Status {
        PENDING("pending"), JOINED("joined"), DROPPED("dropped"), INVALID("n/a");

        private final String status;

        Status(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status;
        }

        /**
         * Matching is exact and case-sensitive, so null, "Joined" or any unlisted text maps to
         * INVALID; INVALID's own text "n/a" reaches INVALID through the final else.
         */
        public static Status fromString(String status) {
            if (status == null) {
                return INVALID;
            }
            if (status.equals(PENDING.toString())) {
                return PENDING;
            } else if (status.equals(JOINED.toString())) {
                return JOINED;
            } else if (status.equals(DROPPED.toString())) {
                return DROPPED;
            } else {
                return INVALID;
            }
        }
    }

    public enum DroppedReason {
        PAGE_REJECT(0, "page-reject"),
        RELAY_ERROR(1, "relay-error"),
        ABORTED(2, "aborted"),
        BOOTED(3, "booted"),
        NO_JID(4, "no-jid"),
        BAD_JID(5, "bad-jid"),
        ACCT_NOT_FOUND(6, "acct-not-found"),
        USER_NOT_AVAILABLE(7, "user-not-available"),
        NOT_OMICRON_ALLOWED(8, "not-omicron-allowed"),
        NOT_DROPPED(255, "n/a"),
        ;

        public final int code;
        public final String description;

        DroppedReason(int code, String description) {
            this.code = code;
            this.description = description;
        }

        /**
         * Codes 0 to 8 map to their own constants; any other code, including 255 and a negative
         * value such as -1, gives NOT_DROPPED.
         */
        public static DroppedReason fromCode(int code) {
            if (code == PAGE_REJECT.code) {
                return PAGE_REJECT;
            } else if (code == RELAY_ERROR.code) {
                return RELAY_ERROR;
            } else if (code == ABORTED.code) {
                return ABORTED;
            } else if (code == BOOTED.code) {
                return BOOTED;
            } else if (code == NO_JID.code) {
                return NO_JID;
            } else if (code == BAD_JID.code) {
                return BAD_JID;
            } else if (code == ACCT_NOT_FOUND.code) {
                return ACCT_NOT_FOUND;
            } else if (code == USER_NOT_AVAILABLE.code) {
                return USER_NOT_AVAILABLE;
            } else if (code == NOT_OMICRON_ALLOWED.code) {
                return NOT_OMICRON_ALLOWED;
            } else {
                return NOT_DROPPED;
            }
        }
    }

    /**
     * Reason the participant was dropped; {@link DroppedReason#NOT_DROPPED} unless a reason
     * code was given.
     */
    public DroppedReason droppedReason = DroppedReason.NOT_DROPPED;

    /**
     * Current status of the participant.
     */
    public final Status status;

    /**
     * Indicates if a user is actually recording a call.
     */
    public final boolean recordingCall;

    /**
     * Constructor for CrowdCallParticipantStatus with Dropped Reason
     *
     * @param recordingCall indicates if a dispatcher is recording this call
     */
    public CrowdCallParticipantStatus(Status status, String droppedReasonCode,
            String droppedReasonDescription, boolean recordingCall) {
        this.status = status;
        this.recordingCall = recordingCall;

        // With no code, the NOT_DROPPED default stays and the description is never checked.
        if (droppedReasonCode == null) {
            return;
        }

        // Starting from 255 means an unparsable code such as "x" or " 3" ends up as NOT_DROPPED
        // after the error log.
        int code = DroppedReason.NOT_DROPPED.code;

        try {
            code = Integer.parseInt(droppedReasonCode);
        } catch (NumberFormatException e) {
            OLog.e(TAG, e.getMessage());
        }

        droppedReason = DroppedReason.fromCode(code);

        // A mismatch is only logged and the reason from the code wins: code "3" with "aborted"
        // yields BOOTED plus a debug log, and a null description always logs.
        if (!droppedReason.description.equals(droppedReasonDescription)) {
            OLog.d(TAG, "Unknown crowdcall participant status description "
                    + droppedReasonDescription);
        }
    }

    /**
     * Used for the PENDING entries CrowdCallConnection creates; droppedReason keeps its
     * NOT_DROPPED default.
     */
    public CrowdCallParticipantStatus(Status status) {
        this.status = status;
        this.recordingCall = false;
    }
}
