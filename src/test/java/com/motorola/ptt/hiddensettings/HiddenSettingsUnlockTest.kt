package com.motorola.ptt.hiddensettings

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class HiddenSettingsUnlockTest {

    private val day = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-15 10:30")!!
    private val nextDay = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-03-16 00:05")!!

    @Test
    fun passwordIsTheDayReadBackwardsAndExpiresWithTheDay() {
        assertTrue(HiddenSettingsUnlocker.checkPassword("51304202", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("20240315", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("", day))
        assertFalse(HiddenSettingsUnlocker.checkPassword("51304202", nextDay))
    }
}
