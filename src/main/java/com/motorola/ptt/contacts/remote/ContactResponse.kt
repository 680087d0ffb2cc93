/*
 * Remote contact payload that converts directly into a ContactInfo.
 */
package com.motorola.ptt.contacts.remote

import com.motorola.ptt.contacts.model.ContactInfo

data class ContactResponse(var name: String? = null,
    var email: String? = null,
    var phoneNumber: String? = null,
    var ufmi: String? = null) {

    /**
     * The id is left null, and the other four fields are copied across in order.
     */
    fun toContactInfo(): ContactInfo = ContactInfo(
        null, name, email, phoneNumber, ufmi
    )
}
