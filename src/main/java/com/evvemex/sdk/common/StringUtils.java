package com.evvemex.sdk.common;

import androidx.core.util.Consumer;

public final class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Runs the consumer only for a non-empty value.
     */
    public static void let(String value, Consumer<String> consumer) {
        if (!isEmpty(value)) {
            consumer.accept(value);
        }
    }

    /**
     * True when the value is null or its length differs from the given one.
     */
    public static boolean isNotLength(String value, int length) {
        return value == null || value.length() != length;
    }

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
