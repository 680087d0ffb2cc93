/*
 * Room DAO for ufmi rows: removes those linked to one profile's ufmi, or empties the table.
 */
package com.motorola.ptt.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.model.profile.Ufmi

@Dao
interface UfmiDao : BaseDao<Ufmi> {

    @Query("delete from ufmi where profile_ufmi = :profileUfmi")
    fun deleteByProfileUfmi(profileUfmi: String)

    @Query("delete from ufmi")
    fun clearTable()
}
