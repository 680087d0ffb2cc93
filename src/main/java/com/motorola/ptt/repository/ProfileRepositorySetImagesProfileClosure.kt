/*
 * Handles the Retrofit reply to a profile image request by choosing an image URL and passing it,
 * with the profile and its stored copy, to ProfileRepositorySetImagesProfileOnResponseClosure,
 * which runs on a background thread through Anko's doAsync. When thumbnail is true, the image
 * reply is ignored and the URL comes from the earlier ProfileResponse instead. A failed request is
 * only logged, so no background task runs.
 */
package com.motorola.ptt.repository

import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.model.profile.remote.ProfileImageResponse
import com.motorola.ptt.model.profile.remote.ProfileResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for the profile image request; stores the resulting image url asynchronously.
 */
class ProfileRepositorySetImagesProfileClosure(
    private val thumbnail: Boolean,
    private val response: ProfileResponse, private val profileFromDb: ProfileView?,
    private val profile: Profile,
    private val repository: ProfileRepository
) : Callback<List<ProfileImageResponse>> {

    override fun onResponse(
        call: Call<List<ProfileImageResponse>>,
        imageResponse: Response<List<ProfileImageResponse>>
    ) {
        val url: String? =
            if (!thumbnail) {
                // A missing body gives a null URL and an empty list gives an empty string, so the
                // downstream closure receives the two cases as different values.
                if (imageResponse.body() == null) {
                    null
                } else if (imageResponse.body()!!.isEmpty()) {
                    ""
                } else {
                    // Only the first image is used. For a list of two images, the URL of index 0
                    // is kept.
                    imageResponse.body()!![0].url
                }
            } else {
                response.thumbnailUrl
            }
        doAsync(
            task = ProfileRepositorySetImagesProfileOnResponseClosure(
                url,
                profileFromDb,
                profile,
                thumbnail,
                repository
            )
        )
    }

    /**
     * Nothing is retried or stored here. The error text is only logged.
     */
    override fun onFailure(call: Call<List<ProfileImageResponse>>, t: Throwable) {
        OLog.d("ProfileRepository", t.toString())
    }
}
