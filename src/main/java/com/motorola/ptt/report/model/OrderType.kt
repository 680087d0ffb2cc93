/*
 * Defines two sort directions, ascending and descending, with no extra data.
 */
package com.motorola.ptt.report.model

enum class OrderType {
    ASCENDANT,
    DESCENDANT;
}
