/*
 * Gives the UI profile data from ProfileRepository, which combines a local store with server
 * requests. The user's own profile reaches observers through one MediatorLiveData, which collects
 * both local lookups from getMyProfile and server replies from sendProfile. Other profiles are
 * looked up by pushing a Profile or a list into a request LiveData, which switchMap turns into
 * repository queries. For those pushes to produce results, the matching result getter must be
 * called and observed. Shared preferences record pending sends and whether the profile should be
 * recreated.
 */
package com.motorola.ptt.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.util.NetworkUtils
import org.jetbrains.anko.doAsync

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val requestProfileLiveData = MutableLiveData<Profile>()
    private val requestProfilesLiveData = MutableLiveData<List<Profile>>()

    private val myProfileMediator = MediatorLiveData<Profile>()
    /**
     * Runs for every emission from any source added to the mediator. If the profile is null and
     * the create flag is set, as deleteProfile sets it after a successful delete, the user's
     * profile is rebuilt from ProfileUtils and sent again. The null is still forwarded to
     * observers.
     */
    private val myProfileMediatorObserver = Observer<Profile> { profile ->
        if (profile == null) {
            if (PreferenceManager.getDefaultSharedPreferences(getApplication<Application>()).getBoolean("preference_should_create_profile", false)) {
                val myProfile = ProfileUtils.getMyProfile()
                sendProfile(myProfile)
            }
        }
        myProfileMediator.value = profile
    }

    private val profileRepository = ProfileRepository(application)

    private var myProfileLiveData: LiveData<Profile>? = null
    private var profileLiveData: LiveData<Profile>? = null
    private var profilesLiveData: LiveData<List<Profile>>? = null
    private var sendProfileLiveData: LiveData<Profile>? = null

    fun getMyProfileResult(): LiveData<Profile> = myProfileMediator

    fun sendProfile(profile: Profile) {
        val context = getApplication<Application>()
        // This is true when the device is offline. In that case the server call below is skipped,
        // and the flag is stored so the send can happen later.
        val shouldSendProfileToServer = !NetworkUtils.isNetworkConnected(context)

        var filteredProfile = profile
        if (ProfileUtils.hasDuplicates(profile)) {
            filteredProfile = ProfileUtils.removeDuplicates(profile)
        }

        // The local store is written on a background thread, updating the existing row for this
        // ufmi or inserting a new one. This happens whatever the connectivity, and it is not
        // ordered relative to the server send below.
        doAsync {
            var result = selectProfile(filteredProfile.ufmi)
            if (result != null) {
                profileRepository.update(filteredProfile)
            } else {
                profileRepository.insert(filteredProfile)
            }
        }

        if (!shouldSendProfileToServer) {
            // Each send adds its result as another mediator source, so the server's reply reaches
            // getMyProfileResult observers through the same null-handling observer.
            sendProfileLiveData = profileRepository.sendProfile(filteredProfile)

            sendProfileLiveData?.let {
                myProfileMediator.addSource(it, myProfileMediatorObserver)
            }
        }

        // Remember to send the profile later when offline now
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preference_should_send_profile_to_server", shouldSendProfileToServer).apply()
    }

    fun getMyProfile() {
        getMyProfile(false)
    }

    fun getMyProfile(shouldForceRequest: Boolean = false) {
        val profile = ProfileUtils.getMyProfile()
        // Each call creates a new mapped source and adds it to the mediator, while earlier sources
        // stay attached. Only the first profile is used, or null for an empty list. A forced
        // request bypasses the connection check.
        myProfileLiveData = Transformations.map(profileRepository.getProfiles(listOf(profile), thumbnail = false, shouldRequestFromServer = shouldForceRequest || canRequestFromServer())) {
            if (it.isNotEmpty()) it[0] else null
        }

        myProfileLiveData?.let {
            myProfileMediator.addSource(it, myProfileMediatorObserver)
        }
    }

    fun getProfileByUfmi(ufmi: String): LiveData<ProfileView> {
        return profileRepository.select(ufmi)
    }

    fun selectProfile(ufmi: String): ProfileView? {
        return profileRepository.selectProfile(ufmi)
    }

    fun getProfileResult(): LiveData<Profile> = getProfileResult(true)

    fun getProfileResult(isThumbnail: Boolean = true): LiveData<Profile> {
        if (profileLiveData == null) {
            // This is built once and cached, so isThumbnail from the first call applies to every
            // later request. Each new requestProfile value replaces the previous query, and an
            // empty result falls back to the requested profile itself.
            profileLiveData = Transformations.switchMap(requestProfileLiveData) { profile ->
                Transformations.map(profileRepository.getProfiles(listOf(profile), thumbnail = isThumbnail, shouldRequestFromServer = canRequestFromServer())) {
                    if (it.isNotEmpty()) it[0] else profile
                }
            }
        }

        return profileLiveData!!
    }

    fun requestProfile(profile: Profile) {
        requestProfileLiveData.value = profile
    }

    fun getProfilesResult(): LiveData<List<Profile>> = getProfilesResult(true)
    fun getProfilesResult(isThumbnail: Boolean = true): LiveData<List<Profile>> = getProfilesResult(isThumbnail, true)

    fun getProfilesResult(isThumbnail: Boolean = true, isRemovalDb: Boolean = true): LiveData<List<Profile>> {
        if (profilesLiveData == null) {
            // As in getProfileResult, the first call's isThumbnail and isRemovalDb are kept for
            // every later requestProfiles value.
            profilesLiveData = Transformations.switchMap(requestProfilesLiveData) { profiles ->
                profileRepository.getProfiles(profiles, thumbnail = isThumbnail, shouldRequestFromServer = canRequestFromServer(), isRemovalDb = isRemovalDb)
            }
        }

        return profilesLiveData!!
    }

    fun requestProfiles(profiles: List<Profile>) {
        requestProfilesLiveData.value = profiles
    }

    fun deleteProfile(profile: Profile): LiveData<Resource<Any?>> {
        return Transformations.map(profileRepository.deleteProfile(profile)) {
            if (it.status == Resource.Status.SUCCESS) {
                // The flag makes the mediator observer recreate the profile the next time a null
                // own profile arrives. The resource is passed through unchanged.
                PreferenceManager.getDefaultSharedPreferences(getApplication<Application>()).edit().putBoolean("preference_should_create_profile", true).apply()
            }
            return@map it
        }
    }

    /**
     * Server lookups are allowed only while the app-wide ipDispatch reports an XMPP connection.
     */
    private fun canRequestFromServer(): Boolean {
        val mainApp = MainApp.getInstance()
        val ipDispatch = mainApp.ipDispatch
        return ipDispatch.isXmppConnected
    }
}
