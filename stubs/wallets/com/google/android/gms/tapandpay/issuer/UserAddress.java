// Stand-in for the user address of Google's TapAndPay device wallet SDK, which no registry serves.
package com.google.android.gms.tapandpay.issuer;

/**
 * Builder collects eight address and contact strings into a UserAddress that has no getters and
 * makes no checks, so unset fields stay null and the built value can only be passed along, as into
 * PushTokenizeRequest.Builder.setUserAddress.
 */
public final class UserAddress {
    private final String address1;
    private final String address2;
    private final String postalCode;
    private final String locality;
    private final String administrativeArea;
    private final String countryCode;
    private final String name;
    private final String phoneNumber;

    private UserAddress(Builder builder) {
        address1 = builder.address1;
        address2 = builder.address2;
        postalCode = builder.postalCode;
        locality = builder.locality;
        administrativeArea = builder.administrativeArea;
        countryCode = builder.countryCode;
        name = builder.name;
        phoneNumber = builder.phoneNumber;
    }

    public static final class Builder {
        private String address1;
        private String address2;
        private String postalCode;
        private String locality;
        private String administrativeArea;
        private String countryCode;
        private String name;
        private String phoneNumber;

        public Builder() {
        }

        public Builder setAddress1(String address1) {
            this.address1 = address1;
            return this;
        }

        public Builder setAddress2(String address2) {
            this.address2 = address2;
            return this;
        }

        public Builder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public Builder setLocality(String locality) {
            this.locality = locality;
            return this;
        }

        public Builder setAdministrativeArea(String administrativeArea) {
            this.administrativeArea = administrativeArea;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public UserAddress build() {
            return new UserAddress(this);
        }
    }
}
