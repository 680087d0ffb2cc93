/*
 * Extends the generic BaseDao for User with table clearing, an address lookup and a whitelist
 * count.
 */
package com.motorola.ptt.contacts.repository

import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.database.dao.BaseDao

interface UserDao : BaseDao<User> {
    fun clearTable()

    fun selectByAddress(address: String): User

    fun countWhitelistedUsers(): Long
}
