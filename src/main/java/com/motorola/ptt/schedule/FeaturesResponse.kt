/*
 * Carries feature settings; employeeId and both evidence URLs have no defaults, so every caller
 * must supply them.
 */
package com.motorola.ptt.schedule

data class FeaturesResponse(

    var companyId: Long? = null,
    var hasCompanyOutsideCommunicationRestriction: Boolean? = false,
    var features : List<Feature>? = null,
    var employeeId: Long,
    var evidencesTaskUrl: String,
    var evidencesActivityUrl: String
)
