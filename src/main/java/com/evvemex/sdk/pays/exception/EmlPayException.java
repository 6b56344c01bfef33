/*
 * Every factory and the public constructor go through the private constructor, and that fixes
 * which fields each kind of error sets. The google and samsung factories set the provider and may
 * carry a resolution and action. The unavailable factories set the flag and reason, with
 * resolution 0 and no action. The public constructor sets only provider and message. equals and
 * hashCode use the same five values, so equal exceptions hash alike, and unavailableReason is not
 * among them.
 */
package com.evvemex.sdk.pays.exception;

import com.evvemex.sdk.pays.PaysSdk;

import java.util.Arrays;

/**
 * Unchecked wallet error. It carries the provider id (PAY_GOOGLE from the google factories,
 * PAY_SAMSUNG from the samsung ones), an optional resolution code and action, and an unavailability flag with its
 * reason.
 */
public class EmlPayException extends RuntimeException {

    private final String action;
    private final int provider;
    private final boolean providerUnavailable;
    private final int resolution;
    private final String unavailableReason;

    public EmlPayException(int provider, String detailMessage) {
        this(provider, detailMessage, 0, null, false, null);
    }

    /**
     * Delegates with resolution 0 and a null action, so isResolution is false.
     */
    public static EmlPayException google(String detailMessage) {
        return google(detailMessage, 0, null);
    }

    public static EmlPayException googleUnavailable(String detailMessage, String reason) {
        return unavailable(PaysSdk.PAY_GOOGLE, detailMessage, reason);
    }

    public static EmlPayException samsung(String detailMessage) {
        return samsung(detailMessage, 0, null);
    }

    public static EmlPayException samsungUnavailable(String detailMessage, String reason) {
        return unavailable(PaysSdk.PAY_SAMSUNG, detailMessage, reason);
    }

    /**
     * Resolution 0 and a null action, so an unavailable error never reports a resolution.
     */
    public static EmlPayException unavailable(int provider, String detailMessage, String unavailableReason) {
        return new EmlPayException(provider, detailMessage, 0, null, true, unavailableReason);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EmlPayException e = (EmlPayException) o;
        // Action and message are compared null-safely: both null counts as equal, one null as
        // unequal.
        return this.provider == e.provider
                && this.resolution == e.resolution
                && ((this.action != null) ? this.action.equals(e.action) : (e.action == null))
                && this.providerUnavailable == e.providerUnavailable
                && ((this.getMessage() != null)
                        ? this.getMessage().equals(e.getMessage())
                        : (e.getMessage() == null));
    }

    public String getAction() {
        return this.action;
    }

    public int getProvider() {
        return this.provider;
    }

    public int getResolution() {
        return this.resolution;
    }

    public String getUnavailableReason() {
        return this.unavailableReason;
    }

    @Override
    public int hashCode() {
        int messageHash = getMessage() == null ? 0 : getMessage().hashCode();
        int actionHash = action == null ? 0 : action.hashCode();
        // The flag is folded in as 1 or 0 so it can join the int array that Arrays.hashCode
        // combines with the other four values.
        int unavailableHash = providerUnavailable ? 1 : 0;
        return Arrays.hashCode(new int[]{
                this.provider,
                this.resolution,
                messageHash,
                actionHash,
                unavailableHash
        });
    }

    public boolean isProviderUnavailable() {
        return this.providerUnavailable;
    }

    /**
     * Only a positive resolution counts; 0, used by every factory without an explicit code, and
     * negative values give false.
     */
    public boolean isResolution() {
        return this.resolution > 0;
    }

    @Override
    public String toString() {
        // getLocalizedMessage returns the detail message unless a subclass overrides it. For
        // example, message "Not ready" with reason "pending" gives "EmlPayException: Not ready
        // pending", and a null message with a null reason gives "EmlPayException: ".
        String message = getLocalizedMessage();
        return "EmlPayException: " +
                (message != null ? message : "") +
                (this.unavailableReason != null ? " " + this.unavailableReason : "");
    }

    private EmlPayException(int provider, String detailMessage,
                            int resolution, String action, boolean providerUnavailable, String unavailableReason) {
        super(detailMessage);

        this.provider = provider;
        this.resolution = resolution;
        this.action = action;
        this.providerUnavailable = providerUnavailable;
        this.unavailableReason = unavailableReason;
    }

    public static EmlPayException google(String detailMessage, int resolution, String action) {
        return new EmlPayException(PaysSdk.PAY_GOOGLE, detailMessage, resolution, action, false, null);
    }

    public static EmlPayException samsung(String detailMessage, int resolution, String action) {
        return new EmlPayException(PaysSdk.PAY_SAMSUNG, detailMessage, resolution, action, false, null);
    }
}
