/*
 * Starts a contact import from a background Anko task: with no connection it posts -1 to the
 * caller's LiveData, a value that marks the missing connection rather than a count; otherwise it
 * enqueues the API call with an ImportContactCallback bound to that same LiveData.
 */
package com.motorola.ptt.contacts.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryImportContactsClosure(
    private val numberOfNewContacts: MutableLiveData<Long>,
    private val repository: ContactRepository
) : (AnkoAsyncContext<ContactRepository>) -> Unit {
    override fun invoke(doAsyncContext: AnkoAsyncContext<ContactRepository>) {
        if (!NetworkUtils.isInternetConnected()) {
            numberOfNewContacts.postValue(-1L)
            OLog.w("ContactRepository", "No internet connection to request whitelisted users")
        } else {
            repository.contactInfoApi.getContacts()
                .enqueue(repository.ImportContactCallback(numberOfNewContacts))
        }
    }
}
