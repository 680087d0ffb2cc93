/*
 * Turns a task push payload into a notification. The message data must hold a single entry whose
 * value is a JSON object. Fields from that object are copied into a CreateTask, which is handed to
 * TaskNotificationManager together with the given operation.
 */
package com.motorola.ptt.firebase

import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.task.TaskNotificationManager
import com.motorola.ptt.util.invoke

class TaskPushNotificationService {

    fun parseFcmMessage(
        data: Map<String, String?>,
        operation: String
    ) {
        OLog.d(TAG, "data timezone: $data")

        // Zero entries, or more than one, are rejected with a warning, because the single value is
        // taken as the whole payload.
        if (data.size != 1) {
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }

        val wrapper = data.values.first()
        // Malformed JSON ends the call after logging, so no notification is created.
        val wrapperJson = try {
            JsonParser().parse(wrapper)
        } catch (e: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $wrapper is not JSON parsable")
            return
        }
        val dataJson = wrapperJson.asJsonObject

        // member is passed as the element's JSON text, while every other field is read with
        // asString through a null-safe call.
        TaskNotificationManager
            .createNotification(
                CreateTask(
                    member = dataJson("member").toString(),
                    companyName = dataJson("companyName")?.asString,
                    startDate = dataJson("startDate")?.asString,
                    startTime = dataJson("startTime")?.asString,
                    endTime = dataJson("endTime")?.asString,
                    endDate = dataJson("endDate")?.asString,
                    title = dataJson("title")?.asString,
                    timezone = dataJson("timezone")?.asString
                ), operation
            )
    }

    companion object {
        const val TAG = "TaskPushNotificationService"
    }
}
