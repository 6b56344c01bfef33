// Stand-in for the payment card info of the Samsung Pay device wallet SDK, which no registry
// serves.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.os.Bundle;

public final class CardInfo {
    final String cardId;
    private final Bundle cardMetaData;

    private CardInfo(Builder builder) {
        cardId = builder.cardId;
        cardMetaData = builder.cardMetaData;
    }

    public static final class Builder {
        private String cardId;
        private Bundle cardMetaData;

        public Builder setCardId(String cardId) {
            this.cardId = cardId;
            return this;
        }

        public Builder setCardMetaData(Bundle cardMetaData) {
            this.cardMetaData = cardMetaData;
            return this;
        }

        public CardInfo build() {
            return new CardInfo(this);
        }
    }
}
