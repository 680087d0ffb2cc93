/*
 * A Room data-access interface for the contact_info table, adding read-all, delete-all and
 * row-count queries to the operations inherited from BaseDao.
 */
package com.motorola.ptt.contacts.dao

import androidx.room.Dao
import androidx.room.Query

import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.database.dao.BaseDao

@Dao
interface ContactInfoDao : BaseDao<ContactInfo> {

    /**
     * Returns an empty list when the table has no rows.
     */
    @Query("SELECT * FROM contact_info")
    fun selectAll(): List<ContactInfo>

    @Query("DELETE FROM contact_info")
    fun clearTable()

    /**
     * Counts the imported company contacts; contact_info holds only those.
     */
    @Query("SELECT count(*) FROM contact_info")
    fun countImportedContacts(): Long
}
