/*
 * Maps integer request codes to named activity actions, and invoke looks a code up by its value
 * field.
 */
package com.motorola.ptt.schedule.trade.survey.view

enum class ActivityAction(val value: Int) {
    UNDEFINED(4200),
    PROGRESS(4201),
    ACTION_CAMERA(4202),
    ACTION_GALLERY(4203),
    ACTION_PREVIEW_IMAGE(4204),
    IMAGE_REQUEST_PERMISSION(4205),
    ACTION_SCAN_BARCODE(4206),
    BARCODE_REQUEST_PERMISSION(4207);

    companion object {
        // Unknown values fall back to PROGRESS.
        private val fromOrdinal = ActivityAction.values().associateBy { it.value }
        /**
         * The lookup is by value, not by enum position: ActivityAction(4206) gives
         * ACTION_SCAN_BARCODE, while ActivityAction(2) gives PROGRESS.
         */
        operator fun invoke(ordinal: Int) = fromOrdinal[ordinal] ?: PROGRESS
    }
}
