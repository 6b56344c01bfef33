// Stand-in for the push-tokenize request of Google's TapAndPay device wallet SDK, which no
// registry serves.
package com.google.android.gms.tapandpay.issuer;

/**
 * Builder copies its six fields into the request, and build makes no checks; only the opaque
 * payment card can be read back, and TapAndPayClient.pushTokenize derives the token reference from
 * those bytes.
 */
public final class PushTokenizeRequest {
    private final int network;
    private final int tokenServiceProvider;
    private final byte[] opaquePaymentCard;
    private final String lastDigits;
    private final UserAddress userAddress;
    private final String displayName;

    private PushTokenizeRequest(Builder builder) {
        network = builder.network;
        tokenServiceProvider = builder.tokenServiceProvider;
        opaquePaymentCard = builder.opaquePaymentCard;
        lastDigits = builder.lastDigits;
        userAddress = builder.userAddress;
        displayName = builder.displayName;
    }

    public byte[] getOpaquePaymentCard() {
        return opaquePaymentCard;
    }

    public static final class Builder {
        private int network;
        private int tokenServiceProvider;
        private byte[] opaquePaymentCard;
        private String lastDigits;
        private UserAddress userAddress;
        private String displayName;

        public Builder() {
        }

        public Builder setNetwork(int network) {
            this.network = network;
            return this;
        }

        public Builder setTokenServiceProvider(int tokenServiceProvider) {
            this.tokenServiceProvider = tokenServiceProvider;
            return this;
        }

        public Builder setOpaquePaymentCard(byte[] opaquePaymentCard) {
            this.opaquePaymentCard = opaquePaymentCard;
            return this;
        }

        public Builder setLastDigits(String lastDigits) {
            this.lastDigits = lastDigits;
            return this;
        }

        public Builder setUserAddress(UserAddress userAddress) {
            this.userAddress = userAddress;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public PushTokenizeRequest build() {
            return new PushTokenizeRequest(this);
        }
    }
}
