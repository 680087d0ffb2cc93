/*
 * Keeps a whitelist flag and the device contacts in step with two remote services and the local
 * database. updateWhitelisted sends a Retrofit request whose callback either hands the returned
 * users to a background task or clears the shared isUpdating flag. checkIsWhitelisted turns that
 * flag plus the local user table into a WhitelistStatus for one address. The import methods return
 * a LiveData at once and leave it to background tasks to fill, and the two callbacks that carry
 * such a LiveData post ERROR_IMPORTING_CONTACTS on every failure path. saveContact, getContactInfo
 * and deleteContact read and write the Android contacts provider, with the ufmi stored as the
 * contact's main-type phone number.
 */
package com.motorola.ptt.contacts.repository

import android.app.Application
import android.content.ContentProviderOperation
import android.provider.ContactsContract
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.contacts.api.ContactApi
import com.motorola.ptt.contacts.api.ContactInfoApi
import com.motorola.ptt.contacts.dao.ContactInfoDao
import com.motorola.ptt.contacts.model.User
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.remote.ContactResponse
import com.motorola.ptt.contacts.remote.UserRequest
import com.motorola.ptt.contacts.remote.UserResponse
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.NetworkUtils
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import com.motorola.ptt.util.toBase64
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Every method that touches the network, the database or the contacts provider either runs its
 * work inside doAsync or is reached from a Retrofit callback, so the public entry points return
 * before that work is done.
 */
