/*
 * Lets Room persist an Evidence as a JSON string and rebuild it, using a fresh Gson per call;
 * neither method accepts null.
 */
package com.motorola.ptt.database.converters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.motorola.ptt.schedule.workday.model.Evidence

object EvidenceConverter {

    @TypeConverter
    @JvmStatic
    fun toEvidence(value: String): Evidence {
        return Gson().fromJson(value, Evidence::class.java)
    }

    @TypeConverter
    @JvmStatic
    fun toString(evidence: Evidence): String {
        return Gson().toJson(evidence)
    }

}
