// Stand-in for a wallet card of the Samsung Pay device wallet SDK, which no registry serves.
package com.samsung.android.sdk.samsungpay.v2.card;

public final class Card {
    private final String cardId;

    Card(String cardId) {
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
    }
}
