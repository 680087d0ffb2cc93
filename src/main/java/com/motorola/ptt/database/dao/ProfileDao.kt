package com.motorola.ptt.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView

/**
 * Dao for User profile data.
 */
@Dao
interface ProfileDao : BaseDao<Profile> {

    /**
     * The left joins can yield several rows per profile; grouping by ufmi keeps one, with phone,
     * email and number taken from an arbitrary matching row. Sorted case-insensitively by first
     * name, falling back to display name when the first name is null or empty.
     */
    @Query("select distinct p.*, ph.phone, e.email, ufmi.number from profiles p " +
            "left join phones ph on p.ufmi = ph.profile_ufmi " +
            "left join emails e on p.ufmi = e.profile_ufmi " +
            "left join ufmis ufmi on p.ufmi = ufmi.profile_ufmi " +
            "group by p.ufmi " +
            "order by upper(" +
            "case when p.first_name is null then p.display_name " +
            "when length(p.first_name) <= 0 then p.display_name " +
            "else p.first_name end)")
    fun select(): LiveData<List<ProfileView>>

    /**
     * An empty list yields an empty result.
     */
    @Query("select * from profiles where ufmi in (:ufmis)")
    fun selectProfiles(ufmis: List<String>): List<Profile>

    @Transaction
    @Query("select distinct p.*, ph.phone, e.email, ufmi.number from profiles p " +
            "left join phones ph on p.ufmi = ph.profile_ufmi " +
            "left join emails e on p.ufmi = e.profile_ufmi " +
            "left join ufmis ufmi on p.ufmi = ufmi.profile_ufmi " +
            "where p.ufmi = :ufmi " +
            "group by p.ufmi " +
            "limit 1")
    /**
     * Observable single profile; emits null while no profile has this ufmi.
     */
    fun select(ufmi: String): LiveData<ProfileView>

    @Transaction
    @Query("select distinct p.*, ph.phone, e.email, ufmi.number from profiles p " +
            "left join phones ph on p.ufmi = ph.profile_ufmi " +
            "left join emails e on p.ufmi = e.profile_ufmi " +
            "left join ufmis ufmi on p.ufmi = ufmi.profile_ufmi " +
            "where p.ufmi = :ufmi " +
            "group by p.ufmi " +
            "limit 1")
    /**
     * Blocking variant of the query above; not for the main thread.
     */
    fun selectProfile(ufmi: String): ProfileView

    @Query("delete from profiles")
    fun clearTable()
}
