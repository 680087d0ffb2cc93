/*
 * Holds one goal as Gson maps it from JSON; targetPoints and endDate are read from the
 * objectivePoints and deadline keys.
 */
package com.motorola.ptt.schedule.trade.goal.response

import com.google.gson.annotations.SerializedName

data class GoalResponse(
    var title: String,
    var description: String,
    var formId: Long,
    var formName: String,
    var questionTitle: String,
    var currentPoints: Int,
    @SerializedName("objectivePoints")
    var targetPoints: Int,
    var startDate: String,
    @SerializedName("deadline")
    var endDate: String
)
