/*
 * Report sort modes, each paired with an Android string resource id.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

enum class ReportOrder(val stringResource : Int) {
    VALUE (R.string.value_label),
    ALPHABETICALLY (R.string.alphabetically_label)
}
