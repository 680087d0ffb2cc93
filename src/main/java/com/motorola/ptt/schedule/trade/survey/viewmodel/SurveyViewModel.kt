/*
 * Keeps the in-memory state of a survey being filled in and connects the screens to FormRepository
 * and SurveyRepository. There are two flows. In the Form/Survey flow, fillForm expands a form into
 * header, question and footer rows per theme. Answers are cached in currentSurvey through
 * cacheAnswer, conditional questions are tracked in maps keyed by remote ids, and the validators
 * read both before saving or sending. In the FormNew/SurveyNew flow, paged questions are loaded
 * for currentSurveyNew, answered questions are batched in cachedQuestions, and the batch is saved
 * once it reaches a page size. Image files are named from form, survey, theme and question ids, so
 * the survey id in use must be settled before the files are moved or renamed.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.form.model.getQuestionsWithOptions
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.schedule.trade.survey.model.FetchQuestionsScreen
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.ShowSurveyCase
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveySendCase
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.schedule.trade.survey.view.SaveSurveyCase
import com.motorola.ptt.util.StringUtils
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.doAfter
import com.motorola.ptt.util.forEachParallel
import com.motorola.ptt.util.map
import com.motorola.ptt.util.updateWith
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

/**
 * Every LiveData here is written on the main thread with value, except results produced inside
 * doAsync or after a delay, which use postValue.
 */
class SurveyViewModel(application: Application) : AndroidViewModel(application) {
    private val formRepository: FormRepository = FormRepository(application)
    /**
     * Internal and mutable, so code in the same module can replace the repository instance.
     */
    internal var surveyRepository: SurveyRepository = SurveyRepository(application)
    /**
     * Created lazily by cacheAnswer on the first non-empty answer. It holds every answer of the
     * survey being filled, across all themes.
     */
    var currentSurvey: Survey? = null
    var currentFormNew: FormNew? = null
    var currentQuestion: FormQuestion? = null
    var externalPhotoPath: String? = null
    var currentTempPath: String? = null
    var isRestricted: Boolean = false
    /**
     * Fed by fillForm through updateWith. Validators, questionsWithOptionsIdsToType and image
     * helpers read its current value and treat null as having no questions.
     */
    val form: MediatorLiveData<Form> = MediatorLiveData()
    val hasDraft: MediatorLiveData<Boolean> = MediatorLiveData()
    var canOpenSurvey: Boolean = false
    /**
     * Rebuilt by isImeiValid as (questionId, themeId) pairs of IMEI answers that fail the length
     * check.
     */
    var incorrectImeiQuestions: MutableList<Pair<Long?, Long?>>? = mutableListOf()
    /**
     * Set by isSurveyComplete as (themeId, questionId) pairs, which is the reverse order of
     * incorrectImeiQuestions.
     */
    var missingQuestions: Set<Pair<Long?, Long?>> = emptySet()
    var barcodeAnswers: MutableMap<Pair<Long?, Long?>, String> = mutableMapOf()
    /**
     * When set, the image path helpers use it ahead of currentSurvey's id. It is filled by
     * getNextSurveyId and updated by renameImages after files are renamed.
     */
    var nextSurveyId: Long? = null
    private var surveyLiveData = MutableLiveData<List<Survey>>()
    val surveys = MediatorLiveData<List<Survey>>()
    /**
     * Emits (question, option remote id) each time a conditional option is selected, switched away
     * from or cleared, so observers can show or hide the dependent questions.
     */
    val dependentQuestions = MediatorLiveData<Pair<FormQuestion, Long?>>()
    /**
     * Maps each question that has a parent option to that option, or to null when no option with
     * that remote id exists. Filled by initConditionalQuestions.
     */
    var conditionalQuestions = mutableMapOf<FormQuestion, FormQuestionOption?>()
    /**
     * Single-choice selections keyed by (question remoteId, theme remoteId), holding the selected
     * option remoteId. Only DROPDOWN and MULTIPLE_CHOICE questions write here.
     */
    var conditionalOptionRemoteId = mutableMapOf<Pair<Long?, Long?>, Long?>()
    /**
     * Checked options of the other question types, stored as (question remoteId, theme remoteId,
     * option remoteId), so one question can hold several options.
     */
    var conditionalCheckboxQuestionAnswered = mutableSetOf<Triple<Long?, Long?, Long?>>()
    var isFiltering = false
    var isSearching = false
    var isFilteringNew = false
    var selectedThemes: Set<String>? = null
    var searchQuery = ""

    val surveysNew = MediatorLiveData<List<SurveyNew>>()
    var currentSurveyNew: SurveyNew? = null

    val sendSurveyEvent = MediatorLiveData<SendSurveyEvent>()
    val saveSurveyCase = MutableLiveData<SaveSurveyCase>()
    val formNew = MediatorLiveData<FormNew>()

    val showSurveyCase = MutableLiveData<ShowSurveyCase>()
    val surveySendCase = MutableLiveData<SurveySendCase>()

    var currentQuestionPosition: Int = 0

    /**
     * Carries (theme remoteId, option remoteId, added) from onAnswerParentQuestion for each option
     * that appeared in or left a parent answer.
     */
    val childQuestion = MutableLiveData<Triple<Long?, Long?, Boolean>>()

    /**
     * Cleared by cacheAnswer whenever an answer is added or its text changes. checkSavedAnswers
     * returns it.
     */
    var allAnswersSaved = true
    var triedToSend = false

