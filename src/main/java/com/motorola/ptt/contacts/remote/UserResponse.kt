/*
 * Wraps a member list and a result block, deriving either User addresses or ContactInfo records
 * from the same members.
 */
package com.motorola.ptt.contacts.remote

import com.google.gson.annotations.SerializedName
import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils

data class UserResponse(var members: List<MemberResponse>? = null,

    @SerializedName("rsp")
    var result: ResultResponse? = null) {

    fun toUsers(): List<User> {
        val users: MutableList<User> = mutableListOf()

        if (!members.isNullOrEmpty()) {
            for (member in members ?: listOf()) {
                // A null ufmi becomes an empty string, so that member fails the blank check and
                // adds no User.
                val id = member.ufmi ?: ""
                if (id.isNotBlank()) {
                    users.add(User(null, DispatchNumberUtils.getUfmiFromJid(id)))
                }
            }
        }

        return users
    }

    fun toContactsInfo(): List<ContactInfo> {
        // A null member list gives an empty list, and members lacking a ufmi are left out.
        return members?.mapNotNull { it.toContactInfo() } ?: listOf()
    }
}
