/*
 * Builds a seven-day schedule starting today from workdays, tasks and absences, tracks the
 * selected day and tab, and loads form summaries for the selected day. getSchedules has to run
 * first: it loads the week's absences and adds the combined list as a source of schedulesResult.
 * That source's observer picks the entry at selectedItemPosition and requests that day's forms.
 * Forms go through one of two mediators, chosen by MainApp.isEnabledSurveyNew(), and each request
 * swaps the mediator's single source. Other helpers check the clock and time zone, store the clock
 * state and check network access for a task's point of sale.
 */
package com.motorola.ptt.schedule.viewmodel

import android.app.Application
import android.text.format.DateFormat
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.instacart.library.truetime.TrueTimeRx
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.absence.model.Absence
import com.motorola.ptt.schedule.absence.repository.AbsenceRepository
import com.motorola.ptt.schedule.task.model.Schedule
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.viewmodel.GetTaskManager
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormNew
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.schedule.view.ScheduleFragment
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.viewmodel.GetWorkdayManager
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.map
import com.motorola.ptt.util.updateWith
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.jetbrains.anko.doAsync

class ScheduleViewModel(application: Application) : AndroidViewModel(application)
{
    companion object
    {
        const val TAG = "ScheduleViewModel"

        /**
         * This value is used to ensure that the clock is syncronized based on a given "safety" window.
         * If the two times (online and device time) are out of this window, they will be considered dessyncronized.
         *
         * [SCHEDULE_SYNCHRONIZATION_TIME_TOLERANCE_IN_MINUTES] value is in minutes
         *
         */
        const val SCHEDULE_SYNCHRONIZATION_TIME_TOLERANCE_IN_MINUTES = 5
    }

    /**
     * Index into the seven-entry schedule list, from 0 to 6. Both updateSelectedSchedule and the
     * list observer read it, so a position set before the list loads is used once it arrives.
     */
    var selectedItemPosition = 0

    val getTaskManager = GetTaskManager(application)

    val getWorkdayManager = GetWorkdayManager(application)

    private val formRepository: FormRepository = FormRepository(application)

    /**
     * Starts at 1 before any tab is selected.
     */
    var selectedTab = MutableLiveData<Int>(1)

    var selectedSchedule = MutableLiveData<Schedule>()

    /**
     * Current source of formsSummaryMediator, kept so that it can be removed before the next
     * source is added.
     */
    private var formsNameLiveData = MutableLiveData<List<Form>>()

    private val formsSummaryMediator = MediatorLiveData<List<Form>>()

    private val formsSummaryMediatorNew = MediatorLiveData<List<FormNew>>()

    /**
     * Current source of formsSummaryMediatorNew, swapped the same way as formsNameLiveData.
     */
    private var formsSummaryNew = MutableLiveData<List<FormNew>>()

    /**
     * Replaced on each getSchedules call; updateSelectedSchedule reads its value directly.
     */
    private var schedulesLiveData = MutableLiveData<List<Schedule>>()

    private val scheduleListMediator : MediatorLiveData<List<Schedule>> = MediatorLiveData()

    val formsResult: LiveData<List<Form>>
        get() = formsSummaryMediator

    val formsResultNew: LiveData<List<FormNew>>
        get() = formsSummaryMediatorNew

    val schedulesResult: MediatorLiveData<List<Schedule>>
        get() = scheduleListMediator

    /**
     * Publishes the list, selects the entry at selectedItemPosition and loads its forms.
     * createScheduleList always yields seven entries, so positions 0 to 6 are in range.
     */
    private var scheduleListMediatorObserver = Observer<List<Schedule>> {
        scheduleListMediator.value = it

        selectedSchedule.value = it[selectedItemPosition]

        selectedSchedule.value?.date?.let { getFormsNames(it) }
    }

    private val formNameMediatorObserver = Observer<List<Form>> {
        formsSummaryMediator.value = it
    }

    private val formNameMediatorObserverNew = Observer<List<FormNew>> {
        formsSummaryMediatorNew.value = it
    }

    fun getSchedules()
    {
        getAbsences_2()

        val isWorkdayFeatureOn = MainApp.isWorkDayFeatureOn()

        val isTaskFeatureOn = MainApp.isTaskFeatureOn()

        val workdays = MutableLiveData<List<Workday>>()

        val tasks = MutableLiveData<List<Task>>()

        // A disabled feature is replaced by a LiveData that posts an empty list, so that side
        // still supplies a value to the combination.
        val result = when
        {
            isWorkdayFeatureOn && isTaskFeatureOn -> createScheduleList(getWorkdayManager.getCurrentWeek(), getTaskManager.getCurrentWeek())

            isWorkdayFeatureOn && !isTaskFeatureOn -> {
                tasks.postValue(emptyList())
                createScheduleList(getWorkdayManager.getCurrentWeek(), tasks)
            }

            !isWorkdayFeatureOn && isTaskFeatureOn -> {
                workdays.postValue(emptyList())
                createScheduleList(workdays, getTaskManager.getCurrentWeek())
            }

            else -> {
                OLog.i(TAG, "Workday and Task disable")
                // With both features off, this LiveData never emits, so the observer never runs
                // and no schedule gets selected.
                MutableLiveData<List<Schedule>>()
            }
        }

        schedulesLiveData = result

        scheduleListMediator.addSource(schedulesLiveData, scheduleListMediatorObserver)
    }

