// Stand-in for the card manager of the Samsung Pay device wallet SDK, which no registry serves.
// It keeps the in-memory device's wallet cards, shared by every instance.
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The wallet's cards. addCard adds a card whose id is
 * {@code UUID.nameUUIDFromBytes(provisionPayload as UTF-8).toString()}, and fails with status -1
 * and "errorReason" -500 when that card is already there (or -1 and no reason without a
 * payload). Answers arrive on the main looper.
 * <p>
 * Test control: failNextAddCard; reset (called by SamsungPay.reset).
 */
public class CardManager {
    private static final int ERROR = -1;
    private static final int ERROR_ALREADY_EXISTS = -500;
    private static final List<Card> cards = new ArrayList<>();
    private static int[] nextAddCardFailure;

    public CardManager(Context context, PartnerInfo partnerInfo) {
    }

    public void getAllCards(Bundle cardFilter, GetCardListener listener) {
        final List<Card> found;
        synchronized (CardManager.class) {
            found = new ArrayList<>(cards);
        }
        post(() -> listener.onSuccess(found));
    }

    public void addCard(AddCardInfo addCardInfo, AddCardListener listener) {
        final String payload = addCardInfo.cardDetail == null ? null : addCardInfo.cardDetail.getString("provisionPayload");
        synchronized (CardManager.class) {
            final int[] failure = nextAddCardFailure;
            nextAddCardFailure = null;
            if (failure != null) {
                fail(listener, failure[0], failure[1]);
                return;
            }
            if (payload == null) {
                fail(listener, ERROR, 0);
                return;
            }
            final Card card = new Card(UUID.nameUUIDFromBytes(payload.getBytes(StandardCharsets.UTF_8)).toString());
            for (Card other : cards) {
                if (other.getCardId().equals(card.getCardId())) {
                    fail(listener, ERROR, ERROR_ALREADY_EXISTS);
                    return;
                }
            }
            cards.add(card);
            post(() -> listener.onSuccess(0, card));
        }
    }

    /** Test control: the next addCard fails with this status and "errorReason". */
    public static synchronized void failNextAddCard(int status, int errorReason) {
        nextAddCardFailure = new int[]{status, errorReason};
    }

    /** Test control: an empty wallet with no queued failure. */
    public static synchronized void reset() {
        cards.clear();
        nextAddCardFailure = null;
    }

    private static void fail(AddCardListener listener, int status, int errorReason) {
        final Bundle errorData = new Bundle();
        errorData.putInt("errorReason", errorReason);
        post(() -> listener.onFail(status, errorData));
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
