/*
 * Defines the Room entity stored in the absence table, one row per absence, with every field
 * nullable or defaulted so a partly filled record can still be built and saved.
 */
package com.motorola.ptt.schedule.absence.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "absence")
data class Absence(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    @ColumnInfo(name = "remote_id") var remoteId: Long? = null,
    @ColumnInfo(name = "description") var description: String? = null,
    @ColumnInfo(name = "type") var type: AbsenceType = AbsenceType.OTHER,
    @ColumnInfo(name = "date") var date: String? = null,
    @ColumnInfo(name = "start_timestamp") var startTimestamp: Long? = null,
    @ColumnInfo(name = "end_timestamp") var endTimestamp: Long? = null,
    @ColumnInfo(name = "timezone") var timezone: String? = null
)
