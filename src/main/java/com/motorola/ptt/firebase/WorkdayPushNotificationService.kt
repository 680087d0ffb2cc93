/*
 * Parses a workday push payload, limited to one JSON object in a single data entry, and raises a
 * notification for its dates through WorkdayNotificationManager with the given operation.
 */
package com.motorola.ptt.firebase

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.workday.WorkdayNotificationManager
import com.motorola.ptt.util.invoke

class WorkdayPushNotificationService {

    /**
     * companyName and dates hold the results of the latest parse; an early return leaves the
     * values from the previous call in place.
     */
    var companyName: String? = null
    var dates: List<String>? = null

    fun parseFcmMessage(
        data: Map<String, String?>,
        operation: String
    ) {
        OLog.d(TAG, "data: $data")

        if (data.size != 1) {
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }

        val wrapper = data.values.first()
        val wrapperJson = try {
            JsonParser().parse(wrapper)
        } catch (e: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $wrapper is not JSON parsable")
            return
        }
        val dataJson = wrapperJson.asJsonObject
        companyName = dataJson("companyName").toString()
        if (companyName == null)
            OLog.w(TAG, "create-workday JSON doesn't have a 'companyName' key")
        // Each element of the dates array is read with asString; without that key, only a warning
        // is logged and no notification is created.
        dates = dataJson("dates")?.asJsonArray?.map { it.asString }
        if (dates == null)
            OLog.w(TAG, "create-workday JSON doesn't have a 'dates' key")
        else
            WorkdayNotificationManager.createNotification(dates!!, operation)
    }

    companion object {
        const val TAG = "WorkdayPushNotificationService"
    }
}
