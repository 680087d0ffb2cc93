/*
 * Factory, named like its function typealias, for a closure that writes a given name into
 * textView_username. When hasMyProfilePicture is false, it also redraws profile_image from the
 * captured ProfileView through loadImage at PROFILE size. The name and profile are fixed when the
 * closure is made, and the activity is looked up only when it runs.
 */
package com.motorola.ptt.view.profile

import android.widget.TextView
import com.motorola.ptt.R
import com.motorola.ptt.model.profile.ProfileView
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.profile.ProfileUtils.hasMyProfilePicture
import com.motorola.ptt.profile.ProfileUtils.loadImage
import de.hdodenhof.circleimageview.CircleImageView

typealias MyProfileActivityOnActivityResultClosure = (MyProfileActivity) -> Unit
/**
 * Shows the new name. When no own picture exists, the avatar is regenerated from the profile so it
 * matches that name.
 */
fun MyProfileActivityOnActivityResultClosure (
    activity: MyProfileActivity,
    name: String?,
    myProfile: ProfileView
): (MyProfileActivity) -> Unit {
    return {
        activity.findViewById<TextView>(R.id.textView_username).text = name
        // An existing own picture is left untouched.
        if (!hasMyProfilePicture(activity)) {
            myProfile.profile.loadImage(activity.findViewById<CircleImageView>(R.id.profile_image), ProfileUtils.AvatarSize.PROFILE)
        }

    }
}
