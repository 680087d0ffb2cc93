/*
 * Holds one form in memory: its local and remote ids, date, text, theme, sent flag, point of sale,
 * questions and theme items, with a default for every field.
 */
package com.motorola.ptt.schedule.trade.form.model

data class Form(
    var id: Long? = null,
    var remoteId: Long? = null,
    var date: String? = null,
    var title: String? = null,
    var description: String? = null,
    var isMandatory: Boolean? = false,
    var theme: FormTheme = FormTheme.UNDEFINED,
    var isSent: Boolean? = false,
    var posId: Long? = null,
    var formQuestions: List<FormQuestion> = emptyList(),
    var themeItems: List<ThemeItem> = emptyList(),
    var hasGoal: Boolean = false,
    var allowsMultipleAnswers: Boolean = true,
    var version: Int = 0
)
