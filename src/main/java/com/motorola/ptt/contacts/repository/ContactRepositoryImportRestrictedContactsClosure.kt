/*
 * Requests the whitelisted-user list from a background Anko task, while the shared isUpdating
 * LiveData tracks progress. Without a connection it posts -1 as the result and clears the flag at
 * once. Otherwise it builds a request from the Base64-encoded XMPP JID node and enqueues it with
 * an UpdateRestrictedContactCallback that holds the request and the result LiveData.
 */
package com.motorola.ptt.contacts.repository

import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.contacts.remote.UserRequest
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.toBase64
import org.jetbrains.anko.AnkoAsyncContext

class ContactRepositoryImportRestrictedContactsClosure(
    private val numberOfNewContacts: MutableLiveData<Long>,
    private val repository: ContactRepository
) : (AnkoAsyncContext<ContactRepository>) -> Unit {
    override fun invoke(doAsyncContext: AnkoAsyncContext<ContactRepository>) {
        // The flag is raised before the connectivity check. The no-connection branch and the
        // response callbacks set it back to false.
        ContactRepository.isUpdating.postValue(true)
        if (!NetworkUtils.isInternetConnected()) {
            numberOfNewContacts.postValue(-1L)
            ContactRepository.isUpdating.postValue(false)
            OLog.w("ContactRepository", "No internet connection to request whitelisted users")
        } else {
            val username = XmppAccount.getJidNode().toBase64()
            val request = UserRequest(username)
            // toJson is resolved in the repository's scope, which is why the call sits inside a
            // with block.
            OLog.d("ContactRepository", "Request to query whitelisted users: ${with(repository) { request.toJson() }}")
            val call = repository.api.getWhitelisted(request)
            call.enqueue(repository.UpdateRestrictedContactCallback(request, numberOfNewContacts))
        }
    }
}