    var currentQuestionsPaged: PagingData<QuestionPagedView>? = null
    var currentQuestionView: QuestionPagedView? = null
    /**
     * Set to true by every paged load, filter and search.
     */
    var shouldRecreateAdapter = true
    /**
     * Gate for schedule: true while a scheduled event and its delay are running.
     */
    val executingSchedule = MutableLiveData(false)
    val pagedQuestions = MediatorLiveData<PagingData<QuestionPagedView>>()
    // The page source pagedQuestions follows now; a new filter, search or load replaces it.
    private var pagedSource: LiveData<PagingData<QuestionPagedView>>? = null

    val hasDraftNew = MediatorLiveData<Boolean>()

    /**
     * A question is shown in three cases: its remoteParentOptionId is null, a single-choice answer
     * in the same theme selected that option, or a checked option with that id exists in the same
     * theme. For example, a child of option 42 in theme 7 appears once conditionalOptionRemoteId
     * holds any key with theme 7 mapped to 42.
     */
    fun shouldShowQuestion(formQuestion: FormQuestion): Boolean {
        val hasParent = formQuestion.remoteParentOptionId == null
        val hasAnswered =
            conditionalOptionRemoteId.any { it.value == formQuestion.remoteParentOptionId &&
                    formQuestion.theme?.remoteId == it.key.second }
        val checkboxQuestionAnswered =
            conditionalCheckboxQuestionAnswered.any { it.third == formQuestion.remoteParentOptionId
                    && formQuestion.theme?.remoteId == it.second }

        return (checkboxQuestionAnswered || hasParent || hasAnswered)
    }

    /**
     * Finds the stored answer for the same question id and theme id, and asks it to drop the
     * option. If the answer that comes back is null or empty, that answer is removed from
     * currentSurvey.
     */
    private fun removeOption(question: FormQuestion, optionRemoteId: Long?) {
        val currentSurveyAnswer =
            currentSurvey?.answers?.firstOrNull { it.questionId == question.id && it.themeId == question.theme?.id }
        val updatedAnswer = currentSurveyAnswer?.removeOption(question, optionRemoteId)

        if (updatedAnswer?.answer.isNullOrEmpty()) {
            currentSurvey?.answers = currentSurvey?.answers?.filter { it != updatedAnswer } ?: listOf()
        }
    }

    /**
     * Recomputed on every read from the current form. Gives a map of question id to type for
     * questions that have options, and an empty map when no form is loaded. isNullOrBlank uses it
     * to judge option answers.
     */
    private val questionsWithOptionsIdsToType: Map<Long?, FormQuestionType?>
        get() { return (form.value?.formQuestions ?: return emptyMap()).getQuestionsWithOptions().associate { it.id to it.type } }

    fun answerQuestionOption(
        formQuestion: FormQuestion,
        option: FormQuestionOption?,
        isSelected: Boolean = false
    ) {
        // DROPDOWN and MULTIPLE_CHOICE keep one selection per question and theme. Every other type
        // tracks each option on its own.
        if (formQuestion.type == FormQuestionType.DROPDOWN || formQuestion.type == FormQuestionType.MULTIPLE_CHOICE) {
            val parentQuestionId = formQuestion.remoteId to formQuestion.theme?.remoteId
            val previousOption = conditionalOptionRemoteId[parentQuestionId]

            if (isSelected) {
                // When switching options, the old option is announced and its children cleared
                // before the new one is stored. For example, if question 3 in theme 5 moves from
                // option 7 to option 9, it emits (q, 7), clears the children of 7, stores (3,5)→9,
                // then emits (q, 9).
                if (previousOption != null && previousOption != option?.remoteId) {
                    dependentQuestions.value = formQuestion to previousOption
                    handleChildQuestion(formQuestion.theme?.remoteId, previousOption)
                }
                conditionalOptionRemoteId[parentQuestionId] = option?.remoteId
                dependentQuestions.value = formQuestion to option?.remoteId
            } else if (previousOption != null) {
                conditionalOptionRemoteId.remove(parentQuestionId)

                // Only MULTIPLE_CHOICE also strips the option from the stored answer.
                if (formQuestion.type == FormQuestionType.MULTIPLE_CHOICE) {
                    removeOption(formQuestion, previousOption)
                }
                dependentQuestions.value = formQuestion to previousOption
                handleChildQuestion(formQuestion.theme?.remoteId, previousOption)
            }

        } else {
            // The triple identifies this option in this question and theme, so checking and
            // unchecking affect only that one option.
            if (isSelected) {
                conditionalCheckboxQuestionAnswered.add(
                    Triple(
                        formQuestion.remoteId,
                        formQuestion.theme?.remoteId,
                        option?.remoteId
                    )
                )
                dependentQuestions.value = formQuestion to option?.remoteId

            } else {
                conditionalCheckboxQuestionAnswered.remove(
                    Triple(
                        formQuestion.remoteId,
                        formQuestion.theme?.remoteId,
                        option?.remoteId
                    )
                )
                dependentQuestions.value = formQuestion to option?.remoteId

                // Children are cleared only on uncheck. Checking only emits the event.
                handleChildQuestion(formQuestion.theme?.remoteId, option?.remoteId)
            }
        }
    }

