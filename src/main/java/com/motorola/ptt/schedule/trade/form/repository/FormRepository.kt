/*
 * Fetches trade forms from the remote API and keeps local database copies of the forms, questions,
 * options and theme items in step with what the server returns. Each public fetch method builds a
 * Retrofit call and returns an empty MutableLiveData at once. It then hands the call to
 * enqueueIfNotSyncing together with a closure object that receives the LiveData and, for most of
 * them, this repository. The internal save functions are called from that side. They match server
 * records to local rows by remoteId, update rows that already exist, insert new ones and delete
 * local rows the server no longer lists.
 */
package com.motorola.ptt.schedule.trade.form.repository

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.form.api.FormApi
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormNewDao
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import com.motorola.ptt.util.UrlUtils

import org.jetbrains.anko.doAsync

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The DAOs and the API client are created once per repository instance, and all the DAOs come from
 * the same AppDatabase instance.
 */
class FormRepository(application: Application) : BaseRepository(application) {
    /**
     * Internal rather than private, so code in the same module outside this class, such as the
     * closures, can reach this DAO.
     */
    internal val formDao = AppDatabase.getInstance(application).formDao()
    private val formQuestionDao = AppDatabase.getInstance(application).formQuestionDao()
    private val themeItemDao = AppDatabase.getInstance(application).themeItemDao()
    private val formQuestionOptionDao = AppDatabase.getInstance(application).formQuestionOptionDao()
    internal val surveyItemDao = AppDatabase.getInstance(application).surveyItemDao()
    private val surveyDao = AppDatabase.getInstance(application).surveyDao()
    internal val formNewDao = AppDatabase.getInstance(application).formNewDao()

    /**
     * Built with the HTTP client inherited from BaseRepository and a Gson converter, so the call
     * results arrive as deserialized model objects.
     */
    private val api: FormApi = Retrofit.Builder()
        .baseUrl(UrlUtils.getTradeBaseUrl(application))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(FormApi::class.java)

    /**
     * The request carries the current employee id from MainApp, and posId may be null. The
     * returned LiveData has no value until something in the closure sets one.
     */
    fun getFormsSummary(posId: Long? = null, date: String): MutableLiveData<List<Form>> {
        val mainApp = MainApp.getInstance()
        val call = api.getMyListForms(
            date,
            mainApp.myEmployeeId,
            posId
        )
        val liveData = MutableLiveData<List<Form>>()

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueueIfNotSyncing(FormRepositoryGetFormsSummaryClosure(this, date, posId, liveData))

        return liveData
    }

    /**
     * Picks the DAO overload by posId: select(date, posId) when it is set, otherwise the date-only
     * select.
     */
    fun FormDao.select(date: String, posId: Long?): List<Form> {
        return posId?.let {
            this.select(date, it)
        } ?: this.select(date)
    }

    /**
     * Same dispatch as select: a null posId deletes by date alone. Returns the Int that the chosen
     * overload reports.
     */
    fun FormDao.delete(date: String, posId: Long?): Int {
        return posId?.let {
            this.delete(date, it)
        } ?: this.delete(date)
    }

    /**
     * isActive defaults to 1. Callers can pass null to send the request without that value.
     */
    fun getForms(theme: String, isActive: Int? = 1): MutableLiveData<List<Form>> {
        val call = api.getCompanyForms(theme, isActive)
        val liveData = MutableLiveData<List<Form>>()

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueueIfNotSyncing(FormRepositoryGetFormsClosure(liveData, this))

        return liveData
    }

    /**
     * Converts without date or posId. The save path uses the other toFormSummary overload, which
     * takes both.
     */
    internal fun toForms(responses: List<FormSummaryResponse>): List<Form> {
        return responses.map { it.toFormSummary() }
    }

    private fun toFormsNew(
        responses: List<FormSummaryResponse>,
        date: String,
        posId: Long?
    ): List<FormNew> {
        return responses.map { it.toFormSummaryNew(date, posId) }
    }

