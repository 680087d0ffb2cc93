/*
 * Room access to the reportTemplates table, adding to BaseDao reads of all templates or one date's
 * templates, both ordered from highest popularisation down.
 */
package com.motorola.ptt.report.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.report.model.ReportTemplate

@Dao
interface ReportTemplateDao : BaseDao<ReportTemplate> {
    @Transaction
    @Query("SELECT * from reportTemplates ORDER BY popularisation DESC")
    fun getSortedTemplates(): List<ReportTemplate>

    @Transaction
    @Query("SELECT * from reportTemplates WHERE date = :date ORDER BY popularisation DESC")
    fun getTemplates(date: String): List<ReportTemplate>

    /**
     * Deletes every row and returns how many were removed.
     */
    @Transaction
    @Query("DELETE from reportTemplates")
    fun clearTable(): Int
}
