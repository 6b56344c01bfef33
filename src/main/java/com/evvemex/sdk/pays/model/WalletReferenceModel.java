package com.evvemex.sdk.pays.model;

/**
 * A card reference in one wallet; provider is PaysSdk.PAY_GOOGLE or PAY_SAMSUNG.
 */
public class WalletReferenceModel {
    private int provider;
    private String reference;

    public boolean isProvider(int providerId) {
        return provider == providerId;
    }

    public String getReference() {
        return reference;
    }
}
