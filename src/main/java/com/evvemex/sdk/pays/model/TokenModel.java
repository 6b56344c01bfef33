package com.evvemex.sdk.pays.model;

import java.io.Serializable;

/**
 * The wallet token of a card as the API issues it. The display name is set locally before the
 * token goes to the wallet. Serializable, so it travels in an Intent.
 */
public class TokenModel implements Serializable {
    private String token;
    private String panLastFour;
    private String externalAccountId;
    private ClientModel client;
    private String displayName;

    public String getToken() {
        return token;
    }

    public String getPanLastFour() {
        return panLastFour;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public ClientModel getClient() {
        return client;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
