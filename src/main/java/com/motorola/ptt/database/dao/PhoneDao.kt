/*
 * Room DAO for phone rows: removes those linked to one profile's ufmi, or empties the table.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Phone

@Dao
interface PhoneDao : BaseDao<Phone> {

    @Query("delete from phone where profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String)

    @Query("delete from phone")
    fun clearTable()
}
