/*
 * Gives a screen the tasks for one day and one ufmi, and lets it check an address's whitelist
 * status. getTasks reduces the calendar to a date string and asks the task repository for that
 * single day. The repository's result then goes into tasks through updateWith, and observers read
 * tasks. checkIsWhitelisted hands back the contact repository's LiveData as it is.
 */
package com.motorola.ptt.monitoring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.schedule.task.model.Task
import com.motorola.ptt.schedule.task.repository.TaskRepository
import com.motorola.ptt.util.updateWith
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MonitoringDetailsViewModel(application: Application): AndroidViewModel(application) {

    private val taskRepository = TaskRepository(application)
    private val contactRepository = ContactRepository(application)

    val tasks = MediatorLiveData<List<Task>>()

    fun getTasks(ufmi: String, calendar: Calendar) {
        // Only year, month and day are formatted, so the time of day in calendar has no effect on
        // which tasks are requested.
        val dateFormatService = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateString = dateFormatService.format(calendar.time)
        // Start and end get the same string, so the query covers just the one calendar day.
        tasks.updateWith(
            taskRepository.getTask(
                startDate = dateString,
                endDate = dateString,
                ufmi = ufmi
            )
        )
    }

    fun checkIsWhitelisted(address: String): LiveData<WhitelistStatus> {
        return contactRepository.checkIsWhitelisted(address)
    }

    companion object {
        const val TAG = "MonitoringDetailsViewModel"
    }
}