    /**
     * Clears every conditional question that hangs on this option in this theme. Its image files
     * are deleted, its answers are removed from currentSurvey, and each of its own options that
     * has children is deselected through answerQuestionOption, which walks further down the chain.
     */
    private fun handleChildQuestion(themeId: Long?, optionId: Long?) {
        conditionalQuestions.keys.filter {
            it.remoteParentOptionId == optionId && it.theme?.remoteId == themeId
        }
            .forEach { childQuestion ->
                val answers = childQuestion.answers

                // Deletes both the saved and the tmp image paths for picture questions. This also
                // drops answers whose text equals those paths.
                if (childQuestion.type == FormQuestionType.IMAGE || childQuestion.type == FormQuestionType.PHOTO) {
                    deletePictures(childQuestion)
                    deleteTmpPictures(childQuestion)
                }

                answers?.forEach { currentSurvey?.answers = currentSurvey?.answers?.minus(it) ?: emptyList() }

                childQuestion.formQuestionOptions?.forEach {
                    if (hasChild(it)) {
                        // isSelected defaults to false, so this follows the deselect branch for
                        // the child's option.
                        answerQuestionOption(childQuestion, it)
                    }
                }
            }
    }

    /**
     * Matches on the option remote id only, without comparing themes.
     */
    fun hasChild(option: FormQuestionOption?): Boolean {
        return conditionalQuestions.keys.any { it.remoteParentOptionId == option?.remoteId }
    }

    /**
     * Returns without loading when the form id, remote id or isSent is null. isSent is passed to
     * the repository as isMobileCreated.
     */
    fun fillForm(formSummary: Form) {
        val formId = formSummary.id ?: return
        val remoteFormId = formSummary.remoteId ?: return
        val isMobileCreated = formSummary.isSent ?: return
        val posId = formSummary.posId

        val answeredQuestions = formRepository
            .fillForm(remoteFormId, formId, isMobileCreated, posId)
            .map { formWithoutThemes ->
                val formAnswers = currentSurvey?.answers ?: emptyList()
                // With themes, each theme becomes a HEADER row, a themed copy of every question
                // carrying the answers grouped by (questionId, themeId), and a FOOTER row. For
                // example, 2 themes with 3 questions each give 10 rows.
                when (formWithoutThemes.themeItems.isNotEmpty()) {
                    true ->
                        formAnswers
                            .groupBy { it.questionId to it.themeId }
                            .let { groupedByQuestionIdAndThemeId ->
                                formWithoutThemes.themeItems
                                    .flatMap { theme ->
                                        listOf(FormQuestion(theme = theme, type = FormQuestionType.HEADER))
                                            .plus(
                                                formWithoutThemes
                                                    .formQuestions
                                                    .map { question ->
                                                        question.copy(
                                                            theme = theme,
                                                            answers = groupedByQuestionIdAndThemeId[question.id to theme.id]
                                                        )
                                                    }
                                            )
                                            .plus(listOf(FormQuestion(theme = theme, type = FormQuestionType.FOOTER)))
                                    }
                            }
                            .let { formQuestionsWithTheme -> formWithoutThemes.formQuestions = formQuestionsWithTheme }
                    // Without themes, answers are grouped by questionId only, and the questions
                    // are wrapped in one HEADER and one FOOTER row that use an unnamed ThemeItem.
                    false ->
                        formAnswers
                            .groupBy { it.questionId }
                            .let { groupedByQuestionId ->
                                formWithoutThemes
                                    .formQuestions
                                    .map { question -> question.copy(answers = groupedByQuestionId[question.id]) }
                            }
                            .let { questions ->
                                listOf(FormQuestion(
                                    theme = ThemeItem(name = ""),
                                    type = FormQuestionType.HEADER
                                ))
                                    .plus(questions)
                                    .plus(listOf(FormQuestion(
                                        theme = ThemeItem(name = ""),
                                        type = FormQuestionType.FOOTER
                                    )))
                            }.let { formQuestionsWithTheme -> formWithoutThemes.formQuestions = formQuestionsWithTheme }
                }
                // Runs on the expanded list, so the conditional map is keyed by the per-theme
                // question copies.
                initConditionalQuestions(formWithoutThemes)
                formWithoutThemes
            }

        // Moves images with restore false for nextSurveyId if it is set, and otherwise for
        // currentSurvey's id. This call is not tied to when the mapped form emits.
        nextSurveyId?.let {
            moveImages(it, restore = false)
        } ?: run {
            currentSurvey?.id?.let {
                moveImages(it, restore = false)
            }
        }

        form.updateWith(answeredQuestions)
    }

    /**
     * Every question with a parent option id is paired with the first option, across all questions
     * of the form, whose remoteId equals that parent id.
     */
    fun initConditionalQuestions(form: Form) {
        val conditionalQuestionAnswer = form.formQuestions.filter { it.remoteParentOptionId != null }
        val answerOptions = form.formQuestions.flatMap { it.formQuestionOptions ?: mutableListOf() }

        conditionalQuestionAnswer.forEach { conditionalQuestions[it] = answerOptions.firstOrNull { option ->
            option.remoteId == it.remoteParentOptionId
        }
        }
    }

