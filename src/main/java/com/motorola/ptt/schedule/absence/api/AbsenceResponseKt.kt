/*
 * Flattens responses into one absence list, since each response may yield several absences.
 */
@file:JvmName("AbsenceResponseKt")

package com.motorola.ptt.schedule.absence.api

import com.motorola.ptt.schedule.absence.model.Absence

fun List<AbsenceResponse>.toAbsences(): List<Absence> {
    return this.map { it.toAbsences() }.flatten()
}
