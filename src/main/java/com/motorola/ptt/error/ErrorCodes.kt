/*
 * Backup error codes, each pairing a code string with optional error text, with lookups from
 * either value back to its constant.
 */
package com.motorola.ptt.error

class ErrorCodes {

    enum class Backup(val code: String, val error: String?) {
        NO_ERROR("FF", null),
        MISSING_BACKUPS("07", "Missing backups"),
        FILE_TOO_LARGE("08", "Invalid backup size"),
        BAD_REQUEST("00", "Bad request data"),
        UNAUTHORIZED("FD", "Unauthorized"),
        INTERNAL_SERVER_ERROR("FE", "Internal server error"),
        NO_CONNECTION("-1", null),
        FILE_NOT_FOUND("-2", null),
        HANDSHAKE_FAILED("-3", null),
        CANNOT_WRITE_FILE("-4", null),
        CANNOT_EXTRACT_MEDIA("-5", null),
        TABLE_NOT_FOUND("-6", null),
        UNKNOWN("", null);

        companion object {
            private val byCode = values().associateBy (Backup::code)
            /**
             * Several constants share a null error, so associateBy keeps the last one under the
             * null key, which is UNKNOWN.
             */
            private val byError = values().associateBy (Backup::error)

            /**
             * A null or unmatched code gives UNKNOWN: "08" gives FILE_TOO_LARGE, but "09" gives
             * UNKNOWN.
             */
            fun fromCode(code: String?) = code?.let { byCode[it] } ?: UNKNOWN
            fun fromError(error: String?) = error?.let { byError[it] } ?: UNKNOWN
        }

    }

}