    /**
     * Caches each incoming answer first, which may clear allAnswersSaved. For an empty incoming
     * answer, if currentSurvey still holds a non-blank answer with the same theme, question, form
     * and pos, it returns false at once. cacheAnswer ignores empty answers, so that stored value
     * is never overwritten here.
     */
    fun checkSavedAnswers(surveyAnswers: List<SurveyAnswer>): Boolean {
        OLog.d(TAG, "Checking if the current answered questions are in the database...")

        surveyAnswers.forEach {
            cacheAnswer(it)
            if (it.isNullOrEmpty()) {
                currentSurvey?.answers?.forEach {prevAnswer ->
                    val sameTheme = prevAnswer.themeId == it.themeId
                    val sameQuestion = prevAnswer.remoteQuestionId == it.remoteQuestionId
                    val sameForm = prevAnswer.remoteFormId == it.remoteFormId
                    val samePos = prevAnswer.remotePosId == it.remotePosId
                    val isNotEmpty = !prevAnswer.isNullOrBlank(questionsWithOptionsIdsToType)

                    if (sameTheme && sameQuestion && sameForm && samePos && isNotEmpty) {
                        return false
                    }
                }
            }
        }

        return allAnswersSaved
    }

    /**
     * Null or empty answers are ignored. A match needs the same themeId, remoteQuestionId,
     * remoteFormId and remotePosId. Every matching entry is updated in place, because the loop
     * does not stop at the first match.
     */
    fun cacheAnswer(surveyAnswer: SurveyAnswer?) {
        surveyAnswer?.let { answer ->
            if (!answer.isNullOrEmpty()) {
                val tempCurrentSurvey = currentSurvey

                if (tempCurrentSurvey != null) {
                    var isSurveyAnswered = false

                    tempCurrentSurvey.answers.forEach {
                        val sameTheme = it.themeId == answer.themeId
                        val sameQuestion = it.remoteQuestionId == answer.remoteQuestionId
                        val sameForm = it.remoteFormId == answer.remoteFormId
                        val samePos = it.remotePosId == answer.remotePosId

                        if (sameTheme && sameQuestion && sameForm && samePos) {
                            it.formId = answer.formId
                            it.remoteFormId = answer.remoteFormId
                            it.questionId = answer.questionId
                            it.remoteQuestionId = answer.remoteQuestionId
                            it.themeId = answer.themeId
                            it.remoteProductId = answer.remoteProductId
                            it.remoteBrandId = answer.remoteBrandId
                            it.surveyId = answer.surveyId
                            it.remotePosId = answer.remotePosId

                            // Only a change in the answer text marks the survey as unsaved.
                            // Changes to the ids alone do not.
                            if(it.answer != answer.answer) {
                                allAnswersSaved = false
                            }

                            it.answer = answer.answer
                            isSurveyAnswered = true
                        }
                    }

                    // No match was found, so the answer is appended and the survey is marked
                    // unsaved.
                    if (!isSurveyAnswered) {
                        allAnswersSaved = false
                        OLog.d(TAG, "Caching new new answer $answer")
                        tempCurrentSurvey.answers = tempCurrentSurvey.answers + listOf(answer)
                    }
                    currentSurvey = tempCurrentSurvey
                } else {
                    allAnswersSaved = false
                    OLog.d(TAG, "Creating current survey object with $answer")
                    currentSurvey = Survey(
                        formId = form.value?.id,
                        formRemoteId = form.value?.remoteId,
                        isWorking = true,
                        timestamp = System.currentTimeMillis(),
                        formVersion = form.value?.version ?: 0,
                        answers = listOf(answer)
                    )
                }
            }
        }
    }

    /**
     * The survey is persisted only when isWorking is true, but moveImages with restore true runs
     * in both cases.
     */
    fun saveSurvey(survey: Survey) {
        OLog.d(TAG, "Saving the following list of answers: ${survey.answers.joinToString(separator = ";\n")}")
        if (survey.isWorking) {
            surveyRepository.saveSurvey(survey)
        }
        moveImages(survey.id, restore = true)
    }

    /**
     * Runs the repository call on the calling thread. The result takes priority over
     * currentSurvey's id in imageTmpPath and imagePath.
     */
    fun getNextSurveyId() {
        nextSurveyId = surveyRepository.getNextSurveyId()
    }

    fun sendSurvey(survey: Survey, task: Task? = null) {
        OLog.d(TAG, "Sending the following list of answers: ${survey.answers.joinToString(separator = ";\n")}")
        surveyRepository.sendSurvey(survey, task = task)
    }

    /**
     * Deletes the form's image files before asking the repository to discard currentSurvey, which
     * may be null at that point.
     */
    fun discardSurveyAnswers() {
        if (form.value != null) {
            form.value?.let {
                deleteRelatedImages(it)
                surveyRepository.discardSurveyAnswers(currentSurvey)
            }
        } else {
            OLog.d(TAG, "It was not possible to discard survey answers because form is null")
        }
    }

    /**
     * On each emission, hasDraft is set to false and every form whose isSent is exactly false goes
     * through SurveyViewModelDiscardAllDraftsClosure. Forms with a null isSent are skipped.
     */
    fun discardAllDrafts(posRemoteId: Long?, date: String) {
        OLog.d(TAG, "Discard all drafts for current form.")
        surveyRepository.discardAllDrafts(posRemoteId, date).observeForever { forms ->
            hasDraft.value = false
            forms.filter { it.isSent == false }.forEachParallel(SurveyViewModelDiscardAllDraftsClosure(this))
        }
    }

    /**
     * For each path whose file exists, records tied to that path are deleted from the repository,
     * then the file itself. Afterwards, every answer whose text equals one of the paths is removed
     * from currentSurvey, whether or not its file existed.
     */
    private fun deletePictures(paths: Set<String?>) {
        paths.forEach { path ->
            val file = File(path.orEmpty())

            if (file.exists()) {
                OLog.d(TAG, "Delete Picture: $path")
                surveyRepository.deleteByAnswer(path)
                file.delete()
            }
        }

        currentSurvey?.let {
            it.answers = it.answers.filterNot { surveyAnswer -> paths.contains(surveyAnswer.answer) }
        }
    }

