/*
 * Nests one data class that carries a company name string.
 */
package com.motorola.ptt.bus.event

class CompanyNameRxEvent {
    data class EventCompanyNameReceived(val companyName: String)
}
