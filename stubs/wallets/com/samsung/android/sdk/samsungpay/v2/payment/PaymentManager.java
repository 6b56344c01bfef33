// Stand-in for the payment manager of the Samsung Pay device wallet SDK, which no registry serves.
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.List;

/**
 * startSimplePay succeeds (status 0) for a card that is in the device's wallet (see CardManager)
 * and fails with -1 otherwise.
 */
public class PaymentManager {
    private static final int ERROR = -1;
    private final CardManager cardManager;

    public PaymentManager(Context context, PartnerInfo partnerInfo) {
        cardManager = new CardManager(context, partnerInfo);
    }

    public void startSimplePay(CardInfo cardInfo, StatusListener listener) {
        cardManager.getAllCards(null, new GetCardListener() {
            @Override
            public void onSuccess(List<Card> cards) {
                for (Card card : cards) {
                    if (card.getCardId().equals(cardInfo.cardId)) {
                        listener.onSuccess(0, new Bundle());
                        return;
                    }
                }
                listener.onFail(ERROR, new Bundle());
            }

            @Override
            public void onFail(int errorCode, Bundle errorData) {
                listener.onFail(errorCode, errorData);
            }
        });
    }
}
