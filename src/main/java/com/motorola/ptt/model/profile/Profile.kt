/*
 * Describes a contact profile keyed by its ufmi, holding its name, update time, image hash,
 * contact lists and a track-location answer. Image and thumbnail paths are built from the profiles
 * directory path plus the ufmi, so renaming a ufmi orphans its files. Existence checks and bitmap
 * loading all go through these paths. Equality uses the ufmi alone.
 */
package com.motorola.ptt.model.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.motorola.ptt.profile.ProfileUtils
import com.motorola.ptt.tracklocation.TrackLocationManager
import java.io.File
import java.util.Date

data class Profile @JvmOverloads constructor(
    var ufmi: String = "",
    var name: String? = null,
    var lastUpdated: Date? = null,
    var imageHash: String? = null,
    var phones: MutableList<Phone> = ArrayList(),
    var emails: MutableList<Email> = ArrayList(),
    var ufmis: MutableList<Ufmi> = ArrayList(),
    var trackLocationPermission: TrackLocationManager.RequestAnswer? = null
) {

    fun getImagePath(context: Context): String {
        // With ufmi "123" the result is the directory path followed by "123.jpg", so that path
        // must end with its own separator.
        return ProfileUtils.getProfilesDirectoryPath(context) + ufmi + ".jpg"
    }

    fun getImageAsBitmap(context: Context): Bitmap {
        val file = File(getImagePath(context))
        val bitmap: Bitmap
        // ImageDecoder needs API 28; older releases use MediaStore instead, and both throw if the
        // file is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, Uri.fromFile(file))
            bitmap = ImageDecoder.decodeBitmap(source)
        } else {
            bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(file))
        }
        return bitmap
    }

    fun getThumbnailImagePath(context: Context): String {
        return ProfileUtils.getProfilesDirectoryPath(context) + ufmi + "_thumbnail.jpg"
    }

    /**
     * Checking this first avoids the exception from getImageAsBitmap.
     */
    fun imageExists(context: Context) = File(getImagePath(context)).exists()

    fun thumbnailExists(context: Context) = File(getThumbnailImagePath(context)).exists()

    // Profiles are identified by their UFMI alone
    override fun equals(other: Any?): Boolean {
        // A null or non-Profile argument fails the safe cast and returns false.
        val another = other as? Profile ?: return false
        return ufmi == another.ufmi
    }

    /**
     * Hashing only the ufmi keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = ufmi.hashCode()
}
