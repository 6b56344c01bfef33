package com.evvemex.sdk.pays;

import com.evvemex.sdk.pays.model.WalletReferenceModel;

import java.util.List;

/**
 * Pairs a list of wallet references with whether the issuer enables this wallet. The list is stored
 * as passed and is not copied.
 */
public class WalletReferences {

    private final boolean walletEnabled;
    private final List<WalletReferenceModel> references;

    public WalletReferences(List<WalletReferenceModel> references, boolean walletEnabled) {
        this.references = references;
        this.walletEnabled = walletEnabled;
    }

    public List<WalletReferenceModel> getReferences() {
        return references;
    }

    public boolean isWalletEnabled() {
        return walletEnabled;
    }
}
