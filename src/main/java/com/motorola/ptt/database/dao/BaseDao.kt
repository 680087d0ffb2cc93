/*
 * Write operations every Room DAO here inherits for its entity; inserts replace a row whose key
 * conflicts and return row ids, one per item for list inserts.
 */
package com.motorola.ptt.database.dao

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

/**
 * Base Dao for Database
 */
interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: List<T>): List<Long>

    @Update
    fun update(obj: T)

    @Update
    fun update(obj: List<T>)

    @Delete
    fun delete(obj: T)

    @Delete
    fun delete(objs: List<T>)
}
