package com.evvemex.sdk.pays.entity;

import com.evvemex.sdk.common.entity.CurrencyEntity;

/**
 * Card information details
 */
public interface AccountSummaryEntity {

    /**
     * Values returned by getAddressDisplayType.
     */
    int ADDRESS_DISPLAY_READ_WRITE = 0;
    int ADDRESS_DISPLAY_READ_ONLY = 1;
    int ADDRESS_DISPLAY_NOT_DISPLAYED = 2;

    /**
     * Card status codes returned by getStatus. The numbers are not contiguous, so test each
     * constant explicitly rather than comparing ranges.
     */
    int ACTIVE = 2;
    int PRE_ACTIVE = 1;

    int INACTIVE = 3;
    int EXPIRED = 4;
    int CLOSED = 5;
    int EML_INACTIVE = 11;
    int INACTIVE_PIN_TRIES_EXCEEDED = 20;
    int LOST_OR_STOLEN = 31;
    int SUSPECTED_FRAUD = 32;
    int DEACTIVATED = 41;
    int REPLACED = 42;
    int LOCKED = 43;

    /**
     * Values returned by getResetPinMode.
     */
    int PIN_MODE_NOT_APPLICABLE = 0;
    int PIN_MODE_SET_PIN = 1;
    int PIN_MODE_SHOW_PIN = 2;

    /**
     * One of the ADDRESS_DISPLAY_* values.
     */
    int getAddressDisplayType();

    /**
     * Account balance.
     */
    CurrencyEntity getBalance();

    /**
     * Card number.
     */
    String getCardNumber();

    /**
     * External account identifier.
     */
    String getExternalAccountId();

    /**
     * Plastic card expiration date.
     */
    String getPlasticExpirationDate();

    /**
     * One of the PIN_MODE_* values.
     */
    int getResetPinMode();

    /**
     * Card status.
     */
    int getStatus();

    /**
     * Address required.
     */
    boolean isAddressRegistrationRequired();

    /**
     * Indicates whether Plastic card is Enabled.
     */
    boolean isPlasticEnabled();
}
