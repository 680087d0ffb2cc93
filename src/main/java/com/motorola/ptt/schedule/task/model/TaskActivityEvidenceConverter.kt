/*
 * Turns evidence into JSON text and back with one shared Gson, passing null through unchanged both
 * ways.
 */
package com.motorola.ptt.schedule.task.model

import com.google.gson.Gson

object TaskActivityEvidenceConverter {
    val gson = Gson()

    @JvmStatic
    fun toString(room: TaskActivityEvidence?): String? =
        room?.let {
            gson.toJson(room)
        }

    @JvmStatic
    fun fromString(json: String?): TaskActivityEvidence? =
        json?.let {
            gson.fromJson(json, TaskActivityEvidence::class.java)
        }
}
