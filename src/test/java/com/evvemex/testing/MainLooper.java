package com.evvemex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.observers.BaseTestConsumer;

import java.util.function.BooleanSupplier;

/** Results observed on the main thread arrive only while the paused main looper is idled. */
public final class MainLooper {

    private MainLooper() {
    }

    public static <T extends BaseTestConsumer<?, ?>> T await(T observer) throws InterruptedException {
        idleUntil(observer::isTerminated);
        return observer;
    }

    /** Idles the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
