/*
 * Holds one profile row: the shown value and its numbered label.
 */
package com.motorola.ptt.model.profile

data class ProfileItem(var information: String, var label: String)
