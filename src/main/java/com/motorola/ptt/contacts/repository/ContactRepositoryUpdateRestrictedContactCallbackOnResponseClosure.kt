/*
 * On a background Anko task, rewrites both the user table and the contact-info table from one
 * whitelist response, clearing each before inserting, and posts the new contact count to the
 * callback's LiveData.
 */
package com.motorola.ptt.contacts.repository

import com.motorola.ptt.contacts.remote.UserResponse
import com.motorola.ptt.frameworks.logger.OLog
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryUpdateRestrictedContactCallbackOnResponseClosure(
    private val repository: ContactRepository,
    private val userResponse: UserResponse,
    private val callback: ContactRepository.UpdateRestrictedContactCallback
) : (AnkoAsyncContext<ContactRepository.UpdateRestrictedContactCallback>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<ContactRepository.UpdateRestrictedContactCallback>) {
        OLog.d("ContactRepository", "Whitelisted successful users response: ${with(repository) { userResponse.toJson() }}")
        val users = userResponse.toUsers()
        repository.userDao.clearTable()
        repository.userDao.insert(users)
        // The flag turns false before the contact-info table is rewritten, so observers can see
        // updating finished while the contacts are still being replaced.
        ContactRepository.isUpdating.postValue(false)
        val contactsInfo = userResponse.toContactsInfo()
        repository.contactInfoDao.clearTable()
        repository.contactInfoDao.insert(contactsInfo)
        callback.numberOfNewContacts.postValue(contactsInfo.size.toLong())
    }
}
