package com.motorola.ptt.hiddensettings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Password of the protected debug screens (e.g. the XMPP connection overrides): it changes every
 * day and is the day's date as yyyyMMdd digits read backwards, so 2024-03-15 gives "51304202".
 */
object HiddenSettingsUnlocker {

    fun checkPassword(password: String, now: Date = Date()): Boolean {
        // Locale.US keeps the digits ASCII on any device language; the device's default time zone
        // decides the day.
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
        // Spaces around the typed text are ignored.
        return password.trim() == today.reversed()
    }
}
