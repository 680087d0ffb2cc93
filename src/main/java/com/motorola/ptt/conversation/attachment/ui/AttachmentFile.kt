/*
 * Describes one item to attach or forward: a content Uri, a text or path string, or a map
 * location, tagged with a type string and two forwarding flags. Each constructor sets one of these
 * sources. The Parcelable pair carries the whole object between Android components, and the
 * companion helpers wrap a batch of Uris or strings under one shared type.
 */
package com.motorola.ptt.conversation.attachment.ui

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng
import java.util.Comparator

class AttachmentFile : Parcelable, Comparator<AttachmentFile> {

    var uri: Uri? = null
    var textOrUriPath: String? = null
    var location: LatLng? = null
    var type: String? = null
    /**
     * Nullable, so constructors that omit it leave it unset; isForwarded() reports an unset flag
     * as false.
     */
    private var isForwarded: Boolean? = null
    private var isForwardedOutgoing: Boolean? = null

    override fun compare(o1: AttachmentFile?, o2: AttachmentFile?): Int {
        // Treats every pair as equal, returning 0 whatever the contents.
        return 0
    }

    constructor()

    constructor(uri: Uri?, type: String?) {
        this.uri = uri
        this.type = type
    }

    constructor(uri: Uri?, type: String?, isForwarded: Boolean) {
        this.uri = uri
        this.type = type
        this.isForwarded = isForwarded
    }

    constructor(textOrUriPath: String?, type: String?, isForwarded: Boolean) {
        this.textOrUriPath = textOrUriPath
        this.type = type
        this.isForwarded = isForwarded
    }

    constructor(textOrUriPath: String?, type: String?, isForwarded: Boolean, isForwardedOutgoing: Boolean) {
        this.textOrUriPath = textOrUriPath
        this.type = type
        this.isForwarded = isForwarded
        this.isForwardedOutgoing = isForwardedOutgoing
    }

    constructor(textOrUriPath: String?, type: String?) {
        this.textOrUriPath = textOrUriPath
        this.type = type
    }

    constructor(location: LatLng?, type: String?, isForwarded: Boolean) {
        this.location = location
        this.type = type
        this.isForwarded = isForwarded
    }

    constructor(parcel: Parcel) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other misaligns every later field.
        uri = parcel.readParcelable(Uri::class.java.classLoader)
        textOrUriPath = parcel.readString()
        location = parcel.readParcelable(LatLng::class.java.classLoader)
        type = parcel.readString()
        // A null flag was written as 0, so it comes back false rather than null, which matches
        // what the getters already return.
        isForwarded = parcel.readInt() != 0
        isForwardedOutgoing = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(uri, flags)
        parcel.writeString(textOrUriPath)
        parcel.writeParcelable(location, flags)
        parcel.writeString(type)
        // true.compareTo(false) is 1, while false or null give 0, so the flag is encoded as an
        // int.
        parcel.writeInt(isForwarded?.compareTo(false) ?: 0)
        parcel.writeInt(isForwardedOutgoing?.compareTo(false) ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun isForwarded(): Boolean {
        return isForwarded ?: false
    }

    fun isForwardedOutgoing(): Boolean {
        return isForwardedOutgoing ?: false
    }

    companion object CREATOR : Parcelable.Creator<AttachmentFile> {
        override fun createFromParcel(parcel: Parcel): AttachmentFile {
            return AttachmentFile(parcel)
        }

        override fun newArray(size: Int): Array<AttachmentFile?> {
            return arrayOfNulls(size)
        }

        fun valuesOfUris(uris: List<Uri>?, urisType: String?): List<AttachmentFile> {
            val files = ArrayList<AttachmentFile>()
            // A null list yields an empty list rather than null.
            uris?.forEach { files.add(AttachmentFile(it, urisType)) }
            return files
        }

        fun valuesOfTexts(texts: List<String>?, textsType: String?): List<AttachmentFile> {
            val files = ArrayList<AttachmentFile>()
            texts?.forEach { files.add(AttachmentFile(it, textsType)) }
            return files
        }
    }

}
