/*
 * Lists the outcomes a content transfer can report: several kinds of failure, success, pause or
 * abort.
 */
package com.motorola.ptt.contentdata;

enum TransferResult {
    NETWORK_ERROR,
    INSUFFICIENT_STORAGE,
    MEDIA_NOT_AVAILABLE,
    HANDSHAKE_ERROR,
    FATAL_ERROR,
    SUCCESS,
    PAUSED,
    ABORTED
}