    // FIXME: N+1 problem
    internal fun save(responses: List<FormSummaryResponse>, date: String, posId: Long?): List<Form> {
        val localForms = formDao.select(date, posId).groupBy { it.remoteId }
        val forms = responses.map { it.toFormSummary(date, posId) }
        val savedForms = forms.map {
            val localForm = localForms[it.remoteId]?.get(0)
            it.id = localForm?.id
            it.isSent = localForm?.isSent ?: false
            if (it.id == null) {
                OLog.d(TAG, "New form, adding in database")
                it.id = formDao.insert(it)
            } else {
                OLog.d(TAG, "Form updating in database")
                formDao.update(it)
            }
            OLog.d(TAG, "Form: $it")
            it
        }

        val formsKey = forms.map { it.remoteId }
        // This is a set difference over remote ids. The flatMap below then deletes every local row
        // grouped under each removed id.
        val formsToDelete = localForms.keys.minus(formsKey)
        formDao.delete(formsToDelete.flatMap { localForms[it]!! })

        return savedForms
    }

    // FIXME: N+1 problem
    internal fun saveNew(
        responses: List<FormSummaryResponse>,
        date: String,
        posId: Long?
    ): List<FormNew> {
        // Follows the same upsert-and-prune steps as save, but on FormNew rows. Deletion goes by
        // remote id, and null ids are filtered out, so local rows without a remoteId are never
        // pruned here.
        val localFormsNew = formNewDao.select(date, posId).groupBy { it.remoteId }
        val formsNew = toFormsNew(responses, date, posId)
        val savedFormsNew = formsNew.map {
            val localForm = localFormsNew[it.remoteId]?.get(0)
            it.id = localForm?.id
            it.isSent = localForm?.isSent ?: false
            if (it.id == null) {
                OLog.d(TAG, "Form new, adding in database")
                it.id = formNewDao.insert(it)
            } else {
                OLog.d(TAG, "Form new updating in database id: ${it.id}")
                formNewDao.update(it)
            }
            OLog.d(TAG, "Form: $it")
            it
        }

        val formsKey = formsNew.map { it.remoteId }
        val formsToDelete = localFormsNew.keys.minus(formsKey)
        formNewDao.deleteByRemoteId(formsToDelete.filterNotNull())

        return savedFormsNew
    }

    private fun saveFormQuestionOptions(
        formQuestionId: Long,
        remoteFormQuestionOption: List<FormQuestionOption>
    ): List<FormQuestionOption> {
        // Local rows matching inactive options from the server are deleted, and those options are
        // neither matched nor upserted below.
        val localFormQuestionOptions = formQuestionOptionDao.selectByFormQuestionId(formQuestionId)
        // Inactive options without a remoteId are dropped from this list, so they cannot match any
        // local row.
        val inactiveRemoteIds = remoteFormQuestionOption.filterNot { it.isActive }.mapNotNull { it.remoteId }
        formQuestionOptionDao.delete(localFormQuestionOptions.filter { inactiveRemoteIds.contains(it.remoteId) })
        // Only active options are stored, each linked to the given question. An option whose
        // remoteId is null reuses the first local option whose remoteId is also null.
        val formsQuestionsOptionsSaved = remoteFormQuestionOption.filter { it.isActive }.map {
            it.formQuestionId = formQuestionId
            it.id = localFormQuestionOptions.find { localFormQuestionO ->
                localFormQuestionO.remoteId == it.remoteId
            }?.id
            if (it.id == null) {
                OLog.d(TAG, "New form question option, adding in database")
                it.id = formQuestionOptionDao.insert(it)
            } else {
                OLog.d(TAG, "Form question option updating in database")
                formQuestionOptionDao.update(it)
            }
            OLog.d(TAG, "Form question option: $it")
            it
        }.sortedWith(FormRepositorySaveFormQuestionOptionsInlinedSortedByClosure<FormQuestionOption>())

        // Uses the whole remote list, active and inactive. Example: local {10, 11, 12} and remote
        // {11 active, 12 inactive}. Here 12 was deleted above, 11 is upserted, and 10 is deleted
        // now.
        val localFormsKey = localFormQuestionOptions.map { it.remoteId }
        val remoteFormsKey = remoteFormQuestionOption.map { it.remoteId }
        val formQuestionOptionToDelete = localFormsKey - remoteFormsKey
        formQuestionOptionDao.delete(
            localFormQuestionOptions.filter {
                formQuestionOptionToDelete.contains(it.remoteId)
            }
        )

        return formsQuestionsOptionsSaved
    }

