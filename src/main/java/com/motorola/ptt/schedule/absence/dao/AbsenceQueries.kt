package com.motorola.ptt.schedule.absence.dao

/**
 * SQL of [AbsenceDao]; dates are yyyy-MM-dd strings, so string order is date order.
 */
object AbsenceQueries {
    const val CLEAR_TABLE = "DELETE FROM absence"

    // Room lets only a SELECT return rows, so this lists the absences dated before :date.
    const val DELETE_ABSENCE_BEFORE_TODAY = "SELECT * FROM absence WHERE date < :date"

    const val DELETE_ABSENCE_BY_REMOTE_ID = "DELETE FROM absence WHERE remote_id = :remoteId"

    /**
     * Both bounds are inclusive, so passing the same date twice returns that single day, ordered
     * by date.
     */
    const val SELECT_ABSENCE_BY_DATE =
        "SELECT * FROM absence WHERE date >= :startDate AND date <= :endDate ORDER BY date"
}
