/*
 * Keeps survey data in a local database reached through AppDatabase DAOs, and sends it to the
 * trade form server through a Retrofit FormApi. Two models exist side by side. Older
 * Survey/SurveyAnswer records are turned into requests answer by answer. Newer
 * FormNew/SurveyNew/QuestionNew records are merged with server forms, paged for display, validated
 * and sent. Blocking work runs through doAsync, runBlocking or coroutines on the class's
 * MainScope, and results come back as LiveData posted later or as RxBus events. Shared-preference
 * flags mark pending uploads, and the send-pending methods clear them before resending. Task-bound
 * variants match pending surveys to a task by comparing each survey timestamp with the task's
 * event start and end times.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.liveData
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.task.dao.TaskDao
import com.motorola.ptt.schedule.task.dao.TaskEventDao
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.trade.form.api.FormApi
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormNewDao
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.remote.SurveyData
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.form.remote.SurveyRequest
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewDao
import com.motorola.ptt.schedule.trade.survey.dao.QuestionNewPagedDao
import com.motorola.ptt.schedule.trade.survey.dao.QuestionOptionNewDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyNewDao
import com.motorola.ptt.schedule.trade.survey.dao.ThemeItemNewDao
import com.motorola.ptt.schedule.trade.survey.model.FetchQuestionsScreen
import com.motorola.ptt.schedule.trade.survey.model.QuestionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionOptionNew
import com.motorola.ptt.schedule.trade.survey.model.QuestionPagedView
import com.motorola.ptt.schedule.trade.survey.model.SendSurveyEvent
import com.motorola.ptt.schedule.trade.survey.model.ShowSurveyCase
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.model.SurveyNew
import com.motorola.ptt.schedule.trade.survey.model.SurveySendCase
import com.motorola.ptt.schedule.trade.survey.model.SurveyStatus
import com.motorola.ptt.schedule.trade.survey.model.SurveyView
import com.motorola.ptt.schedule.trade.survey.model.ThemeItemNew
import com.motorola.ptt.schedule.trade.survey.model.UpdateQuestion
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import com.motorola.ptt.util.let
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.jetbrains.anko.doAsync
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.io.readBytes

/**
 * Delegating CoroutineScope to MainScope() makes every launch here start on the main dispatcher,
 * so the launch blocks below switch to Dispatchers.IO before touching the database.
 * SYNC_INTERVAL_SECONDS (180) is handed to BaseRepository. The default argument takes the
 * application from MainApp, so the repository can be built with no arguments.
 */
