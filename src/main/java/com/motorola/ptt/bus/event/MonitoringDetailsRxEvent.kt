/*
 * Nests one data class whose only field is an integer status code.
 */
package com.motorola.ptt.bus.event

class MonitoringDetailsRxEvent {
    data class EventTasksDetails(val statusCode: Int)
}
