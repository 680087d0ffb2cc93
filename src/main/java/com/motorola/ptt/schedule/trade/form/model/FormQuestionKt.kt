/*
 * Keeps only CHECKBOX, DROPDOWN and MULTIPLE_CHOICE questions, in input order; JvmName fixes the
 * Java facade class name.
 */
@file:JvmName("FormQuestionKt")

package com.motorola.ptt.schedule.trade.form.model

fun List<FormQuestion>.getQuestionsWithOptions(): List<FormQuestion> =
    this.filter { formQuestion -> setOf(
        FormQuestionType.CHECKBOX,
        FormQuestionType.DROPDOWN,
        FormQuestionType.MULTIPLE_CHOICE
    ).contains(formQuestion.type) }
