/*
 * Finishes a profile update by making its image current and then publishing the profile. It
 * compares the profile with the stored ProfileView by image hash and downloads from url only when
 * needed. It saves the bitmap through ProfileUtils as a thumbnail or a full image, as thumbnail
 * says, and posts the profile as a one-element list to repository.profilesLiveData. The
 * AnkoAsyncContext it receives is not used.
 */
package com.motorola.ptt.repository

import android.webkit.URLUtil

import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils

import org.jetbrains.anko.AnkoAsyncContext

internal class ProfileRepositorySetImagesProfileOnResponseClosure(
    private val url: String?,
    private val profileFromDb: ProfileView?,
    private val profile: Profile,
    private val thumbnail: Boolean,
    private val repository: ProfileRepository
) : (AnkoAsyncContext<ProfileRepositorySetImagesProfileClosure>) -> Unit {
    /**
     * Every path posts the profile once, so observers get an update whether or not an image is
     * downloaded.
     */
    override fun invoke(asyncContext: AnkoAsyncContext<ProfileRepositorySetImagesProfileClosure>) {
        url?.let {

            // The download is skipped when the stored hash matches and a thumbnail is wanted or
            // the full image is already on disk, or when the url is not valid.
            if (profileFromDb != null && profileFromDb.profile.imageHash == profile.imageHash &&
                        (thumbnail || profile.imageExists(repository.application)) || !URLUtil.isValidUrl(url)) {

                repository.profilesLiveData.postValue(listOf(profile))
            } else {
                val bitmap = ImageUtils.getBitmapFromURL(url)
                if (bitmap != null) {
                            // The image is saved before the post, so the save call has returned by
                            // the time observers are notified.
                            ProfileUtils.saveProfileImage(repository.application, profile, bitmap, thumbnail)
                    repository.profilesLiveData.postValue(listOf(profile))
                } else {
                    // The profile is still posted without its image, and a flag records that the
                    // image download failed.
                    repository.profilesLiveData.postValue(listOf(profile))
                    PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit()
                                .putBoolean("preference_profile_image_error", true)
                                .apply()
                }

            }

        } ?: repository.profilesLiveData.postValue(listOf(profile))
    }
}
