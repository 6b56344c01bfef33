package com.evvemex.sdk.pays;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.StringUtils;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.pays.entity.CardDisplayEntity;
import com.evvemex.sdk.pays.entity.DipEntity;
import com.evvemex.sdk.pays.utils.CryptoUtils;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The card-not-present details (number, expiry, security code) of a card.
 */
interface DipHelper {

    Single<DipEntity> fetchDipDetails(String cid, String eaid, String processor, String type);

    /**
     * Fetches the details and shows them in the TextViews inside root that display names.
     * Failures are logged only.
     */
    void showDipDetails(Activity activity, CardDisplayEntity display, View root,
                        String cid, String eaid, String processor);

    /**
     * Each request carries the application key, the app's package, a fresh random nonce and the
     * HMAC-SHA256 of package + nonce under the application key secret, so the API can check the
     * app. Without an application key pair those headers are left out.
     */
    class DefaultDipHelper extends ApiRequestBase implements DipHelper {
        private final Context context;
        private final String applicationKey;
        private final String applicationKeySecret;
        private final SecureRandom random;

        DefaultDipHelper(Context context, EmlApi api, Scheduler subscribeScheduler,
                         Scheduler observeScheduler, EmlApiErrorHandler errorHandler, EmlLogger logger,
                         String applicationKey, String applicationKeySecret, SecureRandom random) {
            super(api, subscribeScheduler, observeScheduler, errorHandler, logger);
            this.context = context;
            this.applicationKey = applicationKey;
            this.applicationKeySecret = applicationKeySecret;
            this.random = random;
        }

        @Override
        public Single<DipEntity> fetchDipDetails(String cid, String eaid, String processor, String type) {
            return Single.defer(() -> {
                if (applicationKey == null) {
                    return processResponse(api.getDipDetails(null, null, null, null, cid, eaid, processor, type));
                }
                final String applicationId = context.getPackageName();
                final String nonce = StringUtils.bytesToHex(CryptoUtils.generateRandomBytes(random, 128));
                return processResponse(api.getDipDetails(applicationKey, applicationId, nonce,
                        sign(applicationId + nonce), cid, eaid, processor, type));
            });
        }

        @Nullable
        private String sign(String message) throws GeneralSecurityException {
            if (applicationKeySecret == null) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(applicationKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return StringUtils.bytesToHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public void showDipDetails(Activity activity, CardDisplayEntity display, View root,
                                   String cid, String eaid, String processor) {
            // The result arrives on the observe scheduler (the main thread); a screen closed by
            // then is left alone.
            fetchDipDetails(cid, eaid, processor, "a").subscribe(
                    (dip) -> {
                        if (activity.isFinishing()) {
                            return;
                        }
                        setText(root, display.getCardNumberViewId(), dip.getCardNumber());
                        setText(root, display.getExpiryViewId(), dip.getExpiry());
                        setText(root, display.getSecurityCodeViewId(), dip.getSecurityCode());
                    },
                    (error) -> logger.e("Error showing card details", error));
        }

        private void setText(View root, @IdRes int viewId, String text) {
            final TextView view = root.findViewById(viewId);
            if (view != null) {
                view.setText(text);
            }
        }
    }
}
