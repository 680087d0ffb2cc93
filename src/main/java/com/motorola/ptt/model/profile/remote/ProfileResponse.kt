/*
 * Turns a server profile reply into a local Profile through convert(). Scalar fields are copied
 * directly, and the permission text is mapped to a RequestAnswer constant. Each ufmi string
 * becomes a Ufmi tied to the profile, and returned phones and emails are appended and re-linked to
 * this response's ufmi. A null list is skipped and leaves the Profile's own collection untouched.
 */
package com.motorola.ptt.model.profile.remote

import com.motorola.ptt.model.profile.Email
import com.motorola.ptt.model.profile.Phone
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.profile.Ufmi
import com.motorola.ptt.tracklocation.TrackLocationManager

data class ProfileResponse(val ufmi: String, val name: String,
                                val imageHash: String?, val phones: List<Phone>?,
                                val emails: List<Email>?, val ufmis: List<String>?,
                                val thumbnailUrl: String?, val description: String?,
                                val error: List<String>?,
                                val trackLocationPermission: String? = null
                                ) {

    fun convert(): Profile {
        val profile = Profile()
        profile.ufmi = this.ufmi
        profile.name = this.name
        profile.imageHash = this.imageHash
        this.trackLocationPermission?.run {
            // valueOf throws IllegalArgumentException when the text matches no constant name. A
            // null permission leaves the Profile's default in place.
            profile.trackLocationPermission = TrackLocationManager.RequestAnswer.valueOf(this)
        }
        this.ufmis?.forEach {
            // Relies on profile.ufmi having already been set from this response above.
            val ufmi = Ufmi(profileUfmi = profile.ufmi, ufmi = it)
            profile.ufmis.add(ufmi)
        }
        this.phones?.apply {
            profile.phones.addAll(this)
            // Walks the whole profile.phones list rather than only the added items, and the Phone
            // objects from the response are changed in place.
            profile.phones.forEach {
                it.profileUfmi = this@ProfileResponse.ufmi
            }
        }
        this.emails?.apply {
            profile.emails.addAll(this)
            profile.emails.forEach {
                it.profileUfmi = this@ProfileResponse.ufmi
            }
        }
        return profile
    }
}