    /**
     * Questions are upserted and pruned much like options, and after that each saved question's
     * options go through saveFormQuestionOptions.
     */
    internal fun saveFormQuestions(
        formId: Long,
        remoteFormQuestions: List<FormQuestion>
    ): List<FormQuestion> {

        // Sort the questions and place each conditional question after its parent option
        val sortedFormQuestions =
            organizeConditionalQuestions(
                remoteFormQuestions.sortedWith(FormRepositorySaveFormQuestionsInlinedSortedByClosure<FormQuestion>())
            )

        // The grouping is built from the reorganized list. A question whose parent option is not
        // found, or that sits too deep, is neither saved nor treated as inactive here.
        val remoteFormQuestionsMap =
            sortedFormQuestions.groupBy { it.isActive }
        val formQuestionsToDelete = remoteFormQuestionsMap[false] ?: emptyList()
        // Only inactive questions with a non-null remoteId can cause a local row to be deleted.
        formQuestionDao.delete(formQuestionDao.selectByFormId(formId).filter { local ->
            formQuestionsToDelete.any { it.remoteId != null && it.remoteId == local.remoteId }
        })

        // A null remoteId becomes -1 here, and the same is done for null survey ids below.
        val formQuestionsToDeleteRemoteIds = formQuestionsToDelete.map {
            it.remoteId ?: -1
        }
        // Collects the ids of this form's surveys that are still being worked on and passes them
        // along with the removed question ids.
        val surveysIdsInProgress =
            surveyDao.selectByFormId(formId).filter { it.isWorking }.map {
                it.id ?: -1
            }
        surveyItemDao.deleteByQuestionId(formQuestionsToDeleteRemoteIds, surveysIdsInProgress)

        // The list is re-read after the deletion above, so rows that were just removed are not
        // matched again.
        val localFormQuestions = formQuestionDao.selectByFormId(formId)
        val formQuestionsSaved =
            (remoteFormQuestionsMap[true] ?: emptyList()).map {
                it.formId = formId
                it.id = localFormQuestions.find { localFormQuestion ->
                    localFormQuestion.remoteId == it.remoteId
                }?.id
                if (it.id == null) {
                    OLog.d(TAG, "New Form question, adding in database")
                    it.id = formQuestionDao.insert(it)
                } else {
                    OLog.d(TAG, "Form question updating in database")
                    formQuestionDao.update(it)
                }
                OLog.d(TAG, "Form question: $it")
                // Options are saved only for a non-empty list. A question that arrives without
                // options leaves its stored options untouched.
                it.formQuestionOptions.takeIf { options ->
                    options.isNullOrEmpty().not()
                }?.run {
                    it.id?.let { formQuestionID ->
                        it.formQuestionOptions = saveFormQuestionOptions(formQuestionID, this)
                    }
                }
                it
            }

        val localFormsKey = localFormQuestions.map { it.remoteId }
        // Uses the unsorted input list. Local rows for questions dropped by the reordering
        // therefore stay in place.
        val remoteFormsKey = remoteFormQuestions.map { it.remoteId }
        val formQuestionToDelete = localFormsKey - remoteFormsKey
        formQuestionDao.delete(localFormQuestions.filter { formQuestionToDelete.contains(it.remoteId) })

        return formQuestionsSaved
    }

    /**
     * Walks each top-level question (no parent option) in the incoming order and appends its
     * conditional children right after it. order is the 1-based position in the result. Example:
     * root A has option o1, B depends on o1, and C is a root. The orders become A=1, B=2, C=3.
     */
    private fun organizeConditionalQuestions(
        formsQuestions: List<FormQuestion>
    ): List<FormQuestion> {
        // An insertion-ordered set keeps the output order and ignores a question added a second
        // time, but order is still reassigned from the current size.
        val sortedFormQuestions = mutableSetOf<FormQuestion>()

        formsQuestions.filter {
            it.remoteParentOptionId == null
        }.forEach {
            sortedFormQuestions.add(it)
            it.order = sortedFormQuestions.size

            organizeChildren(
                formsQuestions,
                it,
                sortedFormQuestions
            )
        }

        return sortedFormQuestions.toList()
    }

    /**
     * Appends every question whose remoteParentOptionId matches one of this question's options,
     * then recurses into it. With MAX_LEVEL_CHILD 3, children at levels 0 to 3 below a root are
     * added, and anything nested deeper is skipped.
     */
    private fun organizeChildren(
        formsQuestions: List<FormQuestion>,
        formQuestion: FormQuestion,
        sortedFormQuestions: MutableSet<FormQuestion>,
        currentLevel: Int = 0,
        maxLevel: Int = MAX_LEVEL_CHILD
    ) {
        formQuestion.formQuestionOptions.forEach {
            formsQuestions.filter { formQuestion ->
                formQuestion.remoteParentOptionId == it.remoteId
            }.forEach {
                sortedFormQuestions.add(it)
                it.order = sortedFormQuestions.size

                if (currentLevel < maxLevel) {
                    organizeChildren(
                        formsQuestions,
                        it,
                        sortedFormQuestions,
                        currentLevel + 1
                    )
                }
            }
        }
    }

