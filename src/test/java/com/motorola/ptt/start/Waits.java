package com.motorola.ptt.start;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Lets the main looper run until work done on background threads has come back to it. */
final class Waits {

    private Waits() {
    }

    /** Gives up after 20 s of real time (the stand-ins answer over HTTPS on a shared machine). */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time, not looper time, because the awaited work runs on real background
        // threads.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The short sleep lets those threads progress between looper runs.
            Thread.sleep(25);
        }
        // One last check after the deadline, failing with what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
