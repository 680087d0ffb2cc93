/*
 * Bundles the operation, ordering, order type and exhibition choices for one report.
 */
package com.motorola.ptt.report.model

data class ReportOptions(
    val reportOperation : ReportOperation,
    val reportOrder: ReportOrder,
    val orderType : OrderType,
    val reportExhibition: ReportExhibition
)
