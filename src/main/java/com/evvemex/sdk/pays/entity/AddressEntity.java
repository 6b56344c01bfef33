package com.evvemex.sdk.pays.entity;

/**
 * Postal address of the card holder.
 */
public interface AddressEntity {

    String getLine1();

    String getLine2();

    String getSuburb();

    String getState();

    String getPostCode();

    /**
     * Country code.
     */
    String getCountry();
}
