/*
 * Mutable user record holding an optional id and an address string.
 */
package com.motorola.ptt.contacts.model

data class User(var id: Long? = null,
    var address: String? = null)
