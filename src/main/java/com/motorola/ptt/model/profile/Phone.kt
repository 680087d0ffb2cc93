/*
 * Phone number tied to a profile through profileUfmi, with optional id and type.
 */
package com.motorola.ptt.model.profile

data class Phone(
    var id: Long? = null,
    var profileUfmi: String,
    var number: String,
    var type: Int? = null
)
