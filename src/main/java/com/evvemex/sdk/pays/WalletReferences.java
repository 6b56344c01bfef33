package com.evvemex.sdk.pays;

import com.evvemex.sdk.pays.model.WalletReferenceModel;

import java.util.List;

/**
 * Pairs a list of wallet references with a completion flag. The list is stored as passed and is
 * not copied.
 */
public class WalletReferences {

    private final boolean complete;
    private final List<WalletReferenceModel> wallets;

    public WalletReferences(List<WalletReferenceModel> wallets, boolean complete) {
        this.wallets = wallets;
        this.complete = complete;
    }

    public List<WalletReferenceModel> getWallets() {
        return wallets;
    }

    public boolean isComplete() {
        return complete;
    }
}
