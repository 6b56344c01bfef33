package com.evvemex.sdk.pays.entity;

/**
 * Adds expiry, display names, free text and compliance to the summary fields.
 */
public interface AccountEntity extends AccountSummaryEntity {
    /**
     * Account expiration date.
     */
    String getAccountExpirationDate();

    /**
     * Display name of the account.
     */
    String getDisplayName();

    /**
     * Free text to display.
     */
    FreeTextEntity getFreeText();

    /**
     * Name on the card.
     */
    String getNameOnCard();

    /**
     * Whether the account is compliant.
     */
    boolean isCompliant();
}
