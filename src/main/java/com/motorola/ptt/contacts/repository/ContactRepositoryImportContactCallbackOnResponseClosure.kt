/*
 * Handles a successful contact-import response on a background Anko task: it filters the received
 * contacts, replaces the whole contact-info table with the result, and posts the stored count to
 * the callback's LiveData.
 */
package com.motorola.ptt.contacts.repository

import com.motorola.ptt.contacts.remote.ContactResponse
import com.motorola.ptt.util.ContactUtils
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryImportContactCallbackOnResponseClosure(
    private val contactsResponse: List<ContactResponse>,
    private val repository: ContactRepository,
    private val callback: ContactRepository.ImportContactCallback
) : (AnkoAsyncContext<ContactRepository.ImportContactCallback>) -> Unit {
    override fun invoke(doAsync: AnkoAsyncContext<ContactRepository.ImportContactCallback>) {
        // Keep only contacts whose UFMI is a valid PTT number
        val contactsInfo = contactsResponse.filter {
            ContactUtils.isPttNumberRex(it.ufmi)
        }.map {
            it.toContactInfo()
        }
        // Clearing before inserting leaves only this response's contacts in the table; if the
        // filter drops every entry, the table ends up empty and 0 is posted.
        repository.contactInfoDao.clearTable()
        repository.contactInfoDao.insert(contactsInfo)
        callback.numberOfNewContacts.postValue(contactsInfo.size.toLong())
    }
}
