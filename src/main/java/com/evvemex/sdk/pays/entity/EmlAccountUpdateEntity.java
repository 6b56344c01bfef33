package com.evvemex.sdk.pays.entity;

/**
 * The card holder details an app may change through PaysSdk.updateAccountDetails.
 */
public interface EmlAccountUpdateEntity {

    AddressEntity getAddress();

    String getEmail();

    String getMobileNumber();

    PassportEntity getPassport();
}
