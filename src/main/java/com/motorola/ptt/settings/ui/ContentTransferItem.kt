/*
 * Holds one settings entry: a mutable int value, display name and preference key.
 */
package com.motorola.ptt.settings.ui

data class ContentTransferItem(
    var settings: Int,
    val name: String,
    val preferenceKey: String
)
