/*
 * Holds the data for the report template screen: forms filtered by theme and active state, a
 * single complete form, the report templates, and start and end dates. Each loader gets LiveData
 * from a repository and feeds it into one of the public mediators. getForms first removes the
 * source from its previous call, but getQuestions only adds sources.
 */
package com.motorola.ptt.report.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.repository.ReportRepository
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.util.updateWith
import java.util.Calendar

class ReportTemplateViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val formRepository = FormRepository(application)
    private val reportRepository = ReportRepository(application)

    val formsMediator: MediatorLiveData<List<Form>> = MediatorLiveData()
    val currentFormMediator: MediatorLiveData<Form> = MediatorLiveData()
    val reportTemplatesMediator: MediatorLiveData<List<ReportTemplate>> = MediatorLiveData()
    val startDate: MutableLiveData<Long> =
        MutableLiveData<Long>().apply {
            // postValue sets the value later on the main thread, so observers first see the time
            // this ViewModel was built; endDate works the same way.
            postValue(Calendar.getInstance().timeInMillis)
        }

    val endDate: MutableLiveData<Long> =
        MutableLiveData<Long>().apply {
            postValue(Calendar.getInstance().timeInMillis)
        }

    private var formsSource: LiveData<List<Form>>? = null

    private val formSummaryMediatorObserver =
        Observer<List<Form>> {
            // Copies each emission of the current forms source into formsMediator.
            formsMediator.value = it
        }

    private val currentFormMediatorObserver =
        Observer<Form> {
            currentFormMediator.value = it
        }

    companion object {
        private const val TAG = "ReportTemplateViewModel"
    }

    fun getForms(
        theme: FormTheme,
        isActive: Boolean,
    ) {
        // An active request passes 1 as the filter; otherwise null is passed.
        formRepository.getForms(theme.name, if (isActive) 1 else null).also {
            // The previous call's LiveData is removed first, so only the latest filter's source
            // sets formsMediator.
            formsSource?.let { old -> formsMediator.removeSource(old) }
            formsSource = it
            formsMediator.addSource(it, formSummaryMediatorObserver)
        }
    }

    fun getQuestions(form: Form) {
        formRepository
            .getCompleteForm(form.remoteId ?: 0)
            .also {
                // Sources from earlier calls stay attached, so any of them can still set
                // currentFormMediator.
                currentFormMediator.addSource(it, currentFormMediatorObserver)
            }
    }

    fun getReportTemplates() {
        reportTemplatesMediator.updateWith(reportRepository.getReports())
    }
}
