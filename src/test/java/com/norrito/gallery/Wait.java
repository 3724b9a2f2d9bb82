/*
 * The condition is tested before each round, so one that already holds returns at once without
 * idling. Otherwise each round drains the main looper and sleeps 20 ms, which lets background
 * threads post their results.
 */
package com.norrito.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for background loads: idles the main looper until condition holds, for up to 10 s. */
public final class Wait {
    private Wait() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed test, so a condition met on the last
            // round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
