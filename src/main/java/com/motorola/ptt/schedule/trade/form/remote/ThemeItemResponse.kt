package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

/**
 * Modelo de response que llega desde el backend de una tem server mapeado al modelo interno del front
 */
data class ThemeItemResponse(
        var id: Long,
        var name: String?
) {
    /**
     * Both mappers copy id and name unchanged, and name may be null.
     */
    fun toThemeItem() = ThemeItem(name = name,id = id)
    fun toThemeItemNew()= ThemeItemNew(name = name, id = id)
}
