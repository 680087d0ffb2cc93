/*
 * Holds one survey question option with mutable fields. The two setters assign a field and return
 * the same instance, so calls can be chained. filterRemoteIdAndQuestion tests the option against
 * (remoteId, questionId) pairs.
 */
package com.motorola.ptt.schedule.trade.survey.model

data class QuestionOptionNew constructor(
        var id: Long? = null,
        var remoteId: Long? = null,
        var description: String? = null,
        var order: Int? = null,
        var questionId: Long? = null,
        var isActive: Boolean = true,
        var hasChild: Boolean = false
) {
    fun prepareQuestionOption(questionId: Long?): QuestionOptionNew {
        this.questionId = questionId
        return this
    }

    fun addId(id: Long?): QuestionOptionNew {
        this.id = id
        return this
    }

    /**
     * Checks remoteId against the first values and questionId against the second values
     * separately, so the two matches may come from different pairs: with pairs (1,10) and (2,20),
     * remoteId 1 with questionId 20 returns true.
     */
    fun filterRemoteIdAndQuestion(questionOptionsPair: List<Pair<Long?, Long?>>): Boolean {
        return questionOptionsPair.map { it.first }.contains(remoteId) &&
                questionOptionsPair.map { it.second }.contains(questionId)
    }
}
