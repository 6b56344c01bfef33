package com.evvemex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.observers.BaseTestConsumer;

/** Results observed on the main thread arrive only while the paused main looper is idled. */
public final class MainLooper {

    private MainLooper() {
    }

    public static <T extends BaseTestConsumer<?, ?>> T await(T observer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!observer.isTerminated() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return observer;
    }
}
