/*
 * Thin view-model layer over ContactRepository: lookups, saves and deletes pass straight through,
 * while importing also chooses between the restricted and the normal import and exposes the chosen
 * import's result through numberOfNewContacts.
 */
package com.motorola.ptt.contacts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.contacts.repository.ContactRepository
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.util.updateWith

class ContactViewModel(
    application: Application
) : AndroidViewModel(application) {

    val contactRepository = ContactRepository(application)
    /**
     * Filled only by importContacts, which passes the chosen import's result to updateWith;
     * nothing else here writes it.
     */
    val numberOfNewContacts = MediatorLiveData<Long>()

    fun getContactInfo(address: String): Profile? {
        return contactRepository.getContactInfo(address)
    }

    fun saveContact(
        name: String,
        ufmi: String,
        phone: String,
        email: String,
        initialUfmi: String? = null
    ) {
        contactRepository.saveContact(name, ufmi, phone, email, initialUfmi)
    }

    fun deleteContact(address: String?) {
        contactRepository.deleteContact(address)
    }

    fun importContacts() {
        // The restricted import is used only when a company id exists and both company and outside
        // communication are restricted; if any one of these is missing, the normal import runs.
        val contactBackground =
            if (MainApp.getCompanyId() != null && MainApp.isCompanyCommunicationRestricted() && MainApp.isOutsideCommunicationRestricted()) {
                contactRepository.importRestrictedContacts()
            } else {
                contactRepository.importContacts()
            }
        numberOfNewContacts.updateWith(contactBackground)
    }

    fun saveContacts() {
        contactRepository.saveContacts()
    }

    companion object {
        private const val TAG = "ContactViewModel"
    }
}
