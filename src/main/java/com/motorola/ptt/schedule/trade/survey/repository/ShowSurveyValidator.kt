/*
 * Decides whether a survey form can be shown by comparing the fetched form with the stored one and
 * inspecting its questions. Header and footer entries are not counted as answerable.
 * `isQuestionsUnavailable` and `isNotFormPageable` also read app-wide values from MainApp and the
 * network state, so their results can change between calls.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import com.motorola.ptt.MainApp
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.survey.model.FetchQuestionsScreen
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.util.NetworkUtils

internal class ShowSurveyValidator(
    val activeQuestions: List<QuestionNew>,
    val form: FormNew,
    val storedForm: FormNew,
) {
    private fun getAnswerableQuestions(): List<QuestionNew> =
        activeQuestions.filterNot { setOf(FormQuestionType.FOOTER, FormQuestionType.HEADER).contains(it.type) }

    /**
     * Fails only when the stored version is strictly older; an equal or newer stored version
     * passes.
     */
    fun isFormVersionMismatched(): Boolean =
        storedForm.version < form.version

    /**
     * Applies only to PRODUCT-themed forms. It fails when any answerable question lacks a theme
     * name, and it is false when there are no answerable questions.
     */
    fun isThemeInconsistent(): Boolean =
        form.theme == FormTheme.PRODUCT
                && getAnswerableQuestions()
            .run { isNotEmpty() && any { it.themeName.isNullOrBlank() } }

    fun isFormWithNoActiveQuestions(): Boolean =
        getAnswerableQuestions().isEmpty()

    fun isQuestionsUnavailable(): Boolean {
        val fetchQuestionsScreen = MainApp.getFetchQuestionsScreen()
        val hasInternetConnection = NetworkUtils.hasInternetConnection()

        // All three must hold: the survey screen is the fetch screen, there is no connection, and
        // no answerable questions exist.
        return (FetchQuestionsScreen(fetchQuestionsScreen) == FetchQuestionsScreen.SURVEY_SCREEN
                && !hasInternetConnection
                && isFormWithNoActiveQuestions())
    }

    fun isNotFormPageable(): Boolean {
        val questionPageSize = MainApp.getQuestionPageSize()
        // True if any question has more children than one page holds. For example, with a page
        // size of 10, a question with 11 children fails.
        return activeQuestions.any {
            it.numOfChildren > questionPageSize
        }
    }
}
