package com.evvemex.sdk.pays.entity;

import java.util.Date;

/**
 * Passport details: number, issuing country and expiry.
 */
public interface PassportEntity {

    /**
     * Expiry date of passport
     */
    Date getExpiry();

    /**
     * Issuing country of passport
     */
    String getIssuingCountry();

    /**
     * ID number of passport
     */
    String getNumber();
}
