package com.motorola.ptt.schedule.task.model

/**
 * Lists evidence kinds, each flagging whether it calls for a photo or text, with lookups by name
 * or ordinal.
 */
enum class TaskActivityEvidenceType(val photo: Boolean, val text: Boolean) {
    NONE(photo = false, text = false),
    PHOTO(photo = true, text = false),
    TEXT(photo = false, text = true);

    object FromName {
        private val names = values().map { it.name to it }.toMap()
        /**
         * A null or unknown name falls back to NONE.
         */
        operator fun invoke(name: String?) = names[name] ?: NONE
    }

    object FromOrdinal {
        private val ordinals = values().map { it.ordinal to it }.toMap()
        /**
         * A null ordinal or one outside 0..2 also gives NONE.
         */
        operator fun invoke(ordinal: Int?) = ordinals[ordinal] ?: NONE
    }
}
