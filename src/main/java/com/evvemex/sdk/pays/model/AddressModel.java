/*
 * Holds a postal address in a concrete, Serializable class. The package-private constructor copies
 * each of the six fields from any AddressEntity, and the getters return them unchanged.
 * ClientModel, itself Serializable, keeps one of these, so serializing a ClientModel with an
 * address needs this class to be Serializable.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.AddressEntity;

import java.io.Serializable;

public class AddressModel implements AddressEntity, Serializable {
    private String line1;
    private String line2;
    private String suburb;
    private String state;
    private String postCode;
    private String country;

    /**
     * Copies an address given by the app, so Gson writes a known class.
     */
    AddressModel(AddressEntity address) {
        // Reads each getter once. A null address argument throws NullPointerException here, which
        // is why CardRegistrationUpdateRequestModel checks for null before calling.
        this.line1 = address.getLine1();
        this.line2 = address.getLine2();
        this.suburb = address.getSuburb();
        this.state = address.getState();
        this.postCode = address.getPostCode();
        this.country = address.getCountry();
    }

    @Override
    public String getLine1() {
        return line1;
    }

    @Override
    public String getLine2() {
        return line2;
    }

    @Override
    public String getSuburb() {
        return suburb;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getPostCode() {
        return postCode;
    }

    @Override
    public String getCountry() {
        return country;
    }
}
