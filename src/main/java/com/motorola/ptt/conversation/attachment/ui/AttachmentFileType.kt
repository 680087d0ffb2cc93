/*
 * Defines dotted type strings for attachment kinds, with one exact-match predicate per kind.
 */
package com.motorola.ptt.conversation.attachment.ui

enum class AttachmentFileType(val type: String) {
    /**
     * Unlike ContentTypes.Converter, these tags are never matched while ignoring case.
     */
    MESSAGE("content.type.is.message"),
    LOCATION("content.type.is.location"),
    VOICE("content.type.is.voice"),
    IMAGE("content.type.is.image"),
    CONTACT("content.type.is.contact"),
    FILE("content.type.is.file");

    companion object {

        /**
         * Each predicate compares with ==, which for strings is case-sensitive equality; a null
         * argument, or "Content.Type.Is.Message", returns false.
         */
        fun isMessageType(type: String?): Boolean {
            return AttachmentFileType.MESSAGE.type == type
        }

        fun isLocationType(type: String?): Boolean {
            return AttachmentFileType.LOCATION.type == type
        }

        fun isVoiceType(type: String?): Boolean {
            return AttachmentFileType.VOICE.type == type
        }

        fun isImageType(type: String?): Boolean {
            return AttachmentFileType.IMAGE.type == type
        }

        fun isContactType(type: String?): Boolean {
            return AttachmentFileType.CONTACT.type == type
        }

        fun isFileType(type: String?): Boolean {
            return AttachmentFileType.FILE.type == type
        }
    }
}
