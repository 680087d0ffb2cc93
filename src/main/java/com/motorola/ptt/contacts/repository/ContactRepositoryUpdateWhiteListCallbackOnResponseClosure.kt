/*
 * On a background Anko task after a successful whitelist update, replaces the user table with the
 * given users and then sets the shared isUpdating flag back to false.
 */
package com.motorola.ptt.contacts.repository

import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.frameworks.logger.OLog
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryUpdateWhiteListCallbackOnResponseClosure(
    private val repository: ContactRepository,
    private val users: List<User>
) : (AnkoAsyncContext<ContactRepository.UpdateWhiteListCallback>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<ContactRepository.UpdateWhiteListCallback>) {
        OLog.i("ContactRepository", "Whitelisted users successfully updated")
        repository.userDao.clearTable()
        repository.userDao.insert(users)
        ContactRepository.isUpdating.postValue(false)
    }
}
