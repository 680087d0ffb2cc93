/*
 * Converts a profile Phone into this request shape with plain, non-null values.
 */
package com.motorola.ptt.model.remote

import com.motorola.ptt.model.profile.Phone

data class PhoneRequest(
    val number: String = "",
    val type: Int = 1
) {
    companion object {
        /**
         * A null Phone type becomes 1, the same as the constructor default.
         */
        fun fromPhone(phone: Phone): PhoneRequest {
            return PhoneRequest(
                number = phone.number,
                type = phone.type ?: 1
            )
        }
    }
}
