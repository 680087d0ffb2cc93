/*
 * Remote member payload that becomes a ContactInfo keyed by its ufmi, picking at most one email
 * and one phone from its lists by validity checks.
 */
package com.motorola.ptt.contacts.remote

import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils

data class MemberResponse(var name: String? = null,
    var emails: List<Email>? = null,
    var phones: List<Phone>? = null,
    var ufmi: String? = null) {

    fun toContactInfo(): ContactInfo? {
        // A member without a ufmi yields null, so UserResponse.toContactsInfo drops it through
        // mapNotNull.
        if (ufmi == null) return null

        // Falls back to the ufmi as the display name when no name was sent.
        val name = this.name ?: ufmi
        val email = emails?.firstOrNull { ContactUtils.isValidEmail(it.email) }?.email
        // A number passing either check is accepted, and the first match wins; a missing list or
        // no match leaves the phone null.
        val phone = phones?.firstOrNull {
            ContactUtils.isValidPhone(it.number) || PttUtils.isValidPttAddress(it.number)
        }?.number

        return ContactInfo(
            null,
            name,
            email,
            phone,
            ufmi
        )
    }
}