    fun deletePictures(formQuestion: FormQuestion?) {
        deletePictures(setOf(
            imageTmpPath(formQuestion),
            imagePath(formQuestion)
        ))
    }

    fun deleteTmpPictures(formQuestion: FormQuestion?) {
        deletePictures(setOf(
            imageTmpPath(formQuestion)
        ))
    }

    // Moves the survey images from the temporary folder to the saved one, or back when not saving
    private fun moveImages(surveyId: Long?, restore: Boolean) {
        // With restore true, PATH_TMP goes in as localPath and BASE_PATH as tempPath. With restore
        // false the two are swapped. Nothing happens without a survey id.
        val (localPath, tempPath) = if (restore) {
            PATH_TMP to BASE_PATH
        } else {
            BASE_PATH to PATH_TMP
        }
        surveyId?.let {
            surveyRepository.moveImageFiles(
                it,
                localPath,
                tempPath,
                restore
            )
        }
    }

    /**
     * Does nothing when the form has no id. Each call replaces surveyLiveData and pushes the
     * combination of answers and surveys into surveys.
     */
    fun getAllSurvey(form: Form) {
        form.id?.let { formId ->
            val answers = formRepository.getFormAnswers(formId).map(SurveyViewModelGetAllSurveyAnswersClosure)
            surveyLiveData = surveyRepository.getAllSurveys(formId)
            val filledSurveys = answers.combine(surveyLiveData).map(SurveyViewModelGetAllSurveyFilledSurveysClosure)
            surveys.updateWith(filledSurveys)
        }
    }

    /**
     * The survey id is chosen in this order: the explicit argument, then nextSurveyId, then
     * currentSurvey's id. A null question gives null.
     */
    fun imageTmpPath(formQuestion: FormQuestion?, surveyId: Long? = null): String? {
        formQuestion ?: return null
        return formQuestion.imageTmpPath(surveyId ?: nextSurveyId ?: currentSurvey?.id)
    }

    fun imagePath(formQuestion: FormQuestion?, surveyId: Long? = null): String? {
        formQuestion ?: return null
        return formQuestion.imagePath(surveyId ?: nextSurveyId ?: currentSurvey?.id)
    }

    /**
     * Required means required and currently shown by shouldShowQuestion, keyed as (theme id,
     * question id). For example, with required {(1,10),(1,11)} and only (1,10) answered,
     * missingQuestions becomes {(1,11)} and the result is false. With no form loaded, the result
     * is true.
     */
    fun isSurveyComplete(): Boolean {
        val required = form.value?.formQuestions
            ?.filter { it.isRequired && shouldShowQuestion(it) }
            ?.map { it.theme?.id to it.id }
            ?.toSet()
            ?: emptySet()
        val filled = currentSurvey?.answers
            ?.filterNot { rawAnswer -> rawAnswer.isNullOrEmpty() }
            ?.filter { answer -> required.contains(answer.themeId to answer.questionId) }
            ?.map { it.themeId to it.questionId }
            ?.filterNot { it.second == null }
            ?.toSet() ?: emptySet()
        missingQuestions = required - filled
        return filled.containsAll(required)
    }

    /**
     * Only numerical questions with at least one bound are checked, and the first question per
     * remoteId supplies the bounds. Answers that do not parse as a number count as in range. With
     * min 0 and max 10, an answer of "12" gives true.
     */
    fun isSomeAnswerOutOfRange(): Boolean {
        val numericalQuestionsIds = form.value?.formQuestions
            ?.filter { it.isNumerical() && (it.maxAnswerValue != null || it.minAnswerValue != null) }
            ?.groupBy { it.remoteId }
            ?: emptyMap()

        currentSurvey?.answers?.filter { numericalQuestionsIds.keys.contains(it.remoteQuestionId) }?.let { answers ->
            return answers.any { answer ->
                val question = numericalQuestionsIds[answer.remoteQuestionId]?.first()
                val value = answer.answer?.toDoubleOrNull() ?: return@any false
                val lessThanMin = question?.minAnswerValue?.let { min -> value < min } ?: false
                val moreThanMax = question?.maxAnswerValue?.let { max -> value > max } ?: false

                lessThanMin || moreThanMax
            }
        } ?: return true
    }

    /**
     * Looks only at visible IMEI questions. Answer lengths are compared with 15 through the
     * imported compareTo helper.
     */
    fun isImeiValid(): Boolean {
        val imeiQuestionsIds = form.value?.formQuestions
            ?.filter { it.type == FormQuestionType.IMEI && it.isVisible == true }
            ?.mapNotNull { it.id }
            ?.toSet()
            ?: emptySet()
        val imeiAnswers = currentSurvey?.answers?.filter { imeiQuestionsIds.contains(it.questionId) }?.toMutableList()
        incorrectImeiQuestions = imeiAnswers?.filter { answer ->
            val imeiQuestion = form.value?.formQuestions?.firstOrNull { it.id == answer.questionId }
            when {
                // A required IMEI is flagged when shorter than 15. An optional one is flagged only
                // when it is non-empty and shorter than 15.
                imeiQuestion != null && imeiQuestion.isRequired -> answer.answer?.length < 15
                else -> answer.answer?.length > 0 && answer.answer?.length < 15
            }
        }?.map { it.questionId to it.themeId }?.toMutableList()
        // True when nothing was flagged, which includes the case with no current survey.
        return incorrectImeiQuestions.orEmpty().isEmpty()
    }

