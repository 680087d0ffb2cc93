/*
 * Keeps a report screen's state as LiveData. createReport sends a template to ReportRepository and
 * pushes the report and any error into two separate streams. Other streams hold the chosen axis,
 * operation, order, display mode, search query and checked header positions. The chosen axis
 * drives spinnerItems and the colour getters. saveState and restoreState work as a pair, copying
 * those selections into private fields and posting them back.
 */
package com.motorola.ptt.report.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.motorola.ptt.report.model.OrderType
import com.motorola.ptt.report.model.Report
import com.motorola.ptt.report.model.ReportAxisSelected
import com.motorola.ptt.report.model.ReportErrorType
import com.motorola.ptt.report.model.ReportExhibition
import com.motorola.ptt.report.model.ReportOperation
import com.motorola.ptt.report.model.ReportOrder
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.repository.ReportRepository
import com.motorola.ptt.util.map
import com.motorola.ptt.util.plusAssign
import com.motorola.ptt.util.updateWith

class ReportViewModel(application: Application) : AndroidViewModel(application) {

    private val reportRepository = ReportRepository(application)

    var mainAxisColorList = listOf<Int>()
    var crossAxisColorList = listOf<Int>()

    var mainAxisColorMap: Map<String, Int>? = null
    var crossAxisColorMap: Map<String, Int>? = null

    /**
     * spinnerItems reads its header lists from this property, not from reportMediator, so the
     * spinner gets items only after this has been assigned.
     */
    var report: Report? = null
    var headerSearchFilter: String? = null

    val reportMediator = MediatorLiveData<Report>()
    val reportError = MediatorLiveData<ReportErrorType>()
    val reportOperation = MutableLiveData<ReportOperation>()
    val reportOrder = MutableLiveData<ReportOrder>()
    val orderType = MutableLiveData<OrderType>()
    val reportExhibition = MutableLiveData<ReportExhibition>()
    val reportAxis = MutableLiveData<ReportAxisSelected>()
    val searchQuery = MutableLiveData<String>()
    /**
     * Runs for each axis value. It first clears the checked header positions, then returns the
     * report's main or cross header list, or null when report, its values or the axis is null.
     */
    val spinnerItems = reportAxis.map { axis ->
        clearAllHeaders()
        report?.values?.let { values ->
            when (axis) {
                ReportAxisSelected.MAIN -> values.mainAxisHeader
                ReportAxisSelected.CROSS -> values.crossAxisHeader
                else -> null
            }
        }
    }

    fun createReport(reportTemplate: ReportTemplate) {
        val (report, error) = reportRepository.sendReportRequest(reportTemplate)
        reportMediator.updateWith(report)
        reportError.updateWith(error)
    }

    /* SAVING STATE LOGIC */

    val headerPositions = MutableLiveData<List<Int>>()

    /**
     * These fallback values are kept between saveState and restoreState, so a restore before any
     * save posts these defaults.
     */
    private var reportAxisValue = ReportAxisSelected.MAIN
    private var reportOperationValue = ReportOperation.SUM
    private var reportOrderValue = ReportOrder.VALUE
    private var orderTypeValue = OrderType.DESCENDANT
    private var reportExhibitionValue = ReportExhibition.TABLE
    private var searchQueryValue : String = ""
    private var headerPositionsValue : List<Int> = listOf()

    fun saveState() {
        // A stream with no value keeps the previously saved value instead of overwriting it with
        // null.
        reportAxisValue = reportAxis.value ?: reportAxisValue
        reportOperationValue = reportOperation.value ?: reportOperationValue
        reportOrderValue = reportOrder.value ?: reportOrderValue
        orderTypeValue = orderType.value ?: orderTypeValue
        reportExhibitionValue = reportExhibition.value ?: reportExhibitionValue
        searchQueryValue = searchQuery.value ?: searchQueryValue
        headerPositionsValue = headerPositions.value ?: headerPositionsValue
    }

    fun restoreState() {
        // postValue delivers on the main thread later, so observers do not see the restored values
        // when this returns.
        reportAxis.postValue(reportAxisValue)
        reportOperation.postValue(reportOperationValue)
        reportOrder.postValue(reportOrderValue)
        orderType.postValue(orderTypeValue)
        reportExhibition.postValue(reportExhibitionValue)
        searchQuery.postValue(searchQueryValue)
        headerPositions.postValue(headerPositionsValue)
    }

    /**
     * Returns the colours of the axis opposite the selected one: MAIN gives crossAxisColorList,
     * CROSS gives mainAxisColorList, and a null axis gives null.
     */
    val colorsOfCurrentAxis: List<Int>? get() {
        return when (reportAxis.value) {
            ReportAxisSelected.MAIN -> crossAxisColorList
            ReportAxisSelected.CROSS -> mainAxisColorList
            else -> null
        }
    }
    /**
     * Uses the same opposite-axis choice as colorsOfCurrentAxis, over the title-to-colour maps.
     */
    val colorFromTitleMap: Map<String, Int>? get() {
        return when (reportAxis.value) {
            ReportAxisSelected.MAIN -> crossAxisColorMap
            ReportAxisSelected.CROSS -> mainAxisColorMap
            else -> null
        }
    }

    fun updateHeaders(position: Int, isChecked: Boolean) {

        // List.minus removes only the first occurrence, so [1, 3, 1] minus 1 gives [3, 1]. If
        // headerPositions has no value, the result stays null.
        headerPositions.value =
            if (isChecked) {
                headerPositions.value?.plusAssign(position)
            } else {
                headerPositions.value?.minus(position)
            }
    }

    fun clearAllHeaders() {
        headerPositions.value = listOf()
    }

    fun selectAllHeaders() {
        // Checks every offered header by index, so three spinner items give [0, 1, 2]. With no
        // items the list becomes empty.
        headerPositions.value = spinnerItems.value?.indices?.toList()?: listOf()
    }

    companion object {
        private const val TAG = "ReportViewModel"
    }

}