class ContactRepository(application: Application) : BaseRepository(application) {
    /**
     * Both DAOs come from the single AppDatabase instance for the application, so every repository
     * object reads and writes the same tables.
     */
    internal val userDao = AppDatabase.getInstance(application).userDao()
    internal val contactInfoDao: ContactInfoDao = AppDatabase.getInstance(application).contactInfoDao()
    /**
     * The base URL is read once, when the repository is constructed, so a later change to the
     * crowd management server only takes effect in a new repository; Retrofit rejects a base URL
     * it cannot parse, which makes construction throw.
     */
    internal val api: ContactApi = Retrofit.Builder()
            .baseUrl(CrowdManager.getInstance().crowdManagementServer)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ContactApi::class.java)

    /**
     * Shares the same HTTP client as api but points at a second base URL, so the two interfaces
     * can reach different hosts with one connection setup.
     */
    internal val contactInfoApi: ContactInfoApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getWorkdayBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ContactInfoApi::class.java)

    /**
     * Maps the result code carried inside a successful HTTP body to an outcome; it is separate
     * from the HTTP status, so a 200 reply can still carry an error code here.
     */
    enum class ResultCode(val code: String) {
        SUCCESS_CODE("FF"),
        INTERNAL_SERVER_ERROR("FE"),
        INVALID_JWT_TOKEN("05"),
        BAD_REQUEST("00"),
        UNKNOWN("");

        companion object {
            /**
             * Built once from values(), so adding an enum entry with its code is enough for
             * lookups to find it.
             */
            private val fromCode = values().associate { it.code to it }

            /**
             * Lets callers write ResultCode(code) like a constructor; for example ResultCode("05")
             * gives INVALID_JWT_TOKEN, while null or an unlisted code such as "AB" gives UNKNOWN,
             * so the lookup never throws.
             */
            operator fun invoke(code: String?) = fromCode[code] ?: UNKNOWN
        }
    }

    /**
     * Used twice per response, once to pick the log message and once to decide whether to clear
     * isUpdating; both calls get the same code, so they always agree.
     */
    private fun toResultCode(code: String?) = ResultCode(code)

    companion object {
        private const val TAG = "ContactRepository"
        // Posted into numberOfNewContacts in place of a count; it is negative, so observers can
        // tell it apart from any number of imported contacts, including zero.
        const val ERROR_IMPORTING_CONTACTS = -1L
        // Lives in the companion, so it is one flag shared by every repository instance and every
        // observer; it starts as true, so a status check made before any update reports
        // UPDATING_WHITELIST until something posts false.
        internal val isUpdating = MutableLiveData(true)
        private const val EMPTY_STRING = ""
    }

    /**
     * Runs on each change of isUpdating while the mediator is observed; a null value is treated
     * like false, because only an exact true takes the updating branch.
     */
    private fun updateWhiteListStatus(isUpdating: Boolean?, isWhitelisted: MediatorLiveData<WhitelistStatus>, targetAddress: String) {
        if (isUpdating == true) {
            OLog.d(TAG, "Updating whitelist...")

            isWhitelisted.postValue(WhitelistStatus.UPDATING_WHITELIST)
        } else {
            // The DAO calls must stay off the main thread, so the lookup runs in doAsync and the
            // result is posted rather than set.
            doAsync {
                val countWhitelistedUsers = userDao.countWhitelistedUsers()

                // The address lookup is skipped when the table holds no whitelisted users, since
                // the result would not be used.
                val user: User? = if (countWhitelistedUsers > 0) {
                    userDao.selectByAddress(targetAddress)
                } else {
                    null
                }

                // Example: with 0 whitelisted users any address is WHITELISTED; with 3 users and
                // no row for the address it is NOT_WHITELISTED; with 3 users and a matching row it
                // is WHITELISTED.
                val status = if (countWhitelistedUsers == 0L) {
                    OLog.d(TAG, "User $targetAddress is whitelisted because there is no whitelist")

                    WhitelistStatus.WHITELISTED
                } else if (user == null) {
                    OLog.d(TAG, "User $targetAddress is not one of the $countWhitelistedUsers whitelisted users")

                    WhitelistStatus.NOT_WHITELISTED
                } else {
                    OLog.d(TAG, "Found ${user.toJson()} from $countWhitelistedUsers whitelisted users")

                    WhitelistStatus.WHITELISTED
                }

                isWhitelisted.postValue(status)
            }
        }
    }

    /**
     * Builds one log line from the error class, the action text and the request. A
     * SocketTimeoutException while getting the whitelist gives "Timeout error trying to get
     * whitelist contacts with {...}: <error>". Any other Throwable is labelled "Unknown error".
     */
    fun <Request> failureMessage(action: String, error: Throwable, request: Request?): String {
        val type = when (error) {
            is SocketTimeoutException -> "Timeout error"
            is UnknownHostException -> "Unknown host error"
            is ConnectException -> "Connection error"
            else -> "Unknown error"
        }

        // A null request adds nothing, which is how ImportContactCallback logs a failure with no
        // request object.
        val requestJson = if (request != null) {
            "with ${(request as Any).toJson()}"
        } else {
            EMPTY_STRING
        }

        return "$type $action $requestJson: $error"
    }

    /**
     * Returns two lines joined by a newline. errorBody defaults to null, and a null body is
     * printed as the text "null" by the string template.
     */
    fun <Request> errorMessage(httpStatus: Int, action: String, request: Request, errorBody: ResponseBody? = null) = listOf(
            "Error code $httpStatus $action with request ${(request as Any?).toJson()}.",
            "Error body returned: ${errorBody?.toJson()}",
            )
            .joinToString(separator = "\n")

    /**
     * Example: (true, 200) gives "Received a successful response with code 200".
     */
    fun responseMessage(isSuccessful: Boolean, httpStatus: Int): String {
        val type = if (isSuccessful) {
            "successful"
        } else {
            "unsuccessful"
        }

        return "Received a $type response with code $httpStatus"
    }

    fun updateWhitelisted() {
        doAsync {
            // The flag is set before the network check; with no connection it is cleared again
            // and no request is sent.
            isUpdating.postValue(true)

            if (!NetworkUtils.isInternetConnected()) {
                OLog.d(TAG,"No internet connection to request whitelisted users")
                isUpdating.postValue(false)
            } else {
                // The JID node is Base64-encoded before being sent as the source address; the
                // server's BAD_REQUEST answer is logged as an invalid source address.
                val internalIdentifier = XmppAccount.getJidNode()

                val sourceAddress = internalIdentifier.toBase64()

                val request = UserRequest(sourceAddress)

                OLog.d(TAG, "Request to query whitelisted users: ${request.toJson()}")

                // enqueue returns at once, and the outcome arrives later on
                // UpdateWhiteListCallback; isUpdating stays true until one of that callback's
                // paths, or the background task it starts, posts false.
                api.getWhitelisted(request).enqueue(UpdateWhiteListCallback(request))
            }
        }
    }

    /**
     * Each call makes a new mediator tied to the shared isUpdating flag, so several screens can
     * watch different addresses. The source is only observed while the returned LiveData has an
     * active observer, and the observer first gets the flag's current value.
     */
    fun checkIsWhitelisted(targetAddress: String): LiveData<WhitelistStatus> {
        val isWhitelisted = MediatorLiveData<WhitelistStatus>()

        isWhitelisted.addSource(isUpdating) { updateWhiteListStatus(it, isWhitelisted, targetAddress) }

        return isWhitelisted
    }

    /**
     * The LiveData is returned empty and at once; this method posts nothing itself, and any value
     * comes from the closure run on doAsync's background thread, which is handed both the LiveData
     * and this repository.
     */
    fun importRestrictedContacts(): LiveData<Long> {
        val numberOfNewContacts = MutableLiveData<Long>()

        doAsync(task = ContactRepositoryImportRestrictedContactsClosure(numberOfNewContacts, this))

        return numberOfNewContacts
    }

    /**
     * Same shape as importRestrictedContacts, but it hands the LiveData to a different closure, so
     * the two imports can be started and observed independently.
     */
    fun importContacts(): LiveData<Long> {
        val numberOfNewContacts = MutableLiveData<Long>()

        doAsync(task = ContactRepositoryImportContactsClosure(numberOfNewContacts, this))

        return numberOfNewContacts
    }

    /**
     * Reads every stored contact-info row on the background thread and hands each row to the
     * closure through forEachParallel; the order and overlap of the per-row work is whatever
     * forEachParallel gives.
     */
    fun saveContacts() {
        doAsync {
            contactInfoDao.selectAll().forEachParallel(ContactRepositorySaveContactsClosure(this@ContactRepository))
        }
    }

    /**
     * A blank ufmi returns before anything is read, written or logged to analytics. initialUfmi,
     * when given, is the key used to find the existing contact, while ufmi is the value written,
     * so a contact found under its old ufmi ends up stored under the new one.
     */
    fun saveContact(name: String, ufmi: String, phone: String, email: String, initialUfmi: String? = null, shouldUpdateName: Boolean = true) {
        if (ufmi.isBlank()) {
            return
        }

        val application = MainApp.getInstance()
        val operations = ArrayList<ContentProviderOperation>()
        // Falls back to ufmi when no earlier ufmi is given, so the lookup, the default name and
        // the stored-contact check below all use the same key.
        val initalUfmiAux = if (initialUfmi.isNullOrBlank()) ufmi else initialUfmi

        val id = ContactUtils.getContactIdFromUfmi(application, initalUfmiAux)
        // A contact id of -1 stands for "no contact found"; this flag picks between the update and
        // insert branches and may be cleared below.
        var isContactRegistered = id != -1L

        // A blank name is replaced by the ufmi, so a newly inserted contact always has some
        // display name.
        var nameAux = if (name.isBlank()) initalUfmiAux else name

        // Here we check if this contact is saved with all the information, otherwise it is deleted
        if (isContactRegistered) {
            val profile = getContactInfo(initalUfmiAux)
            val storedName = profile.name
            val storedEmail = profile.emails.firstOrNull()?.email
            val storedPhone = profile.phones.firstOrNull()?.number

            // Example: a stored contact with a name and ufmi but no email, saved again with email
            // "a@b", takes this branch; it is deleted and rebuilt by the insert branch with every
            // field, rather than updated.
            if ((shouldUpdateName && storedName == null && name.isNotBlank()) ||
                    (storedEmail == null && email.isNotBlank()) ||
                    (storedPhone == null && phone.isNotBlank())) {
                // When the name must not change or none is given, the stored name is carried over
                // into the re-inserted contact so the delete does not lose it.
                if ((!shouldUpdateName || name.isBlank()) && storedName != null) {
                    nameAux = storedName
                }

                // Deleted here, on this thread, before applyBatch below inserts the new raw
                // contact, so the removal cannot reach the contact the new data is aggregated into.
                ContactUtils.getContactUri(application, initalUfmiAux)?.let { application.contentResolver.delete(it, null, null) }
                isContactRegistered = false
            }
        }

        // Update branch: each operation selects rows by the contact id plus the data kind and
        // type, so a row of that kind and type that does not exist is simply not matched and
        // nothing is added.
        if (isContactRegistered) {
            val personalPhonePredicate = "${ContactsContract.Data.MIMETYPE}='${ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}' AND ${ContactsContract.CommonDataKinds.Phone.TYPE}=?"
            val namePredicate = "${ContactsContract.Data.MIMETYPE}='${ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}'"
            val emailPredicate = "${ContactsContract.Data.MIMETYPE}='${ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}' AND ${ContactsContract.CommonDataKinds.Email.TYPE}=?"

            // The main-type phone row holds the ufmi, which is how a renamed ufmi replaces the old
            // value on the same contact.
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("${ContactsContract.Data.CONTACT_ID}=? AND $personalPhonePredicate",
                            arrayOf(id.toString(), ContactsContract.CommonDataKinds.Phone.TYPE_MAIN.toString()))
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ufmi).build())

            // The name row is only rewritten when a non-blank name is given and name updates are
            // allowed, so other callers keep the stored name.
            if (shouldUpdateName && name.isNotBlank()) {
                operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                        .withSelection("${ContactsContract.Data.CONTACT_ID}=? AND $namePredicate",
                                arrayOf(id.toString()))
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameAux).build())
            }

            // Work phone and work email are written as given, so a blank phone or email here
            // replaces the stored value with a blank one.
            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("${ContactsContract.Data.CONTACT_ID}=? AND $personalPhonePredicate",
                            arrayOf(id.toString(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK.toString()))
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone).build())

            operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection("${ContactsContract.Data.CONTACT_ID}=? AND $emailPredicate",
                            arrayOf(id.toString(), ContactsContract.CommonDataKinds.Email.TYPE_WORK.toString()))
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email).build())
        } else {
            // With a blank name nothing is queued for a contact that was not stored before, so it
            // is never created and applyBatch runs on an empty list.
            if (name.isNotBlank() || id != -1L) {
                // This raw contact insert must stay first in the list: every data row below sets
                // RAW_CONTACT_ID by back reference to the result at index 0.
                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build())

                operations.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameAux)
                        .build())

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, ufmi)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
                        .build())

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                        .build())

                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email)
                        .withValue(ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build())
            }
        }

        try {
            // All queued operations go in one batch; any exception is caught and logged, so the
            // caller is never told whether the save worked.
            application.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // Analytics are only logged when names may be updated, so saves that keep the stored
            // name leave no success or error record.
            if (shouldUpdateName) {
                AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.SUCCESSFUL)
            }
        } catch (e: Exception) {
            if (shouldUpdateName) {
                AnalyticsWrapper.logSaveContactState(AnalyticsWrapper.SaveContactState.DATABASE_ERROR)
            }

            OLog.e(TAG, e.toString())
        }
    }

    /**
     * Returns an empty Profile when no contact matches the address. Otherwise name, ufmi, phones
     * and emails are filled from the contact's data rows.
     */
    fun getContactInfo(address: String): Profile {
        val profile = Profile()
        val application = MainApp.getInstance()

        val id = ContactUtils.getContactIdFromUfmi(application, address)
        if (id != -1L) {
            // The second column is Phone.NUMBER, which is the shared DATA1 column; it also holds
            // the display name for name rows and the address for email rows, so one column serves
            // all three kinds.
            val c = application.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.Data.CONTACT_ID} = $id", null, null)

            var firstNumber = true

            while (c != null && c.moveToNext()) {
                // A null MIME type becomes "", which matches no branch, so that row is skipped.
                val mimeType = c.getString(0) ?: ""
                val value = c.getString(1)

                when (mimeType) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        profile.name = value

                    }
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        // No sort order is given, so "first" is whichever phone row the provider
                        // returns first. That row fills ufmi, and each later phone row replaces
                        // phones with a one-item list, so only the last one is kept.
                        if (firstNumber) {
                            profile.ufmi = value
                            firstNumber = false
                        } else {
                            profile.phones = mutableListOf(Phone(profileUfmi = address, number = value))
                        }
                    }
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                        // Each email row replaces the list as well, so the profile holds at most
                        // one email; saveContact reads it with firstOrNull.
                        profile.emails = mutableListOf(Email(profileUfmi = address, email = value))
                    }
                }
            }

            c?.close()

            OLog.d(TAG, "Contact name: ${profile.name} Ufmi: ${profile.ufmi}")
        }

        return profile
    }

    /**
     * A null or blank address returns at once. The try covers the lookup and the dispatch only;
     * the delete itself runs later in the closure on doAsync's thread.
     */
    fun deleteContact(address: String?) {
        try {
            if (address.isNullOrBlank()) {
                return
            }

            val context = MainApp.getInstance()
            val contactUri = ContactUtils.getContactUri(context, address)
            // Only a URI that passes ContactUtils.isValidUri is handed on, so a missing or
            // rejected URI ends the call with nothing deleted and nothing logged.
            if (contactUri != null && ContactUtils.isValidUri(contactUri)) {
                doAsync(task = ContactRepositoryDeleteContactClosure(context, contactUri))
            }
        } catch (e: Exception) {
            OLog.d(TAG, e.toString())
        }
    }

    /**
     * Handles the whitelist reply; only SUCCESS_CODE hands the users to a background task, other
     * outcomes are logged and clear isUpdating.
     */
    inner class UpdateWhiteListCallback(private val request: UserRequest) : Callback<UserResponse> {
        private val action = "trying to get whitelist contacts"

        override fun onFailure(call: Call<UserResponse>, error: Throwable) {
            OLog.e(TAG, failureMessage(action, error, request))
            isUpdating.postValue(false)
        }

        override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
            // The HTTP status is used only for logging here; the path taken depends on
            // isSuccessful, the body and the result code inside it.
            val httpStatus = response.code()

            if (!response.isSuccessful) {
                val errorBody = response.errorBody()

                OLog.w(TAG, errorMessage(httpStatus, action, request, errorBody))
                isUpdating.postValue(false)
            } else {
                val responseBody = response.body()

                // A missing body or result clears isUpdating and ends the callback.
                if (responseBody == null) {
                    OLog.e(TAG, "Empty user response with status $httpStatus $action")
                    isUpdating.postValue(false)

                    return
                }

                val result = responseBody.result

                if (result == null) {
                    OLog.e(TAG, "Empty result response response with status $httpStatus $action")
                    isUpdating.postValue(false)

                    return
                }

                OLog.d(TAG, "Whitelisted users response: ${responseBody.toJson()}")

                // The users are built before the result code is checked, but they are only used on
                // SUCCESS_CODE.
                val users = responseBody.toUsers()

                when (toResultCode(result.code)) {
                    ResultCode.SUCCESS_CODE -> doAsync(task = ContactRepositoryUpdateWhiteListCallbackOnResponseClosure(this@ContactRepository, users))
                    ResultCode.INTERNAL_SERVER_ERROR -> OLog.e(TAG, "Server error when $action")
                    ResultCode.INVALID_JWT_TOKEN -> OLog.e(TAG, "Invalid JWT token $action")
                    ResultCode.BAD_REQUEST -> OLog.e(TAG, "Invalid source address $action")
                    else -> OLog.e(TAG, "Something went wrong $action")
                }

                // On SUCCESS_CODE this callback leaves isUpdating as it is, so observers of
                // checkIsWhitelisted keep seeing UPDATING_WHITELIST until another post of false.
                if (toResultCode(result.code) != ResultCode.SUCCESS_CODE) {
                    isUpdating.postValue(false)
                }
            }
        }
    }

    /**
     * Every failure path posts ERROR_IMPORTING_CONTACTS so observers of numberOfNewContacts always
     * receive a value, and clears isUpdating; on success both happen in the background task.
     */
    inner class UpdateRestrictedContactCallback(private val request: UserRequest, val numberOfNewContacts: MutableLiveData<Long>) : Callback<UserResponse> {
        private val action = "trying to update restricted contacts"

        override fun onFailure(call: Call<UserResponse>, error: Throwable) {
            // Logs with its own action text rather than the action field, so failures and error
            // responses from this callback read differently in the log.
            OLog.e(TAG, failureMessage("updating restricted contact callback", error, request))
            numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
            isUpdating.postValue(false)
        }

        override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
            val httpStatus = response.code()

            if (!response.isSuccessful) {
                val errorBody = response.errorBody()

                OLog.w(TAG, errorMessage(httpStatus, action, request, errorBody))
                numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                isUpdating.postValue(false)
            } else {
                OLog.d(TAG, responseMessage(response.isSuccessful, httpStatus))

                val responseBody = response.body()

                if (responseBody == null) {
                    OLog.e(TAG, "Empty response with status $httpStatus $action")
                    numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    isUpdating.postValue(false)

                    return
                }

                val result = responseBody.result

                if (result == null) {
                    OLog.e(TAG, "Result response empty with status $httpStatus $action")
                    numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    isUpdating.postValue(false)

                    return
                }

                when (toResultCode(result.code)) {
                    // Passes the callback itself, which carries numberOfNewContacts, so the
                    // background task can post the count and the response body together.
                    ResultCode.SUCCESS_CODE -> doAsync(task = ContactRepositoryUpdateRestrictedContactCallbackOnResponseClosure(this@ContactRepository, responseBody, this))
                    ResultCode.INTERNAL_SERVER_ERROR -> {
                        OLog.e(TAG, "Server error with response ${responseBody.toJson()} when $action")
                        numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    }
                    ResultCode.INVALID_JWT_TOKEN -> {
                        OLog.e(TAG, "Invalid JWT token with response ${responseBody.toJson()} $action")
                        numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    }
                    ResultCode.BAD_REQUEST -> {
                        OLog.e(TAG, "Invalid source address with response ${responseBody.toJson()} $action")
                        numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    }
                    else -> {
                        OLog.e(TAG, "Unknown error with response ${responseBody.toJson()} $action")
                        numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    }
                }

                // Each non-success branch above has already posted the error value, so only
                // isUpdating is left to clear here.
                if (toResultCode(result.code) != ResultCode.SUCCESS_CODE) {
                    isUpdating.postValue(false)
                }
            }
        }
    }

    /**
     * Unlike the whitelist callbacks it never touches isUpdating. Every path except a 200 reply
     * with a body posts ERROR_IMPORTING_CONTACTS, so observers of numberOfNewContacts always get a
     * value.
     */
    inner class ImportContactCallback(val numberOfNewContacts: MutableLiveData<Long>) : Callback<List<ContactResponse>> {
        private val action = "trying to import contacts"

        override fun onResponse(call: Call<List<ContactResponse>>, response: Response<List<ContactResponse>>) {
            val httpStatus = response.code()

            OLog.d(TAG, responseMessage(response.isSuccessful, httpStatus))

            // The branch is picked by the raw HTTP status; for example, a 401 falls to the else
            // branch and is logged as unexpected.
            when (httpStatus) {
                200 -> {
                    if (!response.isSuccessful) {
                        OLog.e(TAG, "This is not expected. Unsuccessful response with HTTP status ok $action")
                        numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                    } else {
                        val responseBody = response.body()

                        if (responseBody == null) {
                            OLog.e(TAG, "Successful response with HTTP status ok, but response is empty $action")
                            numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)

                            return
                        }

                        OLog.d(TAG, "We received ${responseBody.toJson()} $action")

                        // The non-null body and this callback go to the background task, which can
                        // then reach numberOfNewContacts through the callback.
                        doAsync(task = ContactRepositoryImportContactCallbackOnResponseClosure(responseBody, this@ContactRepository, this))
                    }
                }
                403 -> {
                    OLog.e(TAG, "We were forbidden to import contacts, the token is probably wrong $action")
                    numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                }
                500 -> {
                    OLog.e(TAG, "Internal server error $action")
                    numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                }
                else -> {
                    OLog.e(TAG, "Unexpected error: $httpStatus $action")
                    numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)
                }
            }
        }

        /**
         * The error value is posted before logging, and failureMessage gets a null request, so the
         * log line carries no request JSON.
         */
        override fun onFailure(call: Call<List<ContactResponse>>, error: Throwable) {
            numberOfNewContacts.postValue(ERROR_IMPORTING_CONTACTS)

            OLog.e(TAG, failureMessage("updating contact callback", error, null))
        }
    }
}
