/*
 * Read-only DipEntity with a card number, expiry and security code. The getters return the stored
 * strings unchanged, and each is null if it was never set.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.DipEntity;

public class DipModel implements DipEntity {
    private String cardNumber;
    private String expiry;
    private String securityCode;

    @Override
    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getExpiry() {
        return expiry;
    }

    @Override
    public String getSecurityCode() {
        return securityCode;
    }
}
