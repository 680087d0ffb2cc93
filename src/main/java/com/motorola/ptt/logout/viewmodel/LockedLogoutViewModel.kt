/*
 * Holds the repository and the single MediatorLiveData the activity observes. checkPassword hands
 * each new repository result to the mediator through updateWith, so results reach the screen
 * through one LiveData that outlives activity recreation.
 */
package com.motorola.ptt.logout.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.logout.repository.LockedLogoutRepository
import com.motorola.ptt.util.updateWith

class LockedLogoutViewModel(application: Application) :
    AndroidViewModel(application) {

    val lockedLogoutRepository: LockedLogoutRepository =
        LockedLogoutRepository(application)

    val passwordFeedbackMediator: MediatorLiveData<Boolean> = MediatorLiveData()

    fun checkPassword(password: String) {
        passwordFeedbackMediator.updateWith(lockedLogoutRepository.checkPassword(password))
    }

    companion object {

        private const val TAG = "LockedLogoutViewModel"
    }
}