    /**
     * False when there is no survey. True when every answer is blank, including when the answer
     * list is empty.
     */
    fun isSurveyEmpty(): Boolean {
        return currentSurvey?.answers?.all { it.isNullOrBlank(questionsWithOptionsIdsToType) } ?: false
    }

    /**
     * Checks visible INTEGER, DECIMAL and VALUE questions with isNotANumber. For example, an
     * answer of "12." counts as invalid.
     */
    fun hasNumberQuestionInvalid(): Boolean {
        val numberQuestionsIds = form.value?.formQuestions
            ?.filter { setOf(FormQuestionType.INTEGER, FormQuestionType.DECIMAL, FormQuestionType.VALUE)
                .contains(it.type)
                    && it.isVisible == true }
            ?.mapNotNull { it.id }
            ?.toSet()
            ?: emptySet()
        val numberAnswers = currentSurvey?.answers ?: return false
        return numberAnswers
            .filter { numberQuestionsIds.contains(it.questionId) }
            .any { answer -> answer.answer?.isNotANumber() ?: false }
    }

    fun restrictForm(){
        isRestricted = true
    }

    fun getHasDraft(posRemoteId: Long?, date: String) {
        hasDraft.updateWith(surveyRepository.hasDrafts(posRemoteId, date))
    }

    /**
     * Removes both the tmp and saved image files of every PHOTO or IMAGE question, through
     * forEachParallel.
     */
    fun deleteRelatedImages(form: Form) {
        form.formQuestions
            .filter { it.type == FormQuestionType.PHOTO || it.type == FormQuestionType.IMAGE }
            .forEachParallel { question ->
                deletePictures(question)
            }
    }

    /**
     * Takes picture questions that have answers, or whose answer list is null. It renames their
     * saved and tmp files from the path built with the current id chain to the path for surveyId.
     */
    fun renameImages(surveyId: Long?) {

        form.value?.formQuestions
            ?.filter {
                ((it.type == FormQuestionType.PHOTO || it.type == FormQuestionType.IMAGE) && (it.answers?.isNotEmpty() ?: true))
            }
            ?.forEachParallel {
                try {
                    val fileFrom = File(imagePath(it))
                    val fileTo = File(imagePath(it, surveyId))
                    fileFrom.renameTo(fileTo)

                    val tmpFromPath = File(imageTmpPath(it))
                    val tmpToPath = File(imageTmpPath(it, surveyId))
                    tmpFromPath.renameTo(tmpToPath)
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not read file!")
                }
            }

        // nextSurveyId is updated only after the renames, so the source paths above are still
        // built from the previous id.
        nextSurveyId = surveyId
    }

    fun discardDraftsByFormId(formId: Long?) {
        formId?.let {
            surveyRepository.deleteDraftsByFormId(it)
        }
    }

    companion object {
        private const val TAG = "SurveyViewModel"
        private const val SURVEY_PATH = "/trade/survey"
        private const val SURVEY_PATH_TMP = "/trade/survey/tmp"
        /**
         * Built once, when the companion is initialised, from the app's files directory.
         */
        private val PATH_TMP = "${MainApp.getInstance()?.filesDir?.absolutePath}$SURVEY_PATH_TMP"
        private val BASE_PATH = "${MainApp.getInstance()?.filesDir?.absolutePath}$SURVEY_PATH"
        const val EMPTY_TEXT = ""
        const val EMPTY_ANSWER_OPTION = "[]"
        const val PHOTO_EXTENSION: String = "jpg"

        /**
         * Null ids become 0. For example, form 4, survey 12, theme 2, question 9 gives
         * PATH_TMP/form-4-survey-12-theme-2-question-9.
         */
        private fun FormQuestion.imageTmpDirectory(surveyId: Long?): String {
            return "$PATH_TMP/form-${formId ?: 0}" +
                    "-survey-${surveyId ?: 0}" +
                    "-theme-${theme?.id ?: 0}" +
                    "-question-${id ?: 0}"
        }

        private fun FormQuestion.imageDirectory(surveyId: Long?): String {
            return "$BASE_PATH/form-${formId ?: 0}" +
                    "-survey-${surveyId ?: 0}" +
                    "-theme-${theme?.id ?: 0}" +
                    "-question-${id ?: 0}"
        }

        /**
         * Returns a file path: the directory-style name plus the jpg extension.
         */
        fun FormQuestion.imageTmpPath(surveyId: Long?): String {
            val path = imageTmpDirectory(surveyId)
            OLog.d(TAG, "Directory Path: $path")
            return "$path.$PHOTO_EXTENSION"
        }

        fun FormQuestion.imagePath(surveyId: Long?): String {
            val path = imageDirectory(surveyId)
            OLog.d(TAG, "Directory Path: $path")
            return "$path.$PHOTO_EXTENSION"
        }

        /**
         * Checks whether the text is not a number.
         * Returns false for an empty string.
         */
        fun String.isNotANumber(): Boolean {
            // Non-blank text with no digit at all counts as not a number. Otherwise only a
            // trailing dot does. For example, "abc" and "3." give true, while "3.5" and "1a" give
            // false.
            if (!isBlank() && !any { it.isDigit() }) {
                return true
            }

            return (lastOrNull() == '.')
        }

        /**
         * Named from the question's id, whereas the member imageDirectory below uses remoteId.
         */
        private fun QuestionNew.imageDirectory(path: String): String {
            return "$path/survey-${surveyId ?: 0}" +
                    "-theme-${remoteThemeId ?: 0}" +
                    "-question-${id ?: 0}"
        }

        private fun QuestionNew.imagePath(path: String): String {
            val directoryPath = imageDirectory(path)
            OLog.d(TAG, "Directory Path: $directoryPath")
            return "$directoryPath.$PHOTO_EXTENSION"
        }
    }

