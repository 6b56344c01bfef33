package com.evvemex.sdk.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of shared instances, keyed by class. A later bind replaces the earlier
 * instance.
 */
public final class EmlServiceLocator {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private EmlServiceLocator() {
    }

    public static <T> void bind(Class<T> type, T instance) {
        services.put(type, instance);
    }

    /**
     * Returns null when nothing is bound to the class.
     */
    public static <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