    /**
     * Formats the day keys used to look up grouped workdays, tasks and absences in
     * createScheduleList.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    private val absenceRepository = AbsenceRepository(application)

    private fun createScheduleList(workDaysLiveData: LiveData<List<Workday>>, taskLiveData: LiveData<List<Task>>):
            MutableLiveData<List<Schedule>> {
        return workDaysLiveData.combine(taskLiveData).combine(absences).map { it ->
            val (workDayList, taskList) = it.first
            val absenceList = it.second

            // Keeps only workdays that have an id; for each date, only the first one is used.
            val offTimes = workDayList.filter { it.id != null }.groupBy { it.date }

            val tasks = taskList.groupBy { it.date }

            val absences = absenceList.groupBy { it.date }

            // Current instant, not midnight, so every entry keeps today's time of day.
            val today = Calendar.getInstance().time.time

            mutableListOf<Schedule>().apply {
                for (i in 0..6) {
                    // Adds whole 24-hour blocks; for i = 6 this is 6 × 86,400,000 = 518,400,000
                    // ms, which still fits in Int before it is added to the Long.
                    val time = (today + i * 24 * 60 * 60 * 1000)
                    val date = dateFormat.format(time)
                    // Absence and workday take the first match for that date; tasks keep the whole
                    // list, or null if there is none.
                    add(Schedule(time, absences[date]?.get(0), offTimes[date]?.get(0), tasks[date]))
                }
            }
        }
    }

    fun getSelectedTabAndSchedule(): LiveData<Pair<Int?, Schedule?>> {
        return selectedTab.combine(selectedSchedule)
    }

    /**
     * Compares TrueTime with device time. If TrueTime throws, for example before it has been
     * initialized, device time is used on both sides, the difference is 0 and the result is true.
     */
    fun isClockSynchronized(): Boolean {
        val onlineCalendar = try {
            TrueTimeRx.now()
        } catch (e: Throwable) {
            OLog.d(TAG, "Could not retrieve the real time.\n $e")
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).time
        }

        val deviceCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time

        val onlineTime: Long = onlineCalendar.time

        val deviceTime: Long = deviceCalendar.time

        // Inclusive tolerance: 5 × 60 × 1000 = 300,000 ms, so a gap of exactly five minutes still
        // counts as synchronized.
        val isSynchronized = abs(onlineTime - deviceTime) <=
                (SCHEDULE_SYNCHRONIZATION_TIME_TOLERANCE_IN_MINUTES * 60 * 1000)

        if (!isSynchronized) {
            OLog.w(
                TAG,
                "Clock is not synchronized:\nOnline time is ${dateTimeFormat.format(onlineTime)}." +
                        "\nDevice time is ${dateTimeFormat.format(deviceTime)}. "
            )
        }

