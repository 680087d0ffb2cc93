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
     * The left joins can yield several rows per profile; grouping by ufmi keeps one. The phones,
     * emails and ufmis of each profile are loaded into its ProfileView. Sorted case-insensitively
     * by name.
     */
    @Query("select p.* from profile p " +
            "left join phone ph on p.ufmi = ph.profile_ufmi " +
            "left join email e on p.ufmi = e.profile_ufmi " +
            "left join ufmi u on p.ufmi = u.profile_ufmi " +
            "group by p.ufmi " +
            "order by upper(p.name)")
    fun select(): LiveData<List<ProfileView>>

    /**
     * An empty list yields an empty result.
     */
    @Query("select * from profile where ufmi in (:ufmis)")
    fun selectProfiles(ufmis: List<String>): List<Profile>

    @Transaction
    @Query("select p.* from profile p " +
            "left join phone ph on p.ufmi = ph.profile_ufmi " +
            "left join email e on p.ufmi = e.profile_ufmi " +
            "left join ufmi u on p.ufmi = u.profile_ufmi " +
            "where p.ufmi = :ufmi " +
            "group by p.ufmi " +
            "limit 1")
    /**
     * Observable single profile; emits null while no profile has this ufmi.
     */
    fun select(ufmi: String): LiveData<ProfileView>

    @Transaction
    @Query("select p.* from profile p " +
            "left join phone ph on p.ufmi = ph.profile_ufmi " +
            "left join email e on p.ufmi = e.profile_ufmi " +
            "left join ufmi u on p.ufmi = u.profile_ufmi " +
            "where p.ufmi = :ufmi " +
            "group by p.ufmi " +
            "limit 1")
    /**
     * Blocking variant of the query above; not for the main thread.
     */
    fun selectProfile(ufmi: String): ProfileView

    @Query("delete from profile")
    fun clearTable()
}
