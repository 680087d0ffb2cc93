/*
 * Converts a remote form response into local Form, FormNew and SurveyNew models. For a survey,
 * getMultipliedQuestions repeats the whole set of form questions once per theme item, or once
 * without a theme. For each copy, getQuestions numbers the questions depth first through
 * organizeTree, and addHeaderAndFooter wraps the copy in a HEADER and a FOOTER question.
 * getNumberOfPreviousQuestions gives each theme block its own order range, so the blocks follow
 * one another in the survey.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew

data class FormWithQuestionsResponse(
    var id: Long,
    var title: String?,
    var description: String?,
    var isMandatory: Boolean,
    var theme: String?,
    var themeItems: List<ThemeItemResponse>? = null,
    var formQuestions: List<FormQuestionResponse>? = null,
    var allowsMultipleAnswers: Boolean? = null,
    var version: Int = 0
) {
    /**
     * Returns a one-element list so the result can be flattened together with the question list;
     * with a theme item, the question also carries that theme's name and remote id.
     */
    private fun getEmptyQuestionFromType(
        questionType: FormQuestionType,
        questionPosition: Int,
        themeItem: ThemeItemResponse? = null
    ) =
        themeItem?.let {
            listOf(
                QuestionNew(
                    themeName = it.name,
                    remoteThemeId = it.id,
                    type = questionType,
                    order = questionPosition
                )
            )
        } ?: kotlin.run {
            listOf(
                QuestionNew(
                    type = questionType,
                    order = questionPosition
                )
            )
        }

    private fun addHeaderAndFooter(
        questions: List<QuestionNew>,
        themePosition: Int = 0,
        themeItem: ThemeItemResponse? = null
    ): List<QuestionNew> {
        // Example: theme 1 with 3 questions gives position 1 × (3 + 2) = 5, so the header gets
        // order 5, the questions 6 to 8, and the footer 5 + 1 + 3 = 9.
        val position = getNumberOfPreviousQuestions(themePosition, questions.size)
        val lastPos = position + 1 + questions.size
        return listOf(
            getEmptyQuestionFromType(FormQuestionType.HEADER, position, themeItem),
            questions,
            getEmptyQuestionFromType(FormQuestionType.FOOTER, lastPos, themeItem)
        ).flatten()
    }

    /**
     * Converts every form question for the given theme, sorts by its remote order, then renumbers
     * from one past the block's header position; a null or empty formQuestions gives an empty
     * list.
     */
    private fun getQuestions(
        themePosition: Int,
        themeItemResponse: ThemeItemResponse?
    ): List<QuestionNew> =
        formQuestions.orEmpty().map { it.toQuestionNew(themeItemResponse) }.sortedBy { it.order }
            .let { flatQuestions ->
                organizeTree(
                    flatQuestions,
                    getNumberOfPreviousQuestions(themePosition, flatQuestions.size) + 1
                )
            }

    private fun getQuestionsWithHeaderAndFooter(
        themePosition: Int = 0,
        themeItemResponse: ThemeItemResponse? = null
    ): List<QuestionNew> =
        getQuestions(themePosition, themeItemResponse).let {
            addHeaderAndFooter(it, themePosition, themeItemResponse)
        }

    /**
     * Sorts the questions and organizes the tree.
     * Starting from the root questions, every question whose numOfChildren is still 0 gets its
     * order set to the next position (depth first) and its numOfChildren set to the number of
     * its descendants.
     */
    private fun organizeTree(
        questions: List<QuestionNew>,
        initialPosition: Int = 0
    ): List<QuestionNew> {
        // Root questions have a null remoteParentOptionId. groupBy keeps the already sorted input
        // order within each group, so siblings are visited by their original order.
        val byParent = questions.groupBy { it.remoteParentOptionId }
        var position = initialPosition

        fun fillRecursiveFields(
            qn: QuestionNew
        ) {
            // A question whose numOfChildren is already non-zero keeps its order, and its subtree
            // is not walked again.
            if (qn.numOfChildren == 0L) {
                // Pre-order numbering: the parent takes the next position before any of its
                // descendants. Example: root A at position 6 with one option holding B and C gives
                // A 6, B 7, C 8.
                qn.order = position++
                qn.formQuestionOptions = qn.formQuestionOptions.sortedBy { it.order }
                qn.formQuestionOptions.forEach { qon ->
                    qn.numOfChildren +=
                        byParent[qon.remoteId]?.sumOf {
                            fillRecursiveFields(it)
                            it.parentOptionDescription = qon.description
                            // Each child counts itself plus its own descendants, so A in the
                            // example ends with numOfChildren 2.
                            it.numOfChildren + 1
                        } ?: 0L
                    // Marks the option as branching only when at least one question hangs under
                    // it.
                    qon.hasChild = !byParent[qon.remoteId].isNullOrEmpty()
                }
            }
        }
        byParent[null]?.sortedBy { it.order }?.forEach { fillRecursiveFields(it) }
        // Re-sorting by the new orders puts each child after its parent in the returned list.
        return questions.sortedBy { it.order }
    }

    private fun getMultipliedQuestions(): List<QuestionNew> {
        // With null or empty theme items, one block is built at theme position 0 with no theme
        // data; otherwise theme index i gets its own copy of all questions.
        return themeItems?.takeIf { it.isNotEmpty() }?.mapIndexed { i, it ->
            getQuestionsWithHeaderAndFooter(
                themePosition = i,
                themeItemResponse = it
            )
        }?.flatten() ?: getQuestionsWithHeaderAndFooter()
    }

    private fun getNumberOfPreviousQuestions(themePosition: Int, numberOfQuestions: Int): Int {
        val numberOfQuestionsWithAccentAndHeadquestions =
            numberOfQuestions + NUMBER_OF_HEADERS + NUMBER_OF_FOOTERS
        // Every block has the same size because each one repeats the same formQuestions; for
        // example, 4 questions give blocks of 6, so theme 2 starts at order 12.
        return themePosition * (numberOfQuestionsWithAccentAndHeadquestions)
    }

    private fun getThemes(): List<ThemeItemNew> =
        themeItems?.map { it.toThemeItemNew() }.orEmpty()

    fun getSurvey(timestamp: Long? = null): SurveyNew =
        SurveyNew(
            status = SurveyStatus.NEW,
            timestamp = timestamp,
            formVersion = version,
            questions = getMultipliedQuestions()
        )

    fun toForm(): Form =
        Form(
            remoteId = id,
            title = title,
            description = description,
            isMandatory = isMandatory,
            theme = FormTheme(theme),
            version = version,
            allowsMultipleAnswers = allowsMultipleAnswers ?: true
        ).apply {
            // Inside apply, the qualified this reads the response's lists while the unqualified
            // names set the Form's; null or empty lists leave the Form's own values untouched.
            this@FormWithQuestionsResponse.themeItems?.takeIf { it.isNotEmpty() }?.let { items ->
                themeItems = items.map {
                    it.toThemeItem()
                }
            }
            this@FormWithQuestionsResponse.formQuestions?.takeIf { it.isNotEmpty() }?.let { questions ->
                formQuestions = questions.map {
                    // Each question is handed the Form under construction.
                    it.toFormQuestion(this)
                }
            }
        }

    /**
     * allowsMultipleAnswers defaults to true when the response omits it, and the single survey is
     * built without a timestamp.
     */
    fun toFormNew(
        date: String? = null,
        remotePosId: Long? = null,
        isSent: Boolean = false,
        hasGoal: Boolean = false
    ): FormNew = FormNew(
        remoteId = id,
        date = date,
        title = title,
        description = description,
        isMandatory = isMandatory,
        isSent = isSent,
        remotePosId = remotePosId,
        theme = FormTheme(theme),
        hasGoal = hasGoal,
        allowsMultipleAnswers = allowsMultipleAnswers ?: true,
        version = version,
        surveys = listOf(getSurvey()),
        themeItems = getThemes()
    )

    companion object {
        // getNumberOfPreviousQuestions uses these to reserve one header slot and one footer slot
        // per theme block.
        const val NUMBER_OF_HEADERS = 1
        const val NUMBER_OF_FOOTERS = 1
    }
}
