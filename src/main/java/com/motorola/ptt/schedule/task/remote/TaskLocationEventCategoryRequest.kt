/*
 * Location event categories for requests, with a companion extension that maps model categories
 * onto them.
 */
package com.motorola.ptt.schedule.task.remote

import com.motorola.ptt.schedule.task.model.TaskLocationEventCategory

enum class TaskLocationEventCategoryRequest {
    OUT_OF_RANGE,
    WITHIN_RANGE,
    TURN_OFF_GPS,
    TURN_ON_GPS;

    companion object {
        /**
         * ENTER_GEOFENCE and DWELL both become WITHIN_RANGE; every other category besides the GPS
         * toggles becomes OUT_OF_RANGE.
         */
        fun TaskLocationEventCategory.toRequest() = when (this) {
            TaskLocationEventCategory.ENTER_GEOFENCE, TaskLocationEventCategory.DWELL -> WITHIN_RANGE
            TaskLocationEventCategory.GPS_ON -> TURN_ON_GPS
            TaskLocationEventCategory.GPS_OFF -> TURN_OFF_GPS
            else -> OUT_OF_RANGE
        }
    }
}
