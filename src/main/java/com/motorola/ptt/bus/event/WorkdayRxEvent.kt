/*
 * Nests one data class whose only field is an integer status code.
 */
package com.motorola.ptt.bus.event

class WorkdayRxEvent {
    data class EventUpdateWorkday(val statusCode: Int)
}
