/*
 * Gives a single bulk delete for theme_item_new that returns the number of rows it removed.
 */
package com.motorola.ptt.schedule.trade.survey.dao

import androidx.room.Dao
import androidx.room.Query
import com.motorola.ptt.database.dao.BaseDao
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

@Dao
interface ThemeItemNewDao : BaseDao<ThemeItemNew> {
    @Query("DELETE FROM theme_item_new")
    fun clearTable(): Int
}
