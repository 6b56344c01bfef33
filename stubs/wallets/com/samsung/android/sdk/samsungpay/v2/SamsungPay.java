// Stand-in for the Samsung Pay device wallet SDK's status client, which no registry serves. It
// keeps the in-memory device's wallet status, shared by every instance.
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.card.CardManager;

import java.util.List;
import java.util.UUID;

/**
 * The device's wallet status: 2 ready, 0 not supported, anything else not ready with the reason
 * under "errorReason" (-357 update needed, -356 setup needed). goToUpdatePage and
 * activateSamsungPay make a supported wallet ready. Answers arrive on the main looper.
 * <p>
 * Test control: reset (a ready wallet with no cards, see CardManager), setStatus;
 * CardManager.failNextAddCard.
 */
public class SamsungPay {
    private static final int SPAY_NOT_SUPPORTED = 0;
    private static final int SPAY_READY = 2;
    private static final String DEVICE_ID = UUID.randomUUID().toString();
    private static int status = SPAY_READY;
    private static int errorReason;
    private static String walletDMId = UUID.randomUUID().toString();

    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    public void getSamsungPayStatus(StatusListener listener) {
        final int current;
        final Bundle data = new Bundle();
        synchronized (SamsungPay.class) {
            current = status;
            data.putInt("errorReason", errorReason);
        }
        post(() -> listener.onSuccess(current, data));
    }

    public void getWalletInfo(List<String> keys, StatusListener listener) {
        final Bundle data = new Bundle();
        synchronized (SamsungPay.class) {
            if (status != SPAY_READY) {
                final int current = status;
                data.putInt("errorReason", errorReason);
                post(() -> listener.onFail(current, data));
                return;
            }
            for (String key : keys) {
                if ("walletDMId".equals(key)) {
                    data.putString(key, walletDMId);
                } else if ("deviceId".equals(key)) {
                    data.putString(key, DEVICE_ID);
                }
            }
        }
        post(() -> listener.onSuccess(SPAY_READY, data));
    }

    public void goToUpdatePage() {
        becomeReady();
    }

    public void activateSamsungPay() {
        becomeReady();
    }

    /** Test control: a ready wallet with a new wallet id, no cards and no queued add-card failure. */
    public static void reset() {
        synchronized (SamsungPay.class) {
            status = SPAY_READY;
            errorReason = 0;
            walletDMId = UUID.randomUUID().toString();
        }
        CardManager.reset();
    }

    /** Test control: the status getSamsungPayStatus answers, with its "errorReason". */
    public static synchronized void setStatus(int status, int errorReason) {
        SamsungPay.status = status;
        SamsungPay.errorReason = errorReason;
    }

    private static synchronized void becomeReady() {
        if (status != SPAY_NOT_SUPPORTED) {
            status = SPAY_READY;
            errorReason = 0;
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
