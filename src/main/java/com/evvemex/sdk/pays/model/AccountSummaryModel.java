/*
 * Carries one account's summary values, from the card number and status codes to the optional
 * balance, behind the AccountSummaryEntity getters. The numeric codes status, resetPinMode and
 * addressDisplayType are passed on as raw ints, with no mapping here. An absent int reads as 0, an
 * absent flag as false and an absent string as null.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.merchantoffers.sdk.models.CurrencyModel;
import com.evvemex.sdk.common.entity.CurrencyEntity;
import com.evvemex.sdk.pays.entity.AccountSummaryEntity;

public class AccountSummaryModel implements AccountSummaryEntity {
    private int addressDisplayType;
    /**
     * Stored as the concrete CurrencyModel and exposed through getBalance as the CurrencyEntity
     * interface.
     */
    private CurrencyModel balance;
    private String cardNumber;
    private String externalAccountId;
    private String plasticExpirationDate;
    private int resetPinMode;
    private int status;
    private boolean addressRegistrationRequired;
    private boolean plasticEnabled;

    @Override
    public int getAddressDisplayType() {
        return addressDisplayType;
    }

    /**
     * Null when the balance was not asked for.
     */
    @Override
    public CurrencyEntity getBalance() {
        return balance;
    }

    @Override
    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getExternalAccountId() {
        return externalAccountId;
    }

    @Override
    public String getPlasticExpirationDate() {
        return plasticExpirationDate;
    }

    @Override
    public int getResetPinMode() {
        return resetPinMode;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isAddressRegistrationRequired() {
        return addressRegistrationRequired;
    }

    @Override
    public boolean isPlasticEnabled() {
        return plasticEnabled;
    }
}
