/*
 * Connects card provisioning and payment to Samsung Pay. The factory builds SamsungPayImpl with
 * one app-to-app PartnerInfo shared by its SamsungPay, CardManager and PaymentManager objects.
 * UnsupportedSamsungPayApi answers calls without reaching Samsung Pay. SamsungPayImpl fills
 * WalletProvider's hooks: it reports wallet status, finds existing tokens by card id, adds a
 * provisioning payload and starts a simple pay for a stored card. Each Samsung SDK listener
 * callback becomes a Single or Completable emission, or, when adding a card, a call on
 * addCardListener.
 */
package com.evvemex.sdk.pays;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.entity.CardEntity;
import com.evvemex.sdk.pays.exception.EmlPayException;
import com.evvemex.sdk.pays.model.TokenModel;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;
import com.samsung.android.sdk.samsungpay.v2.payment.CardInfo;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

interface SamsungPayApi extends PaysApi {

    /**
     * The service id and the APP2APP service type form a single PartnerInfo, which all three
     * Samsung managers share.
     */
    static SamsungPayImpl create(
            @NonNull String serviceId,
            @NonNull Context context,
            @NonNull EmlApi eml,
            @NonNull Scheduler subscribeScheduler,
            @NonNull Scheduler observeScheduler,
            @NonNull EmlApiErrorHandler errorHandler,
            @NonNull EmlLogger logger) {
        Bundle extras = new Bundle(1);
        extras.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        PartnerInfo partnerInfo = new PartnerInfo(serviceId, extras);
        return new SamsungPayImpl(
                context,
                eml,
                new SamsungPay(context, partnerInfo),
                new CardManager(context, partnerInfo),
                new PaymentManager(context, partnerInfo),
                subscribeScheduler,
                observeScheduler,
                errorHandler,
                logger);
    }

    /**
     * Answers without Samsung Pay; the supported flag changes only prepareCardForPayment.
     */
    class UnsupportedSamsungPayApi implements SamsungPayApi {

        private final boolean supported;
        private final String unsupportedMessage;

        public UnsupportedSamsungPayApi(Context context, boolean supported) {
            this.supported = supported;
            this.unsupportedMessage = context.getString(R.string.emlSdkErrorSamsungUnsupported);
        }

        @NonNull
        @Override
        public Single<Integer> prepareCardForPayment(@NonNull CardWalletManager.CardState cardState) {
            // With supported true the wallet is reported as STATUS_UNAVAILABLE, a status rather
            // than an error. With false the call fails with an unavailable EmlPayException.
            if (supported) {
                return Single.just(PaysSdk.STATUS_UNAVAILABLE);
            } else {
                return Single.error(EmlPayException.unavailable(PaysSdk.PAY_SAMSUNG, unsupportedMessage, "Unsupported"));
            }
        }

        @NonNull
        @Override
        public Completable addCardToWallet(@NonNull CardEntity card, @NonNull String displayName) {
            // This and the remaining operations fail the same way whatever supported is.
            return Completable.error(EmlPayException.unavailable(PaysSdk.PAY_SAMSUNG, unsupportedMessage, "Unsupported"));
        }

        @NonNull
        @Override
        public Completable startWalletActivity(int resolution) {
            return Completable.error(EmlPayException.unavailable(PaysSdk.PAY_SAMSUNG, unsupportedMessage, "Unsupported"));
        }

        @NonNull
        @Override
        public Completable addCardToWalletManually(@NonNull CardWalletManager.CardState state, @NonNull String displayName) {
            return Completable.error(EmlPayException.unavailable(PaysSdk.PAY_SAMSUNG, unsupportedMessage, "Unsupported"));
        }

        @NonNull
        @Override
        public Completable presentCardForPayment(@NonNull CardWalletManager.CardState state) {
            return Completable.error(EmlPayException.unavailable(PaysSdk.PAY_SAMSUNG, unsupportedMessage, "Unsupported"));
        }

        @Override
        public void setAddCardResultListener(@Nullable PaysApi.AddCardResultListener listener) { }
    }

