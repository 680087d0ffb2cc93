/*
 * Data row for a named theme item linked to a form, with its table and form-id column names.
 */
package com.motorola.ptt.schedule.trade.form.model

data class ThemeItem(
    var id: Long? = null,
    var name: String? = null,
    var formId: Long? = null,
    var remoteId: Long? = null
) {
    companion object {
        const val TABLE_NAME = "theme_item"
        const val COLUMN_FORM_ID = "form_id"
    }
}
