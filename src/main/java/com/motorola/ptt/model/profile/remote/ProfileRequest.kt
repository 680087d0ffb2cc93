/*
 * Builds the outgoing request form of a Profile. The companion's to() copies the ufmi and name,
 * Base64-encodes the stored image file when one exists, and keeps only the ufmi, phone and email
 * entries that are not blank. Phones and emails are converted through their request types.
 */
package com.motorola.ptt.model.profile.remote

import android.content.Context
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.model.remote.EmailRequest
import com.motorola.ptt.model.remote.PhoneRequest
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File

data class ProfileRequest(val ufmi: String, var image: String = "",
                          var name: String? = "",
                          var ufmis: List<String> = ArrayList(),
                          var phones: MutableList<PhoneRequest> = ArrayList(),
                          var emails: MutableList<EmailRequest> = ArrayList()) {

    companion object {
        fun to(context: Context, profile: Profile): ProfileRequest {
            val profileRequest = ProfileRequest(profile.ufmi)
            // When no image exists, image keeps its empty-string default, so the request carries
            // no encoded picture.
            if (profile.imageExists(context)) {
                val imglocal = File(profile.getImagePath(context));
                // Reads the whole file into memory, and an I/O failure here propagates out of
                // to().
                val imageData = imglocal.readBytes()
                val encodedImage = Base64.encodeBase64String(imageData)
                profileRequest.image = encodedImage
            }
            profileRequest.name = profile.name
            // Blank and whitespace-only values are dropped, so two ufmi entries where one is " "
            // produce a list of one.
            profileRequest.ufmis = profile.ufmis.filter{ !it.ufmi.isBlank() }.map { it.ufmi }.toMutableList()
            profileRequest.phones = profile.phones.filter{ !it.number.isBlank() }.map { PhoneRequest.fromPhone(it) }.toMutableList()
            profileRequest.emails = profile.emails.filter{ !it.email.isBlank() }.map { EmailRequest.fromEmail(it) }.toMutableList()
            return profileRequest
        }
    }

}
