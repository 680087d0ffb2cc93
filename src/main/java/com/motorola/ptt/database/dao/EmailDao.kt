/*
 * Room DAO for email rows: removes those linked to one profile's ufmi, or empties the table.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Email

@Dao
interface EmailDao : BaseDao<Email> {

    @Query("delete from email where profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String)

    @Query("delete from email")
    fun clearTable()
}
