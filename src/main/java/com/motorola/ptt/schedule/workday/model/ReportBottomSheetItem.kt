/*
 * Bottom-sheet entry with a description, an icon Int and an action taking a nullable View.
 */
package com.motorola.ptt.schedule.workday.model

import android.view.View

data class ReportBottomSheetItem(
    var description: String,
    var icon: Int,
    var action: (view: View?) -> Unit
)
