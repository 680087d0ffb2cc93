/*
 * Backs a monitoring screen with the employee list and a whitelist check, both taken from
 * repositories built with the application. getTaskEmployees feeds the monitoring repository's
 * result into taskEmployees through updateWith. checkIsWhitelisted returns the contact
 * repository's LiveData unchanged.
 */
package com.motorola.ptt.monitoring.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.monitoring.model.TaskEmployee
import com.motorola.ptt.monitoring.repository.MonitoringRepository
import com.motorola.ptt.util.updateWith

class MonitoringViewModel(application: Application): AndroidViewModel(application) {

    private val monitoringRepository = MonitoringRepository(application)
    private val contactRepository = ContactRepository(application)

    /**
     * Starts empty and nothing in this class assigns it, so callers set and read it directly.
     */
    var allEmployees = listOf<TaskEmployee>()
    var taskEmployees: MediatorLiveData<List<TaskEmployee>> = MediatorLiveData()

    fun getTaskEmployees() {
        taskEmployees.updateWith(
            monitoringRepository.getTaskEmployees()
        )
    }

    fun checkIsWhitelisted(address: String): LiveData<WhitelistStatus> {
        return contactRepository.checkIsWhitelisted(address)
    }

    companion object {
        private const val TAG = "MonitoringViewModel"
    }
}
