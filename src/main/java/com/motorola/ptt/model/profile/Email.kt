/*
 * Email address tied to a profile through profileUfmi, with optional id and type.
 */
package com.motorola.ptt.model.profile

data class Email (
    var id: Long? = null,
    var profileUfmi: String,
    var email: String,
    var type: Int? = null
)