    /**
     * Add-card outcomes reach callers through the inherited addCardListener, not through the
     * returned Completable.
     */
    class SamsungPayImpl extends WalletProvider implements SamsungPayApi {
        private final Context context;
        private final SamsungPay samsungPay;
        private final CardManager cardManager;
        private final PaymentManager paymentManager;

        SamsungPayImpl(Context context,
                       EmlApi eml,
                       SamsungPay samsungPay,
                       CardManager cardManager,
                       PaymentManager paymentManager,
                       Scheduler subscribeScheduler,
                       Scheduler observeScheduler,
                       EmlApiErrorHandler errorHandler,
                       EmlLogger logger) {
            super(eml, subscribeScheduler, observeScheduler, errorHandler, logger);
            this.context = context;
            this.samsungPay = samsungPay;
            this.cardManager = cardManager;
            this.paymentManager = paymentManager;
        }

        @Override
        protected int getProviderId() {
            return PaysSdk.PAY_SAMSUNG;
        }

        @Override
        public void logHardwareId() {
            // Asks for just these two ids and logs them at debug level; a failure is ignored.
            samsungPay.getWalletInfo(Arrays.asList("walletDMId", "deviceId"), new StatusListener() {

                @Override
                public void onSuccess(int status, Bundle bundle) {
                    logDebug("Wallet ID: " + bundle.getString("walletDMId"));
                    logDebug("Device ID: " + bundle.getString("deviceId"));
                }

                @Override
                public void onFail(int errorCode, Bundle bundle) { }
            });
        }

        @Nullable
        @Override
        public Completable startWalletActivity(int resolution) {
            // These are the resolutions attached to the "update" and "setup" errors in
            // getWalletStatus.
            return Completable.fromCallable(() -> {
                // Opens the Samsung Pay update page or activation for the two known resolutions;
                // any other value is only logged.
                switch (resolution) {
                    case PaysSdk.RESOLUTION_UPDATE_WALLET:
                        samsungPay.goToUpdatePage();
                        break;
                    case PaysSdk.RESOLUTION_SETUP_WALLET:
                        samsungPay.activateSamsungPay();
                        break;
                    default:
                        logError("Unknown resolution " + resolution);
                        break;
                }
                // Every path reaches this throw, so the Completable ends with an error carrying
                // RESOLUTION_RETRY rather than completing.
                throw EmlPayException.samsung(context.getString(R.string.emlSdkErrorSamsungRetry), PaysSdk.RESOLUTION_RETRY, context.getString(R.string.emlSdkRetry));
            });
        }

        @NonNull
        @Override
        protected Single<Integer> getWalletStatus() {
            // Maps the Samsung Pay status to STATUS_AVAILABLE when ready and STATUS_UNAVAILABLE
            // when not supported. The other states become errors that carry a resolution code.
            return Single.create(emitter -> samsungPay.getSamsungPayStatus(new StatusListener() {
                @Override
                public void onSuccess(int status, Bundle bundle) {
                    // A status arriving after disposal is dropped.
                    if (emitter.isDisposed()) {
                        return;
                    }
                    // A missing bundle reads as reason 0.
                    int errorReason = bundle == null ? 0 : bundle.getInt("errorReason");
                    // Status is tested before reason. Example: status 2 gives STATUS_AVAILABLE,
                    // while status 0 gives STATUS_UNAVAILABLE whatever the reason. Any other
                    // status with reason -357 gives the update error carrying
                    // RESOLUTION_UPDATE_WALLET.
                    if (status == 2) {
                        emitter.onSuccess(PaysSdk.STATUS_AVAILABLE);
                    } else if (status == 0) {
                        logDebug("Not supported, reason: " + errorReason);
                        emitter.onSuccess(PaysSdk.STATUS_UNAVAILABLE);
                    } else if (errorReason == -357) {
                        logDebug("Update required");
                        emitter.onError(EmlPayException.samsung(context.getString(R.string.emlSdkErrorSamsungUpdate), PaysSdk.RESOLUTION_UPDATE_WALLET, context.getString(R.string.emlSdkUpdate)));
                    } else if (errorReason == -356) {
                        logDebug("Setup required");
                        emitter.onError(EmlPayException.samsung(context.getString(R.string.emlSdkErrorSamsungSetup), PaysSdk.RESOLUTION_SETUP_WALLET, context.getString(R.string.emlSdkSetup)));
                    } else {
                        // Any remaining status and reason pair becomes an unavailable error, with
                        // the raw numbers in the log message.
                        String errMsg = "Status failed with error " + status + ", reason: " + errorReason;
                        logError(errMsg);
                        emitter.onError(EmlPayException.samsungUnavailable(context.getString(R.string.emlSdkErrorSamsungUnknown), errMsg));
                    }
                }

                @Override
                public void onFail(int errorCode, Bundle errorData) {
                    // The failure is logged even when nobody is subscribed anymore.
                    String errMsg = "Status failed with error: " + errorCode;
                    logError(errMsg);
                    if (!emitter.isDisposed()) {
                        emitter.onError(EmlPayException.samsungUnavailable(context.getString(R.string.emlSdkErrorSamsungUnknown), errMsg));

                    }
                }
            }));
        }

