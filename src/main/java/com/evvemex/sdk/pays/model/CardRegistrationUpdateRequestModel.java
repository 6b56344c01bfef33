/*
 * Builds the body of an account details update from an EmlAccountUpdateEntity. Address and
 * passport are wrapped in model copies; email and mobile number are taken as given.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.EmlAccountUpdateEntity;

/**
 * Body of an account details update; absent parts stay null.
 */
public class CardRegistrationUpdateRequestModel {
    private final AddressModel address;
    private final String email;
    private final String mobileNumber;
    private final PassportModel passport;

    public CardRegistrationUpdateRequestModel(EmlAccountUpdateEntity update) {
        // A null address stays null instead of reaching AddressModel, whose constructor would
        // dereference it; the passport line below does the same.
        this.address = update.getAddress() == null ? null : new AddressModel(update.getAddress());
        this.email = update.getEmail();
        this.mobileNumber = update.getMobileNumber();
        this.passport = update.getPassport() == null ? null : new PassportModel(update.getPassport());
    }
}
