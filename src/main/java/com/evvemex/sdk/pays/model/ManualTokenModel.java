package com.evvemex.sdk.pays.model;

import java.io.Serializable;

/**
 * A card the wallet already holds a reference for. Serializable, so it travels in an Intent.
 */
public class ManualTokenModel implements Serializable {
    private final String externalAccountId;
    private final String tokenReference;
    private final String displayName;

    public ManualTokenModel(String externalAccountId, String tokenReference, String displayName) {
        this.externalAccountId = externalAccountId;
        this.tokenReference = tokenReference;
        this.displayName = displayName;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public String getTokenReference() {
        return tokenReference;
    }

    public String getDisplayName() {
        return displayName;
    }
}