    /**
     * Missing question fields become 0. This version is keyed by the question's remoteId and
     * remoteThemeId.
     */
    private fun imageDirectory(path: String, question: QuestionNew?): String {
        return "$path/survey-${question?.surveyId ?: 0}" +
                "-theme-${question?.remoteThemeId ?: 0}" +
                "-question-${question?.remoteId ?: 0}"
    }

    private fun imagePath(path: String, question: QuestionNew?): String {
        val directoryPath = imageDirectory(path, question)
        OLog.d(TAG, "Directory Path: $directoryPath")
        return "$directoryPath.$PHOTO_EXTENSION"
    }

    /**
     * The non-null answers of IMAGE and PHOTO questions are handed to
     * SurveyViewModelDeleteImagesClosure.
     */
    private fun deleteImages(questions: List<QuestionNew>) {
        questions
            .filter { it.type == FormQuestionType.IMAGE || it.type == FormQuestionType.PHOTO }
            .mapNotNull { it.answer }
            .forEachParallel(SurveyViewModelDeleteImagesClosure())
    }

    internal fun deleteRelatedImages(survey: SurveyNew) {
        survey.questions
            .filter { setOf(FormQuestionType.PHOTO, FormQuestionType.IMAGE).contains(it.type) }
            .forEachParallel { question ->
                deleteImage(question)
            }
    }

    /**
     * A null option counts as having no child.
     */
    fun hasChildPagedNew(questionOption: QuestionOptionNew?): Boolean {
        return questionOption?.hasChild ?: false
    }

    /**
     * Returns without updating when the form has no id.
     */
    fun getAllSurveysNew(form: FormNew) {
        surveysNew.updateWith(surveyRepository.getAllSurveysNew(form.id ?: return))
    }

    fun validateSendSurveyNew() {
        // Runs in the background, so the result is posted. Nothing is posted when there is no
        // current survey.
        doAsync {
            currentSurveyNew?.let {
                surveySendCase.postValue(surveyRepository.shouldSendSurvey(it))
            }
        }
    }

    fun sendSurveyNew(task: Task? = null) {
        currentSurveyNew?.let {
            // The current survey is passed with false as the second argument, together with the
            // optional task.
            sendSurveyEvent.updateWith(surveyRepository.sendSurveyNew(it, false, task))
        } ?: OLog.d(TAG, "Current survey is null while trying to send survey.")
    }

    fun validateShowSurveyNew(form: FormNew) {
        // Runs only when currentFormNew is set. Both the given form and currentFormNew go to the
        // repository.
        doAsync {
            currentFormNew?.let {
                showSurveyCase.postValue(surveyRepository.shouldShowSurvey(form, it))
            }
        }
    }

    fun discardDraftsByFormIdNew(formIds: List<Long?>) {
        // Null ids are dropped before the repository call.
        surveyRepository.deleteDraftsByFormIdNew(formIds.filterNotNull())
    }

    fun discardDraftsByFormIdNew(formId: Long?) {
        discardDraftsByFormIdNew(listOf(formId))
    }

    /**
     * Needs currentFormNew with a remote id, and logs otherwise. The fetched LiveData feeds both
     * formNew and surveysNew.
     */
    fun getQuestionsNew(fetchQuestionsScreen: FetchQuestionsScreen) {
        currentFormNew?.let { formNew ->
            if (formNew.remoteId != null) {
                val formNewLiveData =
                    surveyRepository.getQuestionsNew(formNew, fetchQuestionsScreen)
                this.formNew.updateWith(formNewLiveData)
                // Merges the fetched surveys into the existing list, newest first, keeping one
                // entry per timestamp. The sort is stable, so with an existing A at 5 and fetched
                // A' at 5 and B at 3, the result is [A, B].
                surveysNew.addSource(formNewLiveData) { formNewWithAnswers ->
                    this.surveysNew.value = (this.surveysNew.value.orEmpty() + formNewWithAnswers.surveys)
                        .sortedByDescending { it.timestamp }
                        .distinctBy { it.timestamp }
                }
            } else {
                OLog.e(TAG, "Tried to fetch questions with current form with remote id null")
            }
        } ?: OLog.e(TAG, "Tried to fetch questions with current form null")
    }

    /**
     * Launched in GlobalScope, so the job is not cancelled when viewModelScope is cleared.
     */
    fun saveQuestions(saveCase: SaveSurveyCase): Job =
        GlobalScope.launch(block = SurveyViewModelSaveQuestionsClosure(saveCase, this))

    fun deleteImage(question: QuestionNew) {
        deleteImages(listOf(question))
    }

    /**
     * Saved image path under BASE_PATH, keyed by the question's remoteId.
     */
    fun imagePath(question: QuestionNew?): String {
        return imagePath(BASE_PATH, question)
    }

