/*
 * Maps each content kind to its string tag, with a reverse lookup from tag to kind.
 */
package com.motorola.ptt.contentdata

enum class ContentTypes(val value: String) {
    LOCATION("location"),
    IMAGE("image"),
    VOICE_NOTE_OPUS("vhd"),
    VOICE_NOTE_VSELP("vn"),
    MESSAGE("message"),
    FILE("document"),
    THUMBNAIL("thumbnail"),
    CONTACT("contact"),
    LIVE_LOCATION("live_location"),
    BACKUP_DATABASE("backupDatabase"),
    BACKUP_CONTENT("backupContent");

    object Converter {
        @JvmStatic
        fun toContentTypes(value: String?): ContentTypes {
            // A case-insensitive linear scan, so "VN" yields VOICE_NOTE_VSELP; a null or unknown
            // tag matches nothing and throws IllegalArgumentException.
            for (types in ContentTypes.values()) {
                if (!types.value.equals(value, ignoreCase = true)) {
                    continue
                }
                return types
            }
            throw IllegalArgumentException()
        }
    }
}
