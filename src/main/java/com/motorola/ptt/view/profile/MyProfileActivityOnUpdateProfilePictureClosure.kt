/*
 * Closure factory that redraws the avatar in MyProfileActivity. When hasMyProfilePicture is true,
 * Glide loads the file at the profile's image path into profile_image, with an error drawable if
 * the load fails. Otherwise a Profile built from the same path and the current name draws the
 * avatar through loadImage at PROFILE size. Both branches look up profile_image when the closure
 * runs.
 */
package com.motorola.ptt.view.profile

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.profile.ProfileUtils.hasMyProfilePicture
import com.motorola.ptt.profile.ProfileUtils.loadImage
import de.hdodenhof.circleimageview.CircleImageView

typealias MyProfileActivityOnUpdateProfilePictureClosure = (MyProfileActivity) -> Unit
fun MyProfileActivityOnUpdateProfilePictureClosure (
    activity: MyProfileActivity
): (MyProfileActivity) -> Unit {
    return {
        // A stored own picture is reloaded from its file path rather than from any cache.
        if (hasMyProfilePicture(activity)) {
            // A fresh time-based signature and skipping the memory cache make Glide reload the
            // file even though its path is unchanged after a new save.
            val options = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis()))
                .error(R.drawable.ic_contact_picture_holo_light)
            // Glide.with(activity) ties the request to the activity's lifecycle, so the load stops
            // if the activity is destroyed.
            Glide.with(activity)
                .load(ProfileUtils.getMyProfile().getImagePath(activity))
                .skipMemoryCache(true)
                .apply(options)
                .into(activity.findViewById<CircleImageView>(R.id.profile_image))
        } else {
            // With no stored picture, a Profile is built from the image path and the current name,
            // and its image is loaded as the fallback avatar.
            Profile(ProfileUtils.getMyProfile().getImagePath(activity), activity.myProfileView?.profile?.name)
                .loadImage(activity.findViewById<CircleImageView>(R.id.profile_image), ProfileUtils.AvatarSize.PROFILE)
        }
    }
}
