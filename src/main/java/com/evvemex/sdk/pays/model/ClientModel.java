/*
 * Read-only card holder details from the wallet token reply, held inside TokenModel. It is
 * Serializable so a TokenModel carrying it can be serialized whole.
 */
package com.evvemex.sdk.pays.model;

import com.evvemex.sdk.pays.entity.AddressEntity;

import java.io.Serializable;

/**
 * The card holder, as the wallet token reply names them.
 */
public class ClientModel implements Serializable {
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String mobileNumber;
    private AddressModel address;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Returns the stored AddressModel as AddressEntity, or null if none was set.
     */
    public AddressEntity getAddress() {
        return address;
    }
}
