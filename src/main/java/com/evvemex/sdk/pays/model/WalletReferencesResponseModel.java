package com.evvemex.sdk.pays.model;

import java.util.List;

/**
 * The card's references in the wallets. enabledWallets holds wallet ids ("google", "samsung");
 * null means every wallet is enabled.
 */
public class WalletReferencesResponseModel {
    private List<String> enabledWallets;
    private List<WalletReferenceModel> tokens;

    public List<String> getEnabledWallets() {
        return enabledWallets;
    }

    public List<WalletReferenceModel> getTokens() {
        return tokens;
    }
}
