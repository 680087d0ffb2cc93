package com.motorola.ptt.schedule.workday.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.schedule.workday.model.Workday
import com.motorola.ptt.schedule.workday.repository.WorkdayRepository
import com.motorola.ptt.util.DateUtils

/**
 * Exposes the workdays of the current week as LiveData backed by WorkdayRepository.
 */
class GetWorkdayManager(application: Application) : AndroidViewModel(application) {

    private val workdayRepository: WorkdayRepository = WorkdayRepository(application)
    private var workdayLiveData: LiveData<List<Workday>> = MutableLiveData()

    fun getCurrentWeek(): LiveData<List<Workday>> {
        // get the first and last date of the current week
        val weekRange = DateUtils.getWeekRange()

        // get workday list filtered between first and last date of current week
        workdayLiveData = workdayRepository.getWorkdays(weekRange.first, weekRange.second)
        return workdayLiveData
    }
}
