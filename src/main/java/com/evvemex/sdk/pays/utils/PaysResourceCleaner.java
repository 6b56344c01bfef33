package com.evvemex.sdk.pays.utils;

/**
 * Called when an SDK screen is destroyed.
 */
public final class PaysResourceCleaner {

    private PaysResourceCleaner() {
    }

    /**
     * The SDK keeps no per-screen resources outside the screens themselves, so there is nothing to
     * release yet.
     */
    public static void release() {
    }
}
