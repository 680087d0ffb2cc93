package com.motorola.ptt.start;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Lets the main looper run until work done on background threads has come back to it. */
final class Waits {

    private Waits() {
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