    /**
     * Caching in viewModelScope keeps the loaded pages across observers. Nothing happens without a
     * current survey id.
     */
    fun filterByThemesPaged(options: Set<String>?) {
        shouldRecreateAdapter = true
        currentSurveyNew?.id?.let { surveyId ->
            val responses = surveyRepository.filterByThemesPaged(options, surveyId)
            val cachedResponses = responses.cachedIn(this@SurveyViewModel.viewModelScope)
            // The previous source is removed first, so old pages stop feeding pagedQuestions
            // alongside the new ones.
            pagedSource?.let { pagedQuestions.removeSource(it) }
            pagedSource = cachedResponses
            pagedQuestions.addSource(cachedResponses) { status ->
                pagedQuestions.value = status
            }
        }
    }

    fun searchByThemePaged(themeQuery: String) {
        shouldRecreateAdapter = true
        currentSurveyNew?.id?.let { surveyId ->
            val query = StringUtils.getNormalizedString(themeQuery.lowercase().trim())
            val responses = surveyRepository.searchByThemePaged(query, surveyId)
            val cachedResponses = responses.cachedIn(this@SurveyViewModel.viewModelScope)
            pagedSource?.let { pagedQuestions.removeSource(it) }
            pagedSource = cachedResponses
            pagedQuestions.addSource(cachedResponses) { status ->
                pagedQuestions.value = status
            }
        }
    }

    /**
     * Looks up the current survey among formNew's surveys by id, then deletes its images before
     * discarding it. It logs when no match is found.
     */
    fun discardSurvey() {
        formNew.value?.surveys
            ?.firstOrNull { it.id == currentSurveyNew?.id }
            ?.let { surveyNew ->
                deleteRelatedImages(surveyNew)
                surveyRepository.discardSurveyNew(surveyNew)
            } ?: OLog.d(TAG, "It was not possible to discard question answers because survey is null")
    }

    fun onAnswerParentQuestion(parentQuestion: QuestionPagedView, newAnswer: String? = null) {
        // The old options are captured before addQuestionOnCached writes newAnswer into the
        // question. With a null newAnswer, the two lists match and nothing is emitted.
        val oldAnswerOptions = parentQuestion.questionNew.getAnswerOptions().orEmpty()
        addQuestionOnCached(parentQuestion, newAnswer)
        val newAnswerOptions = parentQuestion.questionNew.getAnswerOptions().orEmpty()
        val optionsAdded = newAnswerOptions.filterNot { it in oldAnswerOptions }
        val optionsRemoved = oldAnswerOptions.filterNot { it in newAnswerOptions }
        // Removals are emitted before additions. For example, old [A, B] and new [B, C] emit
        // (theme, A, false) and then (theme, C, true).
        optionsRemoved.forEach {
            childQuestion.value = Triple(parentQuestion.questionNew.remoteThemeId, it.remoteId, false)
        }
        optionsAdded.forEach {
            childQuestion.value = Triple(parentQuestion.questionNew.remoteThemeId, it.remoteId, true)
        }
    }

    /**
     * Must be called on the main thread because it sets value. A second call during the delay is
     * ignored. For example, two taps within getSurveyDelayQuestionTime run the event only once.
     */
    fun schedule(event: () -> Unit) {
        executingSchedule.value.let {
            if (it != true) {
                executingSchedule.value = true
                event()
                doAfter(MainApp.getSurveyDelayQuestionTime()) {
                    executingSchedule.postValue(false)
                }
            }
        }
    }

    fun getPagedQuestions() {
        shouldRecreateAdapter = true
        currentSurveyNew?.let {
            // A survey with a null id is queried with 0.
            val responses = surveyRepository.getQuestionsPaged(it.id ?: 0L)
            val cachedResponses = responses.cachedIn(this@SurveyViewModel.viewModelScope)
            pagedSource?.let { pagedQuestions.removeSource(it) }
            pagedSource = cachedResponses
            pagedQuestions.addSource(cachedResponses) { status ->
                pagedQuestions.value = status
            }
        }
    }

    fun getHasDraftNew(date: String, posId: Long? = null) {
        hasDraftNew.updateWith(surveyRepository.hasDraftNew(date, posId))
    }

    /**
     * On each emission, the draft flag is re-queried, then each returned survey goes through
     * SurveyViewModelDiscardAllDraftsNewClosure.
     */
    fun discardAllDraftsNew(date: String, posId: Long? = null) {
        OLog.d(TAG, "Discard all drafts for current form.")
        surveyRepository.discardAllDraftsNew(date, posId).observeForever { surveys ->
            getHasDraftNew(date, posId)
            surveys.forEachParallel(SurveyViewModelDiscardAllDraftsNewClosure(this))
        }
    }

    /**
     * Questions awaiting a batched save. The same question can be appended more than once.
     */
    internal val cachedQuestions = mutableListOf<QuestionNew>()
    fun addQuestionOnCached(question: QuestionPagedView?, newAnswer: String? = null) {
        newAnswer?.let {
            question?.questionNew?.answer = it
        }
        question?.let {
            this@SurveyViewModel.cachedQuestions.add(it.questionNew)
            // Once the list reaches the configured page size, a save with ON_RECYCLE is launched.
            // Every further addition at or above that size launches another save.
            if (this@SurveyViewModel.cachedQuestions.size >= MainApp.getQuestionPageSize()) {
                saveQuestions(SaveSurveyCase.ON_RECYCLE)
            }
        }
    }

}
