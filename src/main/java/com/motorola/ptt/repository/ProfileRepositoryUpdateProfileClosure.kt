package com.motorola.ptt.repository

import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.remote.ProfileResponse
import java.io.File
import java.util.Calendar
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Update the profile sync information to the profile table in the database.
 */
class ProfileRepositoryUpdateProfileClosure(
    private val response: ProfileResponse,
    private val repository: ProfileRepository,
    private val thumbnail: Boolean
) : (AnkoAsyncContext<ProfileRepository>) -> Unit {

    override fun invoke(thisContext: AnkoAsyncContext<ProfileRepository>) {
        // convert portal contact format to profile model
        val profile = response.convert()
        OLog.d("ProfileRepository", "Profile information: $profile")
        profile.lastUpdated = Calendar.getInstance().time
        var image: File?
        // Get the user fields from portal when is local user
        if (profile.ufmi == MainApp.getInstance().ipDispatch.dispatchId) {
            val resp = profile.trackLocationPermission
            if (resp != null) {
                val preferences = repository.mSharedPreferences
                preferences.edit().putInt("preference_track_location_response", resp.value).apply()
                // The value was just written, so this reads -1 only when resp.value itself is -1,
                // which marks the status false.
                if (preferences.getInt("preference_track_location_response", -1) == -1) {
                    preferences.edit().putBoolean("preference_track_location_status", false).apply()
                }
            }
        }
        // With no image hash, both cached image files are removed; File.delete() returns false
        // without throwing if a file is absent.
        if (profile.imageHash.isNullOrEmpty()) {
            image = File(profile.getThumbnailImagePath(repository.application))
            image.delete()
            image = File(profile.getImagePath(repository.application))
            image.delete()
        }
        // Check if the user already exists in the database
        val profileFromDb = repository.selectProfile(profile.ufmi)
        repository.setImagesProfile(response, profile, profileFromDb, thumbnail)

        if (profileFromDb != null) {
            // delete associated ufmis, phones and emails
            val ufmi = profileFromDb.profile.ufmi
            // Child ufmi, phone and email rows are cleared first, so the update does not leave
            // stale entries beside the new ones.
            repository.ufmiDao.deleteByProfileUfmi(ufmi)
            repository.phoneDao.deleteByProfileUfmi(ufmi)
            repository.emailDao.deleteByProfileUfmi(ufmi)
            // if the user already exists then update the profile information
            repository.update(profile)
        } else {
            repository.insert(profile)
        }
    }
}
