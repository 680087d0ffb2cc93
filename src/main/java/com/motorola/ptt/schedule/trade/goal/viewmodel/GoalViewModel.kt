/*
 * Loads the goals for one month and exposes them to observers through myGoals. Each getGoals call
 * asks GoalRepository for a year and a 1-based month, then passes the result to myGoals with
 * updateWith.
 */
package com.motorola.ptt.schedule.trade.goal.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.schedule.trade.goal.repository.GoalRepository
import com.motorola.ptt.schedule.trade.goal.response.GoalResponse
import com.motorola.ptt.util.updateWith
import java.util.Calendar

class GoalViewModel(application: Application) : AndroidViewModel(application) {
    private val goalRepository = GoalRepository(application)
    val myGoals: MediatorLiveData<List<GoalResponse>> = MediatorLiveData()
    /**
     * This is read once, when the view model is built, so the default year and month stay fixed to
     * that moment even if the app stays open into a later month.
     */
    private val calendarNow: Calendar = Calendar.getInstance()

    fun getGoals(
        year: Int = calendarNow.get(Calendar.YEAR),
        month: Int = calendarNow.get(Calendar.MONTH) + 1
    ) {
        myGoals.updateWith(goalRepository.getGoals(year, month))
    }

    /**
     * This converts a Calendar's 0-based month to the 1-based month the repository takes. For
     * example, a Calendar set to March gives 2, and 3 is passed on.
     */
    fun getGoals(calendar: Calendar) {
        getGoals(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)
    }

    companion object {
        private const val TAG = "GoalViewModel"
    }
}
