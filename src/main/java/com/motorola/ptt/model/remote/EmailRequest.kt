/*
 * Converts a profile Email into this request shape with plain, non-null values.
 */
package com.motorola.ptt.model.remote

import com.motorola.ptt.model.profile.Email

data class EmailRequest(
    val email: String = "",
    val type: Int = 1
) {
    companion object {
        /**
         * A null Email type becomes 1, the same as the constructor default.
         */
        fun fromEmail(email: Email): EmailRequest {
            return EmailRequest(
                email = email.email,
                type = email.type ?: 1
            )
        }
    }
}
