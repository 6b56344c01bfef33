/*
 * Holds the full account reply: the card holder's names, flags and contact data, added to the
 * summary values it inherits. The class has no setters or filling constructor, and the getters
 * return the fields unchanged. An unset object field therefore reads as null and an unset
 * compliant flag as false.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.AccountDetailsEntity;
import com.evvemex.sdk.pays.entity.AddressEntity;
import com.evvemex.sdk.pays.entity.FreeTextEntity;
import com.evvemex.sdk.pays.entity.PassportEntity;

/**
 * Inherits every summary getter, so a details object also serves where an AccountSummaryEntity is
 * expected.
 */
public class AccountDetailsModel extends AccountSummaryModel implements AccountDetailsEntity {
    private String accountExpirationDate;
    private String displayName;
    /**
     * Stored as the concrete FreeTextModel but returned as FreeTextEntity, so callers see only
     * getText.
     */
    private FreeTextModel freeText;
    private String nameOnCard;
    private boolean compliant;
    /**
     * Stored as AddressModel and exposed as AddressEntity; getAddress returns null if it was never
     * set.
     */
    private AddressModel address;
    private String email;
    private String mobileNumber;
    private PassportModel passport;

    @Override
    public String getAccountExpirationDate() {
        return accountExpirationDate;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public FreeTextEntity getFreeText() {
        return freeText;
    }

    @Override
    public String getNameOnCard() {
        return nameOnCard;
    }

    @Override
    public boolean isCompliant() {
        return compliant;
    }

    @Override
    public AddressEntity getAddress() {
        return address;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getMobileNumber() {
        return mobileNumber;
    }

    @Override
    public PassportEntity getPassport() {
        return passport;
    }
}
