/*
 * Holds a feature's name and whether it is enabled.
 */
package com.motorola.ptt.schedule

data class Feature(
    var name: String,
    var enabled: Boolean
)
