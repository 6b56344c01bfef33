/*
 * Copies a passport given as any PassportEntity into a concrete class with the same three getters;
 * a null argument throws NullPointerException.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.PassportEntity;

import java.util.Date;

public class PassportModel implements PassportEntity {
    private Date expiry;
    private String issuingCountry;
    private String number;

    /**
     * Copies a passport given by the app, so Gson writes a known class.
     */
    PassportModel(PassportEntity passport) {
        // Stores whichever Date object the source returns, without copying it, so a later change
        // to that object also shows here.
        this.expiry = passport.getExpiry();
        this.issuingCountry = passport.getIssuingCountry();
        this.number = passport.getNumber();
    }

    @Override
    public Date getExpiry() {
        return expiry;
    }

    @Override
    public String getIssuingCountry() {
        return issuingCountry;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
