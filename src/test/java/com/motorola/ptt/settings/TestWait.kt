package com.motorola.ptt.settings

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test helper: runs the main looper until [condition] holds (background threads answer meanwhile). */
fun waitFor(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/**
 * Test helper: AndroidViewModelFactory keeps the first Application in a static field, while
 * Robolectric makes a new Application for each test; cleared so view models get the current one.
 */
fun forgetOldApplication() {
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}
