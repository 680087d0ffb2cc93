/*
 * Nests one data class holding a single integer status code.
 */
package com.motorola.ptt.bus.event

class PointOfSaleRxEvent {
    data class EventPointOfSale(val statusCode: Int)
}
