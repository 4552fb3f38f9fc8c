/*
 * Lets tests wait for background work whose results are posted to the main looper.
 */
package com.fenreria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper's posted work (Robolectric pauses it) until a condition holds.
 */
public class MainLooper {

    public static void idleUntil(BooleanSupplier condition) {
        // A 20 s wall-clock limit. The 10 ms sleep gives background threads time to run, and the
        // final idle runs work posted as the condition became true.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