        @NonNull
        @Override
        protected Single<Token> checkTokenStatuses(@NonNull List<String> cardIds) {
            // Never errors: a failed lookup and a null card list both resolve to an empty Token,
            // read as no existing card.
            return Single.create((emitter) -> {
                logDebug("Checking existing " + cardIds.size() + " tokens");
                cardManager.getAllCards(null, new GetCardListener() {

                    @Override
                    public void onSuccess(List<Card> allCards) {
                        logDebug((allCards == null ? 0 : allCards.size()) + " cards in wallet");
                        Token foundToken;
                        if (allCards != null) {
                            foundToken = findMatchingCard(allCards, cardIds);
                        } else {
                            foundToken = Token.empty();
                        }
                        logDebug("Ready, existing card " + (foundToken.hasValue() ? "" : "not") + "found");
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(foundToken);
                        }
                    }

                    @Override
                    public void onFail(int errorCode, Bundle errorData) {
                        int errorReason = (errorData == null ? 0 : errorData.getInt("errorReason"));
                        logDebug("Ready, getAllCards fail: " + errorCode + ", " + errorReason);
                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(Token.empty());
                        }
                    }
                });
            });
        }

        /**
         * Returns the first match in cardIds order, not wallet order. With ids [A, B] and wallet
         * cards [B, A], the token is A; with no match it is empty.
         */
        private Token findMatchingCard(List<Card> cards, List<String> cardIds) {
            for (String id : cardIds) {
                for (Card card : cards) {
                    if (id.equals(card.getCardId())) {
                        return new Token(card.getCardId());
                    }
                }
            }
            return Token.empty();
        }

        @Override
        protected Completable addTokenToWallet(@NonNull TokenModel model) {
            // fromRunnable completes as soon as addCard is called; the outcome arrives later, only
            // through addCardListener.
            return Completable.fromRunnable(() -> {
                        final String externalAccountId = model.getExternalAccountId();
                        Bundle extras = new Bundle(1);
                        // The model's token goes in as the provisionPayload extra, with card type
                        // and brand fixed to DEBIT and MC.
                        extras.putString("provisionPayload", model.getToken());
                        AddCardInfo info = new AddCardInfo("DEBIT", "MC", extras);
                        cardManager.addCard(info, new AddCardListener() {

                            @Override
                            public void onFail(int status, Bundle errorData) {
                                int errorReason = (errorData == null ? 0 : errorData.getInt("errorReason"));
                                logError("AddCard failed with error " + status + ", reason: " + errorReason);
                                // Network statuses are reported first; once a listener has
                                // received one, nothing else is reported.
                                if (handleCardError(externalAccountId, status))
                                    return;

                                // Status -7 is reported as a cancellation rather than a failure.
                                if (status == -7) {
                                    // The listener is read once into a local, so it cannot change
                                    // between the null check and the call.
                                    PaysApi.AddCardResultListener listener = addCardListener;
                                    if (listener != null) {
                                        listener.onCardAddCancelled(externalAccountId);
                                    }
                                } else {
                                    int errorResId;
                                    // The error reason picks the message: -506 and -500 each have
                                    // their own string, and anything else gets the generic Samsung
                                    // error.
                                    switch (errorReason) {
                                        case -506:
                                            errorResId = R.string.emlSdkErrorSamsungMaxCards;
                                            break;
                                        case -500:
                                            errorResId = R.string.emlSdkErrorSamsungExisting;
                                            break;
                                        default:
                                            errorResId = R.string.emlSdkErrorSamsungUnknown;
                                            break;
                                    }
                                    PaysApi.AddCardResultListener listener = addCardListener;
                                    if (listener != null) {
                                        listener.onCardAddFailed(externalAccountId, EmlPayException.samsung(context.getString(errorResId)));
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(int status, Card card) {
                                logDebug("Card ID: " + card.getCardId());
                                PaysApi.AddCardResultListener listener = addCardListener;
                                if (listener != null) {
                                    listener.onCardAdded(externalAccountId, card.getCardId());
                                }
                            }

                            @Override
                            public void onProgress(int currentCount, int totalCount, Bundle extras) {
                                // empty
                            }
                        });
                    }
            );
        }

        @Override
        public Completable addCardToWalletManually(@NonNull CardWalletManager.CardState state, @NonNull String displayName) {
            // Manual adding is not offered here; the call fails with
            // UnsupportedOperationException.
            return Completable.error(new UnsupportedOperationException("resumeAddToWallet is not implemented for Samsung Pay"));
        }

        @NonNull
        @Override
        public Completable presentCardForPayment(@NonNull CardWalletManager.CardState state) {
            return Completable.create(emitter -> {
                Bundle transactionInfo = new Bundle();
                transactionInfo.putString("payOperationType", "payment");
                transactionInfo.putInt("transactionType", 2);
                // The wallet reference stored in the card state is used as the Samsung card id.
                String cardId = state.getWalletReference();
                // A missing card id aborts; it can only be reported while the subscriber is still there.
                if (cardId == null) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(new IllegalStateException(context.getString(R.string.emlSdkErrorNoTokenRef)));
                    }
                    return;
                }
                // The card id selects the card, and the transaction bundle goes in as its
                // metadata.
                CardInfo info = new CardInfo.Builder().setCardId(cardId).setCardMetaData(transactionInfo).build();
                paymentManager.startSimplePay(info, new StatusListener() {

                    @Override
                    public void onSuccess(int status, Bundle data) {
                        if (!emitter.isDisposed()) {
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onFail(int errorCode, Bundle errorData) {
                        int errorReason = (errorData == null ? 0 : errorData.getInt("errorReason"));
                        logError("StartSimplePay failed with " + errorCode + ", reason: " + errorReason);
                        // Code and reason go only to the log; the emitted error carries a generic
                        // localized message.
                        if (!emitter.isDisposed()) {
                            emitter.onError(EmlPayException.samsung(context.getString(R.string.emlSdkErrorSamsungSimplePay)));
                        }
                    }
                });
            });
        }

        /**
         * Returns true only when the status is a network error and a listener received it. Without
         * a listener, the caller carries on with its own status checks.
         */
        private boolean handleCardError(String externalAccountId, int status) {
            Throwable error = toNetworkError(status);
            if (error != null) {
                PaysApi.AddCardResultListener listener = addCardListener;
                if (listener != null) {
                    listener.onCardAddFailed(externalAccountId, error);
                    return true;
                }
            }
            return false;
        }

        /**
         * Statuses -21, -22 and -103 become IOException so they read as network failures; any
         * other status gives null.
         */
        private Throwable toNetworkError(int errorCode) {
            switch (errorCode) {
                case -21:
                case -22:
                case -103:
                    return new IOException("Samsung Pay network error " + errorCode);

                default:
                    return null;
            }
        }
    }
}
