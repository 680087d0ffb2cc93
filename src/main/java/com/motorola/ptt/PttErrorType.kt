/*
 * Lists the app-side PTT errors, each with a readable description and an optional string resource
 * that PttErrorMessage.showErrorMessageFromApp shows as a toast. The companion builds a map from
 * description to constant once. The String.toPttErrorType extension looks a description up in that
 * map and returns null for any text it does not hold.
 */
package com.motorola.ptt

enum class PttErrorType(val description: String, val stringResource: Int?) {
    /**
     * A null resource means showErrorMessageFromApp shows no toast for this type.
     */
    INVALID_ERROR_ID("Generic Error", null),
    MESSAGE_DISPATCH_INVALID_NUMBER("Invalid Number", R.string.message_dispatch_invalid_number),
    MESSAGE_AIRPLANE_MODE("Airplane Mode", R.string.message_airplane_mode),
    MESSAGE_PHONE_ONLY_MODE("Phone Only Mode", R.string.message_phone_only_mode),
    MESSAGE_GROUP_NUMBER_NOT_MATCHED("Unable to join Talkgroup", R.string.message_group_number_not_matched),
    MESSAGE_SERVICE_RESTRICTED("Service Restricted", R.string.message_service_restricted),
    MESSAGE_MOTOTALK_RECEIVE_ALL("Error Transmit On Receive All", R.string.message_mototalk_code_receive_all),
    MESSAGE_MOTOTALK_PRIVATE_ONLY("Private Only Message", R.string.message_mototalk_code_private_only),
    MESSAGE_MOTOTALK_FEATURE_NOT_AVAILABLE("Turn Off Mototalk To Use Feature", R.string.feature_not_available_in_mototalk),
    MESSAGE_MOTOTALK_NOT_IN_MOTOTALK_MODE("Turn On Mototalk To Use Feature", R.string.not_in_mototalk_mode),
    MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED("Ptt Disconnected when Voice Call", R.string.message_ptt_is_force_disconnect),
    MESSAGE_ALREADY_IN_VOICE_CALL("Ptt Restricted when Voice Call Ongoing", R.string.message_already_in_voice_call),
    MESSAGE_ALREADY_IN_PTT_CALL("Already In Call", R.string.error_user_already_in_call),
    MESSAGE_MICROPHONE_IS_BEING_USED("Microphone is being used", R.string.error_microphone_is_being_used),
    MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED_FULL_DUPLEX("Ptt Disconnected when Voice Call", R.string.message_full_duplex_is_force_disconnect),
    MESSAGE_SECONDARY_PTT_NOT_CONFIGURED("Secondary Ptt Not Configured", R.string.secondary_ptt_not_configured);

    companion object {
        /**
         * associateBy keeps the last constant for each key.
         * MESSAGE_DISPATCH_IS_FORCED_DISCONNECTED and its FULL_DUPLEX variant share "Ptt
         * Disconnected when Voice Call", so that text resolves to the FULL_DUPLEX constant.
         */
        private val fromDescription = values().associateBy(PttErrorType::description)

        /**
         * The lookup is exact and case-sensitive: "Airplane Mode" gives MESSAGE_AIRPLANE_MODE, but
         * "airplane mode" gives null.
         */
        fun String.toPttErrorType(): PttErrorType? = PttErrorType.fromDescription[this]
    }
}
