/*
 * Suspend callback that saves each ContactInfo it receives through ContactRepository.saveContact.
 * This lets it be passed wherever a suspend (ContactInfo) -> Unit is expected.
 */
package com.motorola.ptt.contacts.repository

import com.motorola.ptt.contacts.model.ContactInfo

class ContactRepositorySaveContactsClosure(private val repository: ContactRepository) : suspend (ContactInfo) -> Unit {
    /**
     * Null fields become empty strings because saveContact takes non-null values. No initial UFMI
     * is given, so the contact is saved as a new entry.
     */
    override suspend fun invoke(contactInfo: ContactInfo) {
        // The photo argument is left at its default
        repository.saveContact(
            name = contactInfo.name ?: "",
            ufmi = contactInfo.ufmi ?: "",
            phone = contactInfo.phoneNumber ?: "",
            email = contactInfo.email ?: ""
        )
    }
}