class SurveyRepository(val application: Application = MainApp.getInstance() as Application) :
    BaseRepository(application, SYNC_INTERVAL_SECONDS), CoroutineScope by MainScope() {

    /**
     * Each DAO field fetches AppDatabase.getInstance(application) again, and all are resolved when
     * the repository is constructed. These three serve the older Survey model.
     */
    internal val surveyDao: SurveyDao = AppDatabase.getInstance(application).surveyDao()
    internal val formDao: FormDao = AppDatabase.getInstance(application).formDao()
    internal val surveyItemDao: SurveyItemDao = AppDatabase.getInstance(application).surveyItemDao()

    private val taskDao: TaskDao = AppDatabase.getInstance(application).taskDao()
    private val taskEventDao: TaskEventDao = AppDatabase.getInstance(application).taskEventDao()

    /**
     * The base URL is read once, at construction. A later change to the trade base URL only
     * reaches a repository created after it. Bodies are converted with Gson.
     */
    internal val api: FormApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FormApi::class.java)

    /**
     * DAOs for the newer model used by the Survey New region below.
     */
    internal val surveyNewDao: SurveyNewDao = AppDatabase.getInstance(application).surveyNewDao()
    internal val formNewDao: FormNewDao = AppDatabase.getInstance(application).formNewDao()
    internal val questionsNewDao: QuestionNewDao =
        AppDatabase.getInstance(application).questionNewDao()
    internal val questionOptionNewDao: QuestionOptionNewDao =
        AppDatabase.getInstance(application).questionOptionNewDao()
    private val questionNewPagedDao: QuestionNewPagedDao =
        AppDatabase.getInstance(application).questionNewPagedDao()
    private val themeItemNewDao: ThemeItemNewDao =
        AppDatabase.getInstance(application).themeItemNewDao()

    /**
     * Returns the LiveData at once with no value. The query runs on a background thread and the
     * list is posted when it finishes, so observers receive nothing until then.
     */
    fun getAllSurveys(formId: Long): MutableLiveData<List<Survey>> {
        OLog.d(TAG, "Getting all saved surveys")
        val allSurveys = MutableLiveData<List<Survey>>()
        doAsync {
            val surveys = surveyDao.selectByFormId(formId)
            OLog.d(TAG, "Surveys from DB: $surveys")
            allSurveys.postValue(surveys)
        }
        return allSurveys
    }

    /**
     * Blocks the calling thread until the closure has run on Dispatchers.IO. The reference starts
     * at 0, and a null or untouched value yields 1. If the closure stores 41, the result is 42.
     */
    fun getNextSurveyId(): Long {
        val latestSurveyId = AtomicReference<Long?>(0L)
        runBlocking(Dispatchers.IO, SurveyRepositoryGetNextSurveyIdClosure(latestSurveyId, this))
        OLog.d(TAG, "Latest survey ID: ${latestSurveyId.get()}")
        return (latestSurveyId.get() ?: 0L) + 1
    }

    /**
     * Copies rather than moves: the source files are left in place. walk() also descends into
     * subdirectories, but each path is rebuilt as source/name, so a nested file resolves to a path
     * directly under source. The exists check skips such a path when nothing is there. For
     * surveyId 12, "survey-12.jpg" and "a_survey-12_b.jpg" match, while "survey-123.jpg" does not.
     */
    fun moveImageFiles(
        surveyId: Long,
        source: String,
        target: String,
        isSaveImages: Boolean
    ) {
        val directory = File(source)
        directory.walk().forEach {
            // Every file whose name contains "survey-<id>" not followed by another digit is copied,
            // wherever that text appears in the name.
            if (Regex("survey-$surveyId(?!\\d)").containsMatchIn(it.name)) {
                val originFile = File("$source/${it.name}")
                val newFile = File("$target/${it.name}")
                // With isSaveImages true, an existing target is overwritten. With false, a file is
                // copied only when the target does not exist yet, so earlier copies are kept.
                if (originFile.exists() && (isSaveImages || !newFile.exists())) {
                    OLog.d(TAG, "Moving file: from: ${originFile.absolutePath} to: ${newFile.absolutePath}")
                    originFile.copyTo(newFile, overwrite = true)
                }
            }
        }
    }

    /**
     * Deletes from the temp directory first, then from the base directory. PATH_TMP lies inside
     * BASE_PATH, so the second walk also visits temp files. Their rebuilt BASE_PATH/name path
     * usually points elsewhere, and the exists check then skips them.
     */
    fun deleteImageFiles(surveyId: Long) {
        val directoryTmp = File(PATH_TMP)
        directoryTmp.walk().forEach {
            // Files are matched by name in both directories, so any file whose name contains
            // "survey-<id>" not followed by another digit is removed.
            if (Regex("survey-$surveyId(?!\\d)").containsMatchIn(it.name)) {
                val originFile = File("$PATH_TMP/${it.name}")
                if (originFile.exists()) {
                    originFile.delete()
                    OLog.d(TAG, "Delete file: ${originFile.absolutePath}")
                }
            }
        }
        val base = File(BASE_PATH)
        base.walk().forEach {
            if (Regex("survey-$surveyId(?!\\d)").containsMatchIn(it.name)) {
                val originFile = File("$BASE_PATH/${it.name}")
                if (originFile.exists()) {
                    originFile.delete()
                    OLog.d(TAG, "Delete file: ${originFile.absolutePath}")
                }
            }
        }
    }

    /**
     * Runs on a background thread. The row id returned by insert becomes the surveyId of every
     * answer. The old answer rows for that id are removed before the new ones are inserted, so a
     * resave replaces the answers rather than adding to them. The ids returned for the inserted
     * answers are written back in list order through zip. Foreground callers get an
     * EventSaveSurvey carrying success and the id, or failure with no id.
     */
    fun saveSurvey(
        survey: Survey,
        shouldSaveAnswers: Boolean = true,
        isBackgroundOperation: Boolean = false
    ) {
        OLog.d(TAG, "Saving survey $survey")
        doAsync {
            try {
                val surveyId = surveyDao.insert(survey)
                if (shouldSaveAnswers) {
                    surveyItemDao.deleteBySurveyId(surveyId)
                    survey.answers.forEach { it.surveyId = surveyId }
                    val recordIds = surveyItemDao.insert(survey.answers)
                    survey.answers.zip(recordIds).forEach {
                        it.first.id = it.second
                    }
                }
                if (!isBackgroundOperation) {
                    RxBus.publish(SurveyRxEvent.EventSaveSurvey(true, surveyId))
                }

            } catch (exception: Exception) {
                OLog.d(TAG, "Occurred an error at try save survey- $exception")
                if (!isBackgroundOperation) {
                    RxBus.publish(SurveyRxEvent.EventSaveSurvey(false))
                }
            }
        }
    }

    /**
     * Answers for which isNullOrEmpty is true are dropped. distinct() then removes only answers
     * that are equal to each other. The request is queued asynchronously, and the closure handles
     * both the response and the failure.
     */
    fun sendSurvey(survey: Survey, isBackgroundOperation: Boolean = false, task: Task? = null) {
        OLog.d(TAG, "Sending survey $survey")
        // Remove duplicated answers
        val distinctAnswers = survey.answers.filterNot { it.isNullOrEmpty() }.distinct()
        val request = api.sendSurveyAnswers(toRequest(distinctAnswers, survey, task))
        OLog.d(TAG, "Request: ${request.request()}")
        request.enqueue(SurveyRepositorySendSurveyClosure(survey, this, isBackgroundOperation))
    }

    /**
     * apply() writes the flag asynchronously. sendPendingDailySurveys clears this key; other code
     * reads it.
     */
    internal fun setHasPendingSurveys(hasPending: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()
            .putBoolean("preference_should_send_survey_to_server", hasPending).apply()
    }

    /**
     * Serves toRequest as the test for whether an answer is a file path. Any read failure, such as
     * a missing file, a directory, or plain text, returns null, and the answer is then treated as
     * options or text.
     */
    internal fun readFileBytesOrNull(path: String): ByteArray? {
        return try {
            File(path).readBytes()
        } catch (e: Exception) {
            OLog.d(TAG, "Not a valid file path: $path")
            null
        }
    }

    /**
     * Parses an answer stored as a JSON array of options. Text that is not such an array returns
     * null. "[]" parses to an empty array, which toRequest then sends as the plain answer string.
     */
    internal fun optionsFromAnswer(answer: String): Array<FormQuestionOption>? {
        return try {
            Gson().fromJson(answer, Array<FormQuestionOption>::class.java)
        } catch (e: Exception) {
            OLog.d(TAG, "Not a json file: $answer")
            null
        }
    }

    /**
     * Each answer is sent in one of three forms, chosen in order. If the answer string reads as a
     * file, it goes out as a Base64 image tagged "jpg" with the original path. Otherwise a
     * non-empty option array is sent as its remote ids. Anything else is sent as text. A null
     * answer sets none of these fields. formId and pointOfSaleId come from the first answer, so an
     * empty list gives nulls.
     */
    private fun toRequest(
        answers: List<SurveyAnswer>,
        survey: Survey,
        task: Task? = null
    ): SurveyRequest {
        val data = arrayListOf<SurveyData>()
        val employeeId = MainApp.getInstance().myEmployeeId
        answers.forEach { surveyAnswer ->
            val surveyData = SurveyData()
            val answer = surveyAnswer.answer
            answer?.let {
                readFileBytesOrNull(answer)?.let { bytes ->
                    val image = Base64.encodeBase64String(bytes)
                    surveyData.answerImage = Evidence(image, JPG, answer)
                } ?: run {
                    val options = optionsFromAnswer(answer)
                    if (options?.isNotEmpty() == true) {
                        surveyData.answerIds = options.map { option -> option.remoteId }
                    } else {
                        surveyData.answer = answer
                    }
                }
            }
            // Exactly one of brand or product is sent. When both are set, or neither is, neither
            // is copied.
            if (surveyAnswer.remoteBrandId == null && surveyAnswer.remoteProductId != null) {
                surveyData.productId = surveyAnswer.remoteProductId
            } else if (surveyAnswer.remoteBrandId != null && surveyAnswer.remoteProductId == null) {
                surveyData.brandId = surveyAnswer.remoteBrandId
            }
            surveyData.formQuestionId = surveyAnswer.remoteQuestionId
            data.add(surveyData)
        }
        // The timestamp is formatted as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
        return SurveyRequest(
            formId = answers.firstOrNull()?.remoteFormId,
            pointOfSaleId = answers.firstOrNull()?.remotePosId,
            taskId = task?.remoteId,
            employeeId = employeeId,
            answerTimestamp = dateFormat.format(survey.timestamp),
            surveyData = data,
            formVersion = survey.formVersion
        )
    }

    /**
     * A null survey is passed to the closure as is. The work happens on a background thread.
     */
    fun discardSurveyAnswers(survey: Survey?) {
        OLog.d(TAG, "Discarding survey answers $survey")
        doAsync(null, SurveyRepositoryDiscardSurveyAnswersClosure(survey, this))
    }

    /**
     * The forms are posted before their drafts are deleted, so an observer can run before the
     * deletion has finished. Forms with a null id are skipped.
     */
    fun discardAllDrafts(posRemoteId: Long?, date: String): MutableLiveData<List<Form>> {
        val data = MutableLiveData<List<Form>>()
        doAsync {
            val forms = formDao.select(date, posRemoteId)
            val ids = forms.mapNotNull { it.id }
            data.postValue(forms)
            surveyDao.deleteDraftsByFormId(formIds = ids)
        }
        return data
    }

    /**
     * Starts at false, so observers first see false and then the real value once the background
     * query ends.
     */
    fun hasDrafts(posRemoteId: Long?, date: String): MutableLiveData<Boolean> {
        val data = MutableLiveData(false)
        doAsync {
            val forms = formDao.select(date, posRemoteId).mapNotNull { it.id }
            val hasDraft = surveyDao.selectByFormIdList(forms).any { it.isWorking }
            data.postValue(hasDraft)
        }
        return data
    }

    /**
     * A member extension, callable only inside this class. A null posId uses the select overload
     * that takes the date alone.
     */
    fun FormDao.select(
        date: String,
        posId: Long?
    ): List<Form> {
        return posId?.let { id ->
            val forms: List<Form> = select(date, id)
            forms
        } ?: select(date)
    }


    /**
     * The flag is cleared on the main thread before any sending starts. The closure then runs on
     * Dispatchers.IO.
     */
    fun sendPendingDailySurveys() {
        launch {
            setHasPendingSurveys(false)
            withContext(Dispatchers.IO, SurveyRepositorySendPendingDailySurveysClosure(this@SurveyRepository))
        }
    }

    /**
     * The answer, null included, goes to the closure on a background thread.
     */
    fun deleteByAnswer(answer: String?) {
        doAsync(null, SurveyRepositoryDeleteByAnswerClosure(answer, this))
    }

    /**
     * Malformed JSON falls back to a default SurveyErrorBody, so callers do not have to handle a
     * parse exception.
     */
    fun toSurveyErrorBody(error: String?): SurveyErrorBody {
        return try {
            Gson().fromJson(error, SurveyErrorBody::class.java)
        } catch (exception: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            SurveyErrorBody()
        }
    }

    fun deleteDraftsByFormId(formId: Long) {
        doAsync {
            surveyDao.deleteDraftsByFormId(formIds = listOf(formId))
        }
    }

    /**
     * Database calls run on the calling thread, and sends are queued through sendSurvey. An
     * unknown taskId only clears the flag. A survey qualifies only if it falls strictly after the
     * events' start and strictly before their end; a null end leaves the window open. With start
     * 1000 and end 5000, a survey at 3000 is sent, while one at 1000 or 5000 is not.
     */
    fun sendPendingTaskSurveys(taskId: Long) {
        setHasPendingTaskSurveys(false)
        val task = taskDao.select(taskId)
        if(task != null) {
            val pendingSurveys = surveyDao.selectPending()
            task.events = taskEventDao.selectByTask(taskId)
            val startTime = task.eventsStartTimeStamp()
            val endTime = task.eventsEndTimestamp()
            val validSurveys = pendingSurveys
                .filter {
                    val surveyTimestamp = it.timestamp

                    surveyTimestamp != null && (endTime == null || endTime > surveyTimestamp) && startTime != null && startTime < surveyTimestamp
                }

            validSurveys.forEach { survey ->
                val answers = survey.id?.let { surveyItemDao.selectBySurveyId(it) }.orEmpty()
                survey.answers = answers
                // Sends only when no answer names a different point of sale than the task. A
                // survey with no answers passes this check.
                if(!survey.answers.any { it.remotePosId != task.remotePosId }) {
                    sendSurvey(survey, true, task)
                }
            }
        }
    }

    fun setHasPendingTaskSurveys(hasPending: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()
            .putBoolean("preference_should_send_task_survey", hasPending).apply()
    }

    /**
     * Pending surveys are grouped by formId, and a null formId is dropped. For each form, the
     * tasks on the form's date at its point of sale are checked.
     */
    fun sendPendingTaskSurveys() {
        setHasPendingTaskSurveys(false)

        val pendingSurveys = surveyDao.selectPending()
            .groupBy { it.formId }

        val pendingFormIds: List<Long> = pendingSurveys.keys.filterNotNull()

        formDao.selectByIds(formIds = pendingFormIds)
            .forEach { form ->
                form.id?.let { formId ->
                    val answers = surveyItemDao.findByFormId(formId = formId)
                        .groupBy { it.surveyId }
                    val formPendingSurveys = pendingSurveys[formId].orEmpty()

                    (form.date to form.posId).let { date, posId ->
                        val tasks = taskDao.selectBetweenDateByPosId(
                            startDate = date,
                            endDate = date,
                            posId = posId
                        )
                        tasks.forEach { task ->
                            task.id?.let { taskId ->
                                task.events = taskEventDao.selectByTask(taskId)
                                val startTime = task.eventsStartTimeStamp()
                                val endTime = task.eventsEndTimestamp()
                                val validSurveys = formPendingSurveys.filter {
                                    val surveyTimestamp = it.timestamp
                                    // Unlike the per-task variant, only tasks whose events have no
                                    // end timestamp are used. A survey that fits several such
                                    // tasks is sent once for each of them.
                                    surveyTimestamp != null && endTime == null && startTime != null && startTime < surveyTimestamp
                                }
                                validSurveys.forEach { survey ->
                                    survey.id?.let { surveyId ->
                                        val surveyAnswers = answers[surveyId].orEmpty()
                                        survey.answers = surveyAnswers
                                        sendSurvey(survey, true, task)
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    //region Survey New
    internal fun upsertForm(
        formSummaryNew: FormNew,
        formNew: FormNew
    ): FormNew {
        // formSummaryNew identifies the stored form, and a null id is looked up as 0. Only the
        // first survey of the server form is used. Its inactive questions and options are dropped
        // before anything is stored.
        val formView = formNewDao.selectViewById(formSummaryNew.id ?: 0)
        var databaseSurveys = formView?.surveyViews.orEmpty().toMutableList()
        val newSurveyNew = formNew.surveys.first()
        newSurveyNew.questions = newSurveyNew.questions.filter { it.isActive }
        newSurveyNew.questions.forEach { question ->
            question.formQuestionOptions = question.formQuestionOptions.filter { it.isActive }
        }

        formNew.isSent = formSummaryNew.isSent
        // updateForm may append a newly created SurveyView to databaseSurveys, and the mapping
        // below then picks it up. insertForm leaves the list as read, so the returned form carries
        // only the surveys loaded at the start.
        formView?.formNew?.let {
            updateForm(formNew, formSummaryNew, newSurveyNew, databaseSurveys)
        } ?: run {
            insertForm(formNew, formSummaryNew, newSurveyNew)
        }

        formNew.surveys = databaseSurveys.map { it.surveyNew }
        // Questions are cleared from the returned surveys. The screens load them through the paged
        // queries instead.
        formNew.surveys.forEach { it.questions = listOf() }

        // Theme items are stored only when the summary has an id; otherwise the returned form gets
        // an empty list.
        val currentThemesItemNew = formSummaryNew.id?.let { formId ->
            upsertThemeItemsNew(
                formId = formId,
                themeItemNew = formNew.themeItems,
                storedThemeItemsNew = formView?.themeItems.orEmpty()
            )
        }
        formNew.themeItems = currentThemesItemNew.orEmpty()

        return formNew
    }

    /**
     * When no stored survey is NEW or DRAFT, a new SurveyView is built from the server questions
     * and appended. Every NEW or DRAFT survey, including that one, then takes the server
     * formVersion and is inserted or updated. Its questions are compared with the server list by
     * QuestionNew equality. Equal lists go to insertQuestions and different ones to
     * updateQuestions. A freshly built view always matches, so its questions are inserted.
     */
    private fun updateForm(
        formNew: FormNew,
        formSummaryNew: FormNew,
        newSurveyNew: SurveyNew,
        databaseSurveys: MutableList<SurveyView>
    ) {
        formNew.id = formSummaryNew.id
        newSurveyNew.formId = formSummaryNew.id
        if (formNew.id == null) {
            formNewDao.insert(formNew)
        } else {
            formNewDao.update(formNew)
        }

        val hasNewOrDraft =
            databaseSurveys.any {
                setOf(SurveyStatus.NEW, SurveyStatus.DRAFT).contains(it.surveyNew.status)
            }
        if (databaseSurveys.isEmpty() || !hasNewOrDraft) {
            val surveyView = SurveyView(
                surveyNew = newSurveyNew,
                questions = arrayListOf()
            )
            newSurveyNew.questions.forEach { question ->
                val questionView = QuestionPagedView(
                    questionNew = question,
                    formQuestionOptions = question.formQuestionOptions
                )
                surveyView.questions = surveyView.questions + questionView
            }
            databaseSurveys.add(surveyView)
        }
        databaseSurveys.filter { setOf(SurveyStatus.NEW, SurveyStatus.DRAFT).contains(it.surveyNew.status) }
            .forEach { surveyView ->
                surveyView.surveyNew.formVersion = newSurveyNew.formVersion
                if (surveyView.surveyNew.id == null) {
                    surveyView.surveyNew.id = surveyNewDao.insert(surveyView.surveyNew)
                } else {
                    surveyNewDao.update(surveyView.surveyNew)
                }
                if (surveyView.questions.map { it.questionNew } == newSurveyNew.questions) {
                    insertQuestions(surveyView.surveyNew.id ?: 0, newSurveyNew.questions)
                } else {
                    updateQuestions(surveyView.surveyNew.id ?: 0, newSurveyNew.questions)
                }
            }
    }

    private fun insertForm(
        formNew: FormNew,
        formSummaryNew: FormNew,
        newSurveyNew: SurveyNew
    ) {
        formNew.id = formSummaryNew.id
        newSurveyNew.formId = formNewDao.insert(formNew)
        val surveyNewId = surveyNewDao.insert(newSurveyNew)
        insertQuestions(surveyNewId, newSurveyNew.questions)
    }

    /**
     * The stored rows are listed before the server rows, so within each (remoteId, remoteThemeId)
     * group first() is the stored row and supplies the database id. last() is the server row and
     * supplies the options. If stored id 7 and a server question share the key (3, 2), that server
     * question's options are linked to questionId 7.
     */
    private fun insertQuestions(
        surveyNewId: Long,
        newQuestions: List<QuestionNew>
    ) {
        val remoteQuestions = newQuestions.map {
            it.prepareNewQuestion(surveyNewId)
        }.toList()
        questionsNewDao.insert(remoteQuestions)

        val databaseQuestions = questionsNewDao.selectBySurveyId(surveyNewId)
        val uniqueQuestions =
            (databaseQuestions + remoteQuestions).groupBy { it.remoteId to it.remoteThemeId }
        val newQuestionOptionsNew = uniqueQuestions.map {
            it.value.last().formQuestionOptions.map { option ->
                option.prepareQuestionOption(it.value.first().id)
            }
        }.flatten()
        questionOptionNewDao.insert(newQuestionOptionsNew)
    }

    /**
     * Keys are (remoteId, remoteThemeId). Keys only on the server are inserted, keys only in the
     * database are deleted, and the rest are updated in place under their stored id with the
     * server's title, description, range, required flag, child count and order. With stored {A, B}
     * and server {B, C}, C is inserted, A deleted and B updated.
     */
    private fun updateQuestions(
        surveyNewId: Long,
        newQuestions: List<QuestionNew>
    ) {
        val remoteQuestions = newQuestions.map {
            it.prepareNewQuestion(surveyNewId)
        }.toList()

        val databaseQuestions = questionsNewDao.selectBySurveyId(surveyNewId)
        val uniqueDatabaseQuestions = databaseQuestions.associateBy { it.remoteId to it.remoteThemeId }

        val uniqueRemoteQuestions = remoteQuestions.groupBy { it.remoteId to it.remoteThemeId }.keys
        val addIds = uniqueRemoteQuestions - uniqueDatabaseQuestions.keys
        questionsNewDao.insert(remoteQuestions.filter { it.remoteId to it.remoteThemeId in addIds })

        val deleteIds = uniqueDatabaseQuestions.keys - uniqueRemoteQuestions
        questionsNewDao.delete(databaseQuestions.filter { it.remoteId to it.remoteThemeId in deleteIds })

        questionNewPagedDao.updateQuestions(remoteQuestions.filterNot { it.remoteId to it.remoteThemeId in addIds }.map {
            val question = uniqueDatabaseQuestions[it.remoteId to it.remoteThemeId]
            UpdateQuestion(question?.id, it.title, it.description, it.minAnswerValue, it.maxAnswerValue, it.isRequired, it.numOfChildren, it.order)
        }.toList())

        // The questions are reloaded here so that inserted questions have ids for their options.
        updateQuestionOptions(questionsNewDao.selectBySurveyId(surveyNewId), surveyNewId, remoteQuestions)
    }

    /**
     * Options are keyed by (remoteId, questionId) after prepareQuestionOption binds them to the
     * stored question id. New keys are inserted. Existing keys are updated under the stored option
     * id. Stored keys missing from the server are deleted through objects that carry only the id.
     * If associate meets duplicate keys, the later option's id wins.
     */
    private fun updateQuestionOptions(
        databaseQuestions: List<QuestionNew>,
        surveyNewId: Long,
        remoteQuestions: List<QuestionNew>
    ) {
        val databaseQuestionOptionNew = questionOptionNewDao.selectBySurveyId(surveyNewId)
        val uniqueQuestions =
            (databaseQuestions + remoteQuestions).groupBy { it.remoteId to it.remoteThemeId }
        val uniqueDatabaseQuestionOptionsNew =
            databaseQuestionOptionNew.associate { (it.remoteId to it.questionId) to it.id }
        val remoteQuestionOptionsNew = uniqueQuestions.map {
            it.value.last().formQuestionOptions.map { option ->
                option.prepareQuestionOption(it.value.first().id)
            }
        }.flatten()
        val uniqueRemoteQuestionOptionsNew =
            remoteQuestionOptionsNew.map { it.remoteId to it.questionId }
        val addIds = uniqueRemoteQuestionOptionsNew - uniqueDatabaseQuestionOptionsNew.keys
        questionOptionNewDao.insert(remoteQuestionOptionsNew.filter { it.filterRemoteIdAndQuestion(addIds) })

        questionOptionNewDao.update(remoteQuestionOptionsNew.filter {
            !it.filterRemoteIdAndQuestion(addIds)
        }.map {
            it.addId(uniqueDatabaseQuestionOptionsNew[it.remoteId to it.questionId])
        }.toList())
        val deleteIds = uniqueDatabaseQuestionOptionsNew.keys - uniqueRemoteQuestionOptionsNew
        questionOptionNewDao.delete(databaseQuestionOptionNew.filter {
            it.remoteId to it.questionId in deleteIds
        }.map { QuestionOptionNew(id = it.id) })
    }

    /**
     * Only visible, answered questions are included, and headers and footers are skipped. A null
     * survey id leaves surveyData empty. The closure fills data for each question. A null survey
     * timestamp falls back to the current time. A null formId is looked up as 0.
     */
    internal fun toRequest(surveyNew: SurveyNew, task: Task? = null): SurveyRequest {
        val data = arrayListOf<SurveyData>()
        val employeeId = MainApp.getInstance().myEmployeeId
        val formNew = formNewDao.select(surveyNew.formId ?: 0)
        val notAnswersHeaderOrEmpty =
            surveyNew.id?.let { questionsNewDao.selectBySurveyIdExcludingType(it, listOf(FormQuestionType.HEADER.name, FormQuestionType.FOOTER.name)) }
                ?.filter { !it.isAnswerEmpty() && it.isVisible }
        notAnswersHeaderOrEmpty?.forEachParallel(SurveyRepositoryToRequestClosure(formNew, data, this, surveyNew))

        return SurveyRequest(
            formId = formNew.remoteId,
            pointOfSaleId = formNew.remotePosId,
            taskId = task?.remoteId,
            employeeId = employeeId,
            answerTimestamp = dateFormat.format(surveyNew.timestamp ?: System.currentTimeMillis()),
            surveyData = data,
            formVersion = surveyNew.formVersion
        )
    }

    /**
     * Returns null when no form is stored. When surveys exist but none is NEW or DRAFT, a NEW
     * survey is created from the last survey's questions with answers reset. Option-type questions
     * get "[]" and all others "". The closure stores those questions under the new survey id. A
     * form with no surveys gets no new survey. The questions of every returned survey are emptied.
     */
    fun getDatabaseForm(formId: Long): FormNew? {
        val databaseFormView = formNewDao.selectViewById(id = formId)
        val surveys = arrayListOf<SurveyNew>()
        databaseFormView?.formNew?.themeItems = databaseFormView?.themeItems.orEmpty()
        databaseFormView?.surveyViews?.forEach { surveys.add(it.surveyNew) }
        if (surveys.isNotEmpty()) {
            val hasDraftOrNew =
                surveys.any { setOf(SurveyStatus.NEW, SurveyStatus.DRAFT).contains(it.status) }
            if (!hasDraftOrNew) {
                val questions = databaseFormView?.surveyViews?.lastOrNull()?.questions
                questions?.forEach {
                    it.questionNew.answer = when (it.questionNew.type) {
                        FormQuestionType.CHECKBOX,
                        FormQuestionType.MULTIPLE_CHOICE,
                        FormQuestionType.DROPDOWN -> EMPTY_ANSWER_OPTION
                        else -> EMPTY_TEXT
                    }
                    it.questionNew.formQuestionOptions = it.formQuestionOptions
                }
                if (databaseFormView != null && questions != null) {
                    val surveyNew = SurveyNew(
                        formId = databaseFormView.formNew.id,
                        status = SurveyStatus.NEW,
                        formVersion = databaseFormView.formNew.version
                    )
                    val surveyNewId = surveyNewDao.insert(surveyNew)
                    questions.map { it.questionNew }
                        .forEachParallel(SurveyRepositoryGetDatabaseFormClosure(surveyNewId, this))
                    surveyNew.id = surveyNewId
                    surveys.add(surveyNew)
                }
            }
        }

        surveys.forEach {
            it.questions = emptyList()
        }
        databaseFormView?.formNew?.surveys = surveys
        return databaseFormView?.formNew
    }

    /**
     * The checks run in the listed order and the first that holds decides the case. A stored form
     * with no id yields UNDEFINED.
     */
    fun shouldShowSurvey(form: FormNew, storedForm: FormNew): ShowSurveyCase {
        val questions = storedForm.id?.let { questionNewPagedDao.getActiveQuestionsByFormId(it) }
        return (questions?.let {
            val validator = ShowSurveyValidator(it, form, storedForm)
            when {
                validator.isFormVersionMismatched() -> ShowSurveyCase.FORM_VERSION_MISMATCHED
                validator.isThemeInconsistent() -> ShowSurveyCase.FORM_THEME_INCONSISTENT
                validator.isQuestionsUnavailable() -> ShowSurveyCase.UNABLE_TO_GET_SURVEY_QUESTIONS
                validator.isFormWithNoActiveQuestions() -> ShowSurveyCase.FORM_WITH_NO_ACTIVE_QUESTIONS
                validator.isNotFormPageable() -> ShowSurveyCase.FORM_NOT_PAGEABLE
                else -> ShowSurveyCase.FORM_OK
            }
        } ?: ShowSurveyCase.UNDEFINED).also {
            OLog.d(TAG, "Show survey case: $it")
        }
    }

    /**
     * As in shouldShowSurvey, the first failing check wins, so an empty survey reports EMPTY even
     * if other checks would also fail. A survey with no id yields UNDEFINED.
     */
    fun shouldSendSurvey(survey: SurveyNew): SurveySendCase {
        val questions = survey.id?.let { questionsNewDao.getVisibleActiveQuestionsBySurveyId(it) }
        return (questions?.let {
            val validator = SendSurveyValidator(it, survey)
            when {
                validator.isSurveyEmpty() -> SurveySendCase.EMPTY
                validator.isSurveyIncomplete() -> SurveySendCase.INCOMPLETE
                validator.hasSomeNumberQuestionInvalid() -> SurveySendCase.INVALID_NUMBER
                validator.hasSomeAnswerOutOfRange() -> SurveySendCase.ANSWER_OUT_OF_RANGE
                validator.hasSomeImeiInvalid() -> SurveySendCase.INVALID_IMEI
                else -> SurveySendCase.OK
            }
        } ?: SurveySendCase.UNDEFINED).also {
            OLog.d(TAG, "Send survey case: $it")
        }
    }

    internal fun setHasPendingSurveysNew(hasPending: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext).edit()
            .putBoolean("preference_should_send_survey_new", hasPending).apply()
    }

    /**
     * Each server theme item is matched to a stored one by remoteId and reuses its id, then gets
     * updated. An unmatched item is inserted and given the new id. If two stored items share a
     * remoteId, the first is used.
     */
    private fun upsertThemeItemsNew(
        formId: Long,
        themeItemNew: List<ThemeItemNew>,
        storedThemeItemsNew: List<ThemeItemNew>
    ): List<ThemeItemNew> {
        return themeItemNew.map { currentThemeItemNew ->
            currentThemeItemNew.formId = formId
            val themeItemNewDatabase = storedThemeItemsNew.find {
                it.remoteId == currentThemeItemNew.remoteId
            }
            currentThemeItemNew.id = themeItemNewDatabase?.id
            if (currentThemeItemNew.id == null) {
                currentThemeItemNew.id = themeItemNewDao.insert(currentThemeItemNew)
            } else {
                themeItemNewDao.update(currentThemeItemNew)
            }
            currentThemeItemNew
        }
    }

    fun getAllSurveysNew(formId: Long): MutableLiveData<List<SurveyNew>> {
        val allSurveys = MutableLiveData<List<SurveyNew>>()
        doAsync {
            val surveys = surveyNewDao.selectByFormId(formId)
            OLog.d(TAG, "Surveys New from DB: $surveys")
            allSurveys.postValue(surveys)
        }
        return allSurveys
    }

    /**
     * Goes to the server only when currentScreen equals the screen configured in MainApp, with a
     * null remoteId sent as 0. Any other screen reads the stored form on a background thread. Both
     * paths fill the same LiveData through their closures.
     */
    fun getQuestionsNew(
        formSummaryNew: FormNew,
        currentScreen: FetchQuestionsScreen
    ): MutableLiveData<FormNew> {
        val formNew = MutableLiveData<FormNew>()
        OLog.d(TAG, "Get questions from form ${formSummaryNew.remoteId} on $currentScreen")
        return if (FetchQuestionsScreen(MainApp.getFetchQuestionsScreen()) == currentScreen) {
            val request = api.getForm(
                formSummaryNew.remoteId ?: 0,
                formSummaryNew.remotePosId
            )
            OLog.d(TAG, "Request: ${request.request()}")
            request.enqueueIfNotSyncing(SurveyRepositoryGetQuestionsNewClosure(formSummaryNew, this, formNew))
            formNew
        } else {
            doAsync(null, SurveyRepositoryGetQuestionsNewDatabaseFormClosure(formSummaryNew, this, formNew))
            formNew
        }
    }

    /**
     * The returned LiveData is filled by the closure once the background send has run.
     */
    fun sendSurveyNew(
        survey: SurveyNew,
        isBackgroundOperation: Boolean = false,
        task: Task? = null
    ): MutableLiveData<SendSurveyEvent> {
        val sendSurveyEvent = MutableLiveData<SendSurveyEvent>()
        doAsync(null, SurveyRepositorySendSurveyNewClosure(survey, this, task, isBackgroundOperation, sendSurveyEvent))
        return sendSurveyEvent
    }

    fun deleteDraftsByFormIdNew(formIds: List<Long>) {
        doAsync(null, SurveyRepositoryDeleteDraftsByFormIdNewClosure(formIds, this))
    }

    /**
     * Runs on the calling thread. Questions with no id are inserted, and the returned ids are
     * written back in order; the others are updated. The survey timestamp is set to now, and the
     * task-matching filters later compare that value with event times.
     */
    fun saveQuestions(questions: List<QuestionNew>, survey: SurveyNew): List<QuestionNew> {
        questions.groupBy { it.id == null }.let {
            it[true]?.let {
                val questionIds = questionsNewDao.insert(it)
                it.zip(questionIds).forEach {
                    it.first.id = it.second
                }
            }
            it[false]?.let { questionsNewDao.update(it) }
        }
        survey.timestamp = System.currentTimeMillis()
        surveyNewDao.update(survey)
        return questions
    }

    fun discardSurveyNew(survey: SurveyNew) {
        OLog.d(TAG, "Discarding survey $survey")
        doAsync {
            surveyNewDao.delete(survey)
        }
    }

    /**
     * With a page size of 20, prefetch is 40, the first load 60 and the cap 100. The cap of 5×
     * equals pageSize + 2×prefetchDistance, the smallest maxSize PagingConfig accepts. A zero page
     * size makes prefetchDistance 0, which PagingConfig rejects while placeholders are off. Paging
     * starts at key 0.
     */
    fun getQuestionsPaged(
        surveyId: Long
    ): LiveData<PagingData<QuestionPagedView>> {
        val pageSize = MainApp.getQuestionPageSize().toInt()
        return Pager(
            PagingConfig(
                pageSize = pageSize,
                prefetchDistance = pageSize * 2,
                enablePlaceholders = false,
                initialLoadSize = pageSize * 3,
                maxSize = pageSize * 5
            ),
            0
        ) {
            // The factory runs on every invalidation, so each refresh gets a new paging source.
            questionNewPagedDao.selectBySurveyIdView(surveyId)
        }.liveData
    }

    fun filterByThemesPaged(
        themeNames: Set<String>? = null,
        surveyId: Long
    ): LiveData<PagingData<QuestionPagedView>> {
        val pageSize = MainApp.getQuestionPageSize().toInt()
        return Pager(
            PagingConfig(
                pageSize = pageSize,
                prefetchDistance = pageSize * 2,
                enablePlaceholders = false,
                initialLoadSize = pageSize * 3,
                maxSize = pageSize * 5
            ),
            0
        ) {
            // A null theme set is passed as an empty list.
            questionNewPagedDao.selectByThemesView(
                surveyId,
                themeNames?.toList().orEmpty()
            )
        }.liveData
    }

    fun searchByThemePaged(
        query: String,
        surveyId: Long
    ): LiveData<PagingData<QuestionPagedView>> {
        val pageSize = MainApp.getQuestionPageSize().toInt()
        return Pager(
            PagingConfig(
                pageSize = pageSize,
                prefetchDistance = pageSize * 2,
                enablePlaceholders = false,
                initialLoadSize = pageSize * 3,
                maxSize = pageSize * 5
            ),
            0
        ) {
            // The query is wrapped in "%" on both sides, so "cola" becomes "%cola%".
            questionNewPagedDao.selectByQueryView(surveyId, "%$query%")
        }.liveData
    }

    /**
     * A null form date becomes "" and a null point of sale becomes 0. As in the older variant,
     * only tasks with no event end timestamp are used. Each send is dispatched to a background
     * thread by sendSurveyNew.
     */
    fun sendPendingTaskSurveysNew() {
        setHasPendingTaskSurveys(false)

        // Only forms with at least one PENDING survey are kept, and only their PENDING surveys
        // then go through the timestamp filter.
        formNewDao.selectViewTasks().filter {
            it.surveyViews.any { surveyView -> surveyView.survey.status == SurveyStatus.PENDING }
        }.forEach {
            val date = it.formNew.date ?: EMPTY_TEXT
            val posId = it.formNew.remotePosId ?: 0L
            val surveys = it.surveyViews.map { it.surveyNew }
                .filter { it.status == SurveyStatus.PENDING }
            val tasks = taskDao.selectBetweenDateByPosId(
                startDate = date,
                endDate = date,
                posId = posId
            )
            tasks.forEach { task ->
                task.id?.let { taskId ->
                    task.events = taskEventDao.selectByTask(taskId)
                    val startTime = task.eventsStartTimeStamp()
                    val endTime = task.eventsEndTimestamp()
                    val validSurveys = surveys.filter { survey ->
                        val surveyTimestamp = survey.timestamp
                        surveyTimestamp != null && endTime == null && startTime != null && startTime < surveyTimestamp
                    }
                    validSurveys.forEach { survey ->
                        survey.id?.let {
                            sendSurveyNew(survey, true, task)
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects PENDING surveys from every stored form for the task's point of sale and date. It
     * then applies the same strict window as the older per-task method: after start, and before
     * end when an end exists.
     */
    fun sendPendingTaskSurveysNew(taskId: Long) {
        setHasPendingTaskSurveys(false)
        val task = taskDao.select(taskId)
        if (task != null) {
            val surveys = arrayListOf<SurveyNew>()

            formNewDao.selectViewTask(
                task.remotePosId ?: 0L,
                task.date.orEmpty()
            ).forEach {
                surveys.addAll(it.surveyViews.map { it.survey }
                    .filter { it.status == SurveyStatus.PENDING })
            }

            task.events = taskEventDao.selectByTask(taskId)
            val startTime = task.eventsStartTimeStamp()
            val endTime = task.eventsEndTimestamp()
            val validSurveys = surveys.filter { survey ->
                val surveyTimestamp = survey.timestamp
                surveyTimestamp != null && (endTime == null || endTime > surveyTimestamp) && startTime != null && startTime < surveyTimestamp
            }
            validSurveys.forEach { survey ->
                sendSurveyNew(survey, true, task)
            }
        }
    }

    /**
     * The new-model pending flag is cleared before the closure runs on Dispatchers.IO.
     */
    fun sendPendingDailySurveysNew() {
        launch {
            setHasPendingSurveysNew(false)
            withContext(Dispatchers.IO, SurveyRepositorySendPendingDailySurveysNewClosure(this@SurveyRepository))
        }
    }

    /**
     * Unlike hasDrafts, this LiveData has no initial value until the closure posts one.
     */
    fun hasDraftNew(date: String, posId: Long? = null): MutableLiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        doAsync(null, SurveyRepositoryHasDraftNewClosure(posId, this, date, data))
        return data
    }

    fun discardAllDraftsNew(
        date: String,
        posId: Long? = null
    ): MutableLiveData<List<SurveyNew>> {
        val allDrafts = MutableLiveData<List<SurveyNew>>()
        doAsync(null, SurveyRepositoryDiscardAllDraftsNewClosure(posId, this, date, allDrafts))
        return allDrafts
    }
    //endregion

    companion object {
        private const val TAG = "SurveyRepository"
        private const val SURVEY_PATH = "/trade/survey"
        private const val SURVEY_PATH_TMP = SURVEY_PATH + "/tmp"

        /**
         * Resolved when the companion is first initialized. PATH_TMP is a subdirectory of
         * BASE_PATH.
         */
        private val BASE_PATH = "${MainApp.getInstance()?.filesDir?.absolutePath}${SURVEY_PATH}"
        private val PATH_TMP = "${MainApp.getInstance()?.filesDir?.absolutePath}${SURVEY_PATH_TMP}"

        private const val JPG = "jpg"
        private const val SYNC_INTERVAL_SECONDS = 180L
        /**
         * One formatter is shared by both toRequest methods. It uses the US locale and the default
         * time zone.
         */
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)

        /**
         * The reset answer for checkbox, multiple-choice and dropdown questions is an empty JSON
         * array of options.
         */
        const val EMPTY_ANSWER_OPTION = "[]"
        const val EMPTY_TEXT = ""
    }
}
