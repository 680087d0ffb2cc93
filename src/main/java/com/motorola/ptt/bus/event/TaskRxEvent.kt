/*
 * Nests one data class with a single integer status code field.
 */
package com.motorola.ptt.bus.event

class TaskRxEvent {
    data class EventUpdateTask(val statusCode: Int)
}