    /**
     * Theme items are only inserted or updated. Local items missing from the server list are not
     * deleted.
     */
    internal fun saveThemeItems(
        formId: Long,
        remoteThemeItems: List<ThemeItem>
    ): List<ThemeItem> {
        val localThemeItems = themeItemDao.selectByFormId(formId)
        return remoteThemeItems.map {
            it.formId = formId
            it.id = localThemeItems.find { localThemeItem ->
                localThemeItem.remoteId == it.remoteId
            }?.id
            if (it.id == null) {
                OLog.d(TAG, "New Theme item, adding in database")
                it.id = themeItemDao.insert(it)
            } else {
                OLog.d(TAG, "Theme item updating in database")
                themeItemDao.update(it)
            }
            OLog.d(TAG, "Theme item: $it")
            it
        }
    }

    /**
     * posId may be null. formId and isSent are not part of the request; they are passed only to
     * the closure.
     */
    fun fillForm(
        remoteId: Long,
        formId: Long,
        isSent: Boolean,
        posId: Long? = null
    ): MutableLiveData<Form> {
        val liveData = MutableLiveData<Form>()
        val call = api.getForm(remoteId, posId)

        OLog.d(TAG, "remoteId: $remoteId")
        OLog.d(TAG, "formId: $formId")
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueueIfNotSyncing(FormRepositoryFillFormClosure(this, formId, liveData, isSent))
        return liveData
    }

    /**
     * Requests the form without a posId. Its closure receives only the remote id and the LiveData,
     * not this repository.
     */
    fun getCompleteForm(
        remoteId: Long
    ): MutableLiveData<Form> {
        val liveData = MutableLiveData<Form>()
        val call = api.getForm(remoteId)

        OLog.d(TAG, "remoteId: $remoteId")
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueueIfNotSyncing(FormRepositoryGetCompleteFormClosure(remoteId, liveData))
        return liveData
    }

    /**
     * Anko's doAsync runs the closure on a background executor. The caller gets a read-only
     * LiveData.
     */
    fun getFormAnswers(formId: Long): LiveData<List<SurveyAnswer>> {
        val liveData = MutableLiveData<List<SurveyAnswer>>()
        liveData.doAsync(task = FormRepositoryGetFormAnswersClosure(liveData, this, formId))
        return liveData
    }

    /**
     * Makes blocking DAO reads: the form, its questions, one options query per question that has
     * an id, and its theme items.
     */
    internal fun getForm(formId: Long): Form {
        val form = formDao.selectById(formId)
        form.formQuestions = formQuestionDao.selectByFormId(formId)
        form.formQuestions.forEach {
            it.id?.run {
                it.formQuestionOptions = formQuestionOptionDao.selectByFormQuestionId(this)
            }
        }
        form.themeItems = themeItemDao.selectByFormId(formId)
        return form
    }


    /**
     * Sends the same request as getFormsSummary. The result is delivered as FormNew objects
     * through a different closure.
     */
    fun getFormsSummaryNew(posId: Long? = null, date: String): MutableLiveData<List<FormNew>> {
        val mainApp = MainApp.getInstance()
        val call = api.getMyListForms(
            date,
            mainApp.myEmployeeId,
            posId
        )
        val liveData = MutableLiveData<List<FormNew>>()

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueueIfNotSyncing(FormRepositoryGetFormsSummaryNewClosure(this, date, posId, liveData))

        return liveData
    }

    /**
     * Uses the same posId dispatch as FormDao.select, applied to FormNewDao.
     */
    fun FormNewDao.select(date: String, posId: Long?): List<FormNew> {
        return posId?.let {
            this.select(date, it)
        } ?: this.select(date)
    }

    fun FormNewDao.delete(date: String, posId: Long?): Int {
        return posId?.let {
            this.delete(date, it)
        } ?: this.delete(date)
    }

    companion object {
        private const val TAG = "FormRepository"
        /**
         * Limits how deep organizeChildren recurses when nesting conditional questions.
         */
        private const val MAX_LEVEL_CHILD = 3
    }
}
