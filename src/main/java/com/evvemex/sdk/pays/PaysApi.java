package com.evvemex.sdk.pays;

import com.evvemex.sdk.common.entity.CardEntity;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * A device wallet as CardWalletManager uses it.
 */
interface PaysApi {

    /**
     * Checks the wallet and the card in it, emitting one of the PaysSdk STATUS_ values.
     */
    Single<Integer> prepareCardForPayment(CardWalletManager.CardState state);

    /**
     * Fetches the card's token from the API and pushes it to the wallet.
     */
    Completable addCardToWallet(CardEntity card, String displayName);

    /**
     * Adds a card the wallet already holds a reference for.
     */
    Completable addCardToWalletManually(CardWalletManager.CardState state, String displayName);

    /**
     * Opens the wallet screen that resolves the given PaysSdk RESOLUTION_ value.
     */
    Completable startWalletActivity(int resolution);

    Completable presentCardForPayment(CardWalletManager.CardState state);

    void setAddCardResultListener(AddCardResultListener listener);

    /**
     * Outcome of an add-card flow, reported by external account id.
     */
    interface AddCardResultListener {

        void onCardAdded(String accountId, String reference);

        void onCardAddFailed(String accountId, Throwable error);

        void onStatusRefresh(String accountId);

        default void onCardAddCancelled(String accountId) {
        }
    }
}
