/*
 * Keeps user profiles in step between a local database and a remote profile server. Reads post
 * cached rows first and fetch from the server only the profiles not kept after an expiry check,
 * handing each server reply to updateProfile on a background task. Server writes choose create or
 * update from a shared preference flag, and a server delete removes local rows only on success.
 * Results arrive later through LiveData, so callers must observe them rather than read them at
 * once.
 */
package com.motorola.ptt.repository

import android.app.Application
import android.content.SharedPreferences

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.api.PublicProfileApi
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.database.dao.EmailDao
import com.motorola.ptt.database.dao.PhoneDao
import com.motorola.ptt.database.dao.ProfileDao
import com.motorola.ptt.database.dao.UfmiDao
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.model.profile.remote.ProfileRequest
import com.motorola.ptt.model.profile.remote.ProfileResponse
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.util.UrlUtils

import java.util.Calendar

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ProfileRepository(val application: Application) : BaseRepository(application) {

    private val profileDao: ProfileDao = AppDatabase.getInstance(application).profileDao()
    internal val phoneDao: PhoneDao = AppDatabase.getInstance(application).phoneDao()
    internal val emailDao: EmailDao = AppDatabase.getInstance(application).emailDao()
    internal val ufmiDao: UfmiDao = AppDatabase.getInstance(application).ufmiDao()
    /**
     * Every getProfiles call returns this same object, so values posted for a later call also
     * reach observers of an earlier one.
     */
    internal val profilesLiveData = MutableLiveData<List<Profile>>()
    internal val mSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    private val api = Retrofit.Builder()
            .baseUrl(UrlUtils.getPublicProfileServerUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PublicProfileApi::class.java)

    fun sendProfile(profile: Profile): LiveData<Profile> {
        val profileData = MutableLiveData<Profile>()
        // The hash is cleared on the passed object itself, so the caller's profile loses it too.
        profile.imageHash = null
        val profileRequest = ProfileRequest.to(application, profile)

        // A false or absent flag updates the server profile addressed by its ufmi, while true
        // creates it. getProfiles sets the flag to true when an empty reply covers the dispatch
        // id, and a successful send clears it.
        val call = if (!mSharedPreferences.getBoolean("preference_should_create_profile", false)) {
            api.updateProfile(profileRequest, profileRequest.ufmi)
        } else {
            api.sendProfile(profileRequest)
        }

        call.enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                OLog.d(TAG, "Response: $response")
                // A non-successful response sets no value and no flag, so observers receive
                // nothing.
                if (response.isSuccessful) {
                    profile.lastUpdated = Calendar.getInstance().time
                    profileData.value = profile
                    mSharedPreferences.edit().putBoolean("preference_should_create_profile", false).apply()
                }
            }

            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())

                // Only failed calls set this flag; nothing in this class reads it or clears it.
                mSharedPreferences.edit().putBoolean("preference_should_send_profile_to_server", true).apply()
            }
        })

        // This is returned before the call completes and gets a value only on success.
        return profileData
    }

    /**
     * The optional flags default to thumbnails on and dropping expired cache rows before the
     * server request is built.
     */
    fun getProfiles(profiles: List<Profile>, thumbnail: Boolean = true, shouldRequestFromServer: Boolean, isRemovalDb: Boolean = true): LiveData<List<Profile>> {
        val ufmis = profiles.map { it.ufmi }

        doAsync {
            val dbProfiles: MutableList<Profile> = selectProfiles(ufmis)
            if (dbProfiles.isNotEmpty()) {
                // Duplicates are only logged; the list is still posted as it is.
                if (ProfileUtils.hasDuplicates(dbProfiles)) OLog.d(TAG, "Duplicate profile from DB")
                // postValue is used because this runs on the doAsync background thread.
                profilesLiveData.postValue(dbProfiles)

                if (isRemovalDb) {
                    // Rows whose lastUpdated plus the expiry time is already past are dropped, so
                    // they get requested again. For example, a row updated at 1000 ms with an
                    // expiry of 500 ms is dropped at any time after 1500 ms. Every cached row must
                    // have a non-null lastUpdated.
                    dbProfiles.removeAll { (it.lastUpdated!!.time + ProfileUtils.getProfileExpiredTime(application)) < System.currentTimeMillis() }
                }
            }

            if (shouldRequestFromServer) {
                // If shouldRequestFromServer is false nothing is fetched, and when the database
                // also had no rows nothing is ever posted.
                val profilesToBeRequested = profiles.filter { !dbProfiles.contains(it) }
                if (profilesToBeRequested.isNotEmpty()) {
                    // The ufmis are sent as a quoted JSON-style array; for example, ufmis 1 and 2
                    // give ["1","2"].
                    val payload = profilesToBeRequested.joinToString(separator = ",", prefix = "[", postfix = "]") { "\"${it.ufmi}\"" }

                    val call = api.getProfile(payload)
                    OLog.d(TAG, "Request: ${call.request()}")
                    call.enqueue(object : Callback<MutableList<ProfileResponse>> {
                        override fun onResponse(call: Call<MutableList<ProfileResponse>>, response: Response<MutableList<ProfileResponse>>) {
                            if (response.isSuccessful) {
                                val profilesResponse = response.body()
                                profilesResponse?.let {
                                    if (it.isNotEmpty()) {
                                        // Each returned profile goes to updateProfile, which runs
                                        // on its own background task; nothing is posted here for
                                        // them.
                                        it.forEach { profileResponse -> updateProfile(profileResponse, thumbnail) }
                                    } else if (payload.contains(MainApp.getInstance().ipDispatch.dispatchId)) {
                                        mSharedPreferences.edit().putBoolean("preference_should_create_profile", true).apply()
                                        profilesLiveData.postValue(emptyList())
                                    }
                                }
                            }
                        }

                        // Failures are only logged, so observers keep whatever cached rows were
                        // posted.
                        override fun onFailure(call: Call<MutableList<ProfileResponse>>, t: Throwable) {
                            OLog.d(TAG, t.toString())
                        }
                    })
                }
            }
        }
        return profilesLiveData
    }

    private fun updateProfile(response: ProfileResponse, thumbnail: Boolean = true) {
        doAsync(task = ProfileRepositoryUpdateProfileClosure(response, this, thumbnail))
    }

    /**
     * The delete runs on the server first. Only a successful reply removes the stored picture and
     * the local rows, and an unsuccessful reply reports its HTTP status code.
     */
    fun deleteProfile(profile: Profile): LiveData<Resource<Any>> {
        val result = MutableLiveData<Resource<Any>>()

        val call = api.delete(profile.ufmi)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    ProfileUtils.removeMyProfilePicture(application)
                    // The local delete runs on a background task, so success is reported before
                    // the rows are actually gone.
                    delete(profile)
                    result.value = Resource.success(null)
                } else {
                    result.value = Resource.error(response.code(), null)
                }
            }

            // A network failure (no connection, timeout) is an error without an HTTP status, code 0.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                result.value = Resource.error(0, null)
            }
        })
        return result
    }

    fun setImagesProfile(response: ProfileResponse, profile: Profile, profileFromDb: ProfileView?, thumbnail: Boolean = true) {
        // This builds the same bracketed list format as getProfiles, for this single profile, with
        // element text from the joined-ufmis transform.
        val payload = listOf(profile).joinToString(separator = ",", prefix = "[", postfix = "]", transform = ProfileRepositorySetImagesProfileJoinedUfmisClosure)
        val call = api.getImages(payload, thumbnail)

        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(ProfileRepositorySetImagesProfileClosure(thumbnail, response, profileFromDb, profile, this))
    }

    /* AppDatabase Operations */

    fun insert(profile: Profile) {
        // The deduplicated result, not the argument, is what gets written, including its child
        // lists.
        var psd = ProfileUtils.removeDuplicates(profile)

        doAsync {
            profileDao.insert(psd)
            // Only non-empty child lists are passed to their DAOs.
            if (psd.phones.isNotEmpty()) phoneDao.insert(psd.phones)
            if (psd.emails.isNotEmpty()) emailDao.insert(psd.emails)
            if (psd.ufmis.isNotEmpty()) ufmiDao.insert(psd.ufmis)
        }
    }

    fun update(profile: Profile) {
        var psd = ProfileUtils.removeDuplicates(profile)

        doAsync {
            profileDao.update(psd)

            // A row that already has an id is updated in place, and a row without one is new and
            // is inserted.
            if (psd.phones.isNullOrEmpty().not()) {
                for (phone in psd.phones) {
                    if (phone.id != null) {
                        phoneDao.update(phone)
                    } else {
                        phoneDao.insert(phone)
                    }
                }
            }
            if (psd.emails.isNullOrEmpty().not()) {
                for (email in psd.emails) {
                    if (email.id != null) {
                        emailDao.update(email)
                    } else {
                        emailDao.insert(email)
                    }
                }
            }
            if (psd.ufmis.isNullOrEmpty().not()) {
                for (ufmi in psd.ufmis) {
                    if (ufmi.id != null) {
                        ufmiDao.update(ufmi)
                    } else {
                        ufmiDao.insert(ufmi)
                    }
                }
            }
        }
    }

    /**
     * No deduplication is done here, so the child lists are deleted exactly as the profile holds
     * them.
     */
    fun delete(profile: Profile) {
        doAsync {
            profileDao.delete(profile)
            if (profile.phones.isNotEmpty()) phoneDao.delete(profile.phones)
            if (profile.emails.isNotEmpty()) emailDao.delete(profile.emails)
            if (profile.ufmis.isNotEmpty()) ufmiDao.delete(profile.ufmis)
        }
    }

    fun select(): LiveData<List<ProfileView>> {
        return profileDao.select()
    }

    fun select(ufmi: String): LiveData<ProfileView> {
        return profileDao.select(ufmi)
    }

    /**
     * Unlike the LiveData overloads, this returns the row directly, so the caller waits for the
     * query.
     */
    fun selectProfile(ufmi: String): ProfileView {
        return profileDao.selectProfile(ufmi)
    }

    private fun selectProfiles(ufmis: List<String>): MutableList<Profile> {
        // A mutable copy is returned so that getProfiles can remove expired rows from it.
        return profileDao.selectProfiles(ufmis).toMutableList()
    }

    companion object {
        const val TAG = "ProfileRepository"
    }

}
