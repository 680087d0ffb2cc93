/*
 * Holds one ufmi value, linked by profileUfmi to a profile; id is optional.
 */
package com.motorola.ptt.model.profile

data class Ufmi(
    var id: Long? = null,
    var profileUfmi: String,
    var ufmi: String)
