/*
 * Mutable contact record; every field is nullable and defaults to null.
 */
package com.motorola.ptt.contacts.model

data class ContactInfo(var id: Long? = null,
    var name: String? = null,
    var email: String? = null,
    var phoneNumber: String? = null,
    var ufmi: String? = null)
