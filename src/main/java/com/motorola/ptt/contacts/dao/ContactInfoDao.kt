package com.motorola.ptt.contacts.dao

import androidx.room.Dao
import androidx.room.Query

import com.motorola.ptt.contacts.model.ContactInfo
import com.motorola.ptt.database.dao.BaseDao

@Dao
interface ContactInfoDao : BaseDao<ContactInfo> {

    @Query("SELECT * FROM contacts")
    fun selectAll(): List<ContactInfo>

    /**
     * Deletes every row; the table itself remains.
     */
    @Query("DELETE FROM contacts")
    fun clearTable()

    /**
     * Counts rows whose account starts with "com.motorola.ptt.imported"; the trailing % matches
     * any suffix.
     */
    @Query("SELECT count(*) FROM contacts where account LIKE 'com.motorola.ptt.imported%'")
    fun countImportedContacts(): Long
}
