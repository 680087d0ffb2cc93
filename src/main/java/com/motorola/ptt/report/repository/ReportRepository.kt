/*
 * Builds report requests from a ReportTemplate, sends them through Retrofit to the trade base URL,
 * and stores templates with their form and question in AppDatabase. sendReportRequest hands back
 * two LiveData objects, one for the report and one for an error type. When any HTTP response
 * arrives, successful or not, it saves the template through saveReportTemplate. getReports reads
 * saved templates back and reattaches form and question rows by their stored ids. Database and
 * fallback work runs inside doAsync, so results are delivered with postValue.
 */
package com.motorola.ptt.report.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.api.ReportApi
import com.motorola.ptt.report.dao.ReportTemplateDao
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.remote.ReportErrorBody
import com.motorola.ptt.report.remote.ReportResponse
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ReportRepository(application: Application) : BaseRepository(application) {

    companion object {
        private val TAG = "ReportRepository"
    }

    private val reportTemplateDao: ReportTemplateDao =
            AppDatabase.getInstance(application)
                .reportTemplateDao()

    private val formDao = AppDatabase.getInstance(application)
        .formDao()

    private val questionDao = AppDatabase.getInstance(application)
        .formQuestionDao()

    /**
     * Built once per repository from the client inherited from BaseRepository, with Gson
     * converting the JSON bodies.
     */
    private val api: ReportApi =
        Retrofit.Builder()
            .baseUrl(UrlUtils.getTradeBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ReportApi::class.java)

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private fun Long.toDateString() = dateFormat.format(this)

    /**
     * Returns null for an incomplete template, so no call is ever created for it; null dates and
     * questions are passed through as null parameters.
     */
    private fun ReportTemplate.requestReport(): Call<ReportResponse>? {

        if (isComplete().not())
            return null

        return api.getReport(
            startDate = startDate?.toDateString(),
            endDate = endDate?.toDateString(),
            questionId = question?.remoteId,
            aggregationType = aggregationType.name,
            mainAxis = mainAxis.name)
    }

    /**
     * Any failure while reading or parsing the body yields null instead of an exception.
     */
    private fun ResponseBody.toReportErrorBody() =
        try { Gson().fromJson(this.string(), ReportErrorBody::class.java) }
        catch (ex: Exception) { null }

    /**
     * Resolves to UNDEFINED when the body can't be parsed or carries no error description.
     */
    internal fun ResponseBody.toReportErrorType(): ReportErrorType = this.toReportErrorBody()
        ?.error
        ?.description
        ?.let { with(ReportErrorType) { it.toReportErrorType() } }
        ?: ReportErrorType.UNDEFINED

    fun sendReportRequest(
        template: ReportTemplate
    ): Pair<MutableLiveData<Report>, MutableLiveData<ReportErrorType>> {

        val reportLiveData = MutableLiveData<Report>()
        val errorTypeLiveData = MutableLiveData<ReportErrorType>()
        // A null call means the template is incomplete; enqueue is then skipped and neither
        // returned LiveData ever emits.
        val reportResponse = template.requestReport()

        OLog.d(TAG, "Requesting report by template: $template")

        OLog.d(TAG, "Request: ${reportResponse?.request()}")

        reportResponse?.enqueue(object : Callback<ReportResponse> {

            override fun onFailure(call: Call<ReportResponse>, t: Throwable) {
                OLog.e(TAG, "Couldn't get report: ${t.message}")
                // Only a definite false from the connection check maps to NO_CONNECTION; every
                // other result becomes UNDEFINED.
                doAsync {
                    errorTypeLiveData.postValue(
                        if (NetworkUtils.hasInternetConnection() == false)
                            ReportErrorType.NO_CONNECTION
                        else
                            ReportErrorType.UNDEFINED)
                }
            }

            override fun onResponse(call: Call<ReportResponse>, response: Response<ReportResponse>) {
                OLog.d(TAG, "Response: $response")
                // Saving happens for error statuses too, but not for transport failures handled in
                // onFailure.
                saveReportTemplate(template)
                if (response.isSuccessful)
                    // A successful response with no body posts null as the report.
                    reportLiveData.postValue(response.body()?.toReport())
                else {
                    // With no error body this posts null rather than UNDEFINED.
                    errorTypeLiveData.postValue(response.errorBody()?.toReportErrorType())
                    OLog.d(TAG, "Couldn't get report.")
                }
            }
        })

        return Pair(reportLiveData, errorTypeLiveData)
    }

    internal fun saveReportTemplate(reportTemplate: ReportTemplate) {
        doAsync {
            with (reportTemplate) {
                // The form is inserted first so that its returned id becomes formId and can be
                // stamped on the question before the question is inserted; without a form, formId
                // becomes null.
                formId = form?.let {
                    formRemoteId = form?.remoteId
                    formDao.insert(it)
                }
                question?.formId = formId
                questionId = question?.let { questionDao.insert(it) }
                creationTimestamp = Calendar.getInstance().timeInMillis
                // Derived from the timestamp set on the line above, so both describe the same
                // moment.
                creationDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(reportTemplate.creationTimestamp)
                // Clearing id means the inserted row never carries the id the caller's template
                // had.
                id = null
            }
            // The caller's template object is mutated on this background thread, so its ids change
            // after sendReportRequest has already returned.
            reportTemplateDao.insert(reportTemplate)
            OLog.d(TAG, "ReportTemplate saved: $reportTemplate")
        }
    }

    fun getReports(): LiveData<List<ReportTemplate>> {

        val liveData = MutableLiveData<List<ReportTemplate>>()
        doAsync {
            // Order comes from getSortedTemplates; each template gets its form and question
            // through one lookup each, and a null id skips that lookup.
            val reports = reportTemplateDao.getSortedTemplates().map { template ->
                template.formId?.let {
                    template.form = formDao.selectById(it)
                }
                template.questionId?.let {
                    template.question = questionDao.selectById(it)
                }
                return@map template
            }
            liveData.postValue(reports)
        }
        return liveData
    }
}