        return isSynchronized
    }

    /**
     * Stores the enum ordinal, so the saved value depends on the declaration order of ClockState.
     */
    fun setScheduleTimePreference(clockState: ScheduleFragment.ClockState) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
        preferences.edit().putInt("preference_clock_status", clockState.ordinal).apply()
    }

    /**
     * If the list has not loaded yet, the selection becomes null and no forms are requested, but
     * the position is kept for the observer.
     */
    fun updateSelectedSchedule(position: Int) {
        selectedItemPosition = position

        selectedSchedule.value = schedulesLiveData.value?.get(position)

        selectedSchedule.value?.date?.let { getFormsNames(it) }
    }

    /**
     * Parsing with a ParsePosition returns null instead of throwing. daysToStart turns that into
     * -1, so an unparsable date, or an offset outside 0..6, selects today at position 0.
     */
    fun updateSelectedScheduleByDate(date: String) {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val days = daysToStart(formatter.parse(date, ParsePosition(0))?.time)
        if (days in 0..6) {
            updateSelectedSchedule(days.toInt())
        } else {
            updateSelectedSchedule(0)
        }
    }

    fun daysToStart(startTime: Long?): Long
    {
        // A null start time gives -1, which lies outside the 0..6 window used by
        // updateSelectedScheduleByDate.
        val daysToStart: Long = if (startTime == null) -1 else DateUtils.differenceInDays(Date(), Date(startTime))

        OLog.d(TAG, "days to start: $daysToStart")
        return daysToStart
    }

    fun getMonth(date: Long): String
    {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date

        // Uses the default locale's month name, a two-digit day and the year, with the first
        // letter upper-cased.
        return DateFormat.format("MMMM, dd - yyyy", calendar).toString().capitalize()
    }

    /**
     * Converts epoch milliseconds into a yyyy-MM-dd key and passes it to the String overload. If
     * formatting fails, today's date is used. Both branches produce a String, so the non-null
     * assertion holds.
     */
    fun getFormsNames(date: Long, posId: Long? = null)
    {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val dateStr: String? = try {
            dateFormat.format(date)
        }
        catch (e: IllegalArgumentException) {
            OLog.e(TAG, "Occurred an error at try to format date $e")
            dateFormat.format(Date())
        }

        getFormsNames(dateStr!!, posId)
    }

    fun getFormsNames(date: String, posId: Long? = null) {
        if (MainApp.isEnabledSurveyNew()) {
            getFormSummaryNew(date, posId)
        } else {
            // Each call removes the earlier source, replaces the field and adds the new source.
            // An older repository LiveData that emits later no longer reaches the result.
            formsSummaryMediator.removeSource(formsNameLiveData)
            formsNameLiveData = formRepository.getFormsSummary(posId, date)
            formsSummaryMediator.addSource(formsNameLiveData, formNameMediatorObserver)
        }
    }

    /**
     * True when any mandatory form in the current results is not sent. In the older model, a null
     * isMandatory counts as not mandatory and a null isSent counts as not sent. No results give
     * false.
     */
    fun hasMissingSurveys(): Boolean {
        return if (MainApp.isEnabledSurveyNew()) {
            hasMissingSurveysNew()
        } else {
            formsResult.value?.filter { it.isMandatory == true }?.any { it.isSent != true }
        } ?: false
    }

    /**
     * Uses the same remove, replace and add swap as the older path, so only the latest request
     * reaches formsResultNew.
     */
    private fun getFormSummaryNew(date: String, posId: Long? = null) {
        formsSummaryMediatorNew.removeSource(formsSummaryNew)
        formsSummaryNew = formRepository.getFormsSummaryNew(posId, date)
        formsSummaryMediatorNew.addSource(formsSummaryNew, formNameMediatorObserverNew)
    }

    /**
     * Filled by getAbsences_2 and combined into the schedule list by createScheduleList, so
     * getSchedules loads it before building the list.
     */
    val absences = MediatorLiveData<List<Absence>>()

    fun getAbsences_2() {
        // Requests absences only for the range that DateUtils reports as the current week.
        val (startDate, endDate) = DateUtils.getWeekRange()
        absences.updateWith(absenceRepository.getAbsences(startDate, endDate))
    }

    /**
     * Swaps in an empty source so observers see an empty list, and later emissions from the old
     * source no longer arrive. This path posts asynchronously, while setEmptyFormsNew sets the
     * value at once, which requires the main thread.
     */
    fun setEmptyForms() {
        if (MainApp.isEnabledSurveyNew()) {
            setEmptyFormsNew()
        } else {
            val emptyForms = MutableLiveData<List<Form>>()
            emptyForms.postValue(emptyList())
            formsSummaryMediator.removeSource(formsNameLiveData)
            formsNameLiveData = emptyForms
            formsSummaryMediator.addSource(emptyForms, formNameMediatorObserver)
        }
    }

    private fun setEmptyFormsNew() {
        val emptyForms = MutableLiveData<List<FormNew>>()
        emptyForms.value = emptyList()
        formsSummaryMediatorNew.removeSource(formsSummaryNew)
        formsSummaryNew = emptyForms
        formsSummaryMediatorNew.addSource(emptyForms, formNameMediatorObserverNew)
    }

    /**
     * Returns null when there are no results; hasMissingSurveys maps that to false.
     */
    private fun hasMissingSurveysNew(): Boolean? {
        return formsResultNew.value?.filter { it.isMandatory }?.any { !it.isSent }
    }

    /**
     * Returns a new LiveData on each call, filled from a background thread. It is true only when
     * there is no connection and the task has a remotePosId or a pointOfSaleCode.
     */
    fun hasPointOfSaleWithoutInternet(task: Task): LiveData<Boolean> =
            MutableLiveData<Boolean>().also { data ->
                doAsync {
                    val isWithoutInternet = !NetworkUtils.hasInternetConnection()
                            && (task.remotePosId != null || task.pointOfSaleCode != null)
                    data.postValue(isWithoutInternet)
                }
            }

    /**
     * Compares only the short standard-time names, not IDs or offsets, so zones that share a name
     * match. An unknown ID resolves to GMT.
     */
    fun isTimeZoneSynchronized(timezone: String): Boolean {
        val selectedTz = TimeZone.getTimeZone(timezone)
        val currentDeviceTz = TimeZone.getDefault()
        return selectedTz.getDisplayName(false, TimeZone.SHORT) ==
                currentDeviceTz.getDisplayName(false, TimeZone.SHORT)
    }
}
