/*
 * Pairs a question with its options; getQuestion writes that list onto the question object itself
 * and returns it.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class QuestionPagedView constructor(
        var questionNew: QuestionNew,
        var formQuestionOptions: List<QuestionOptionNew> = emptyList()
) {
    fun getQuestion(): QuestionNew {
        questionNew.formQuestionOptions = formQuestionOptions
        return questionNew
    }
}
