/*
 * Connects the shared WalletProvider flow to the Google Pay TapAndPayClient. Wallet and token
 * status queries are Task callbacks wrapped in Rx Singles, and add-card requests start
 * GoogleApiHelperActivity through intents built from a token model. pushTokenToWallet and
 * tokenizeManualCard take an Activity and launch the Google Pay flows under
 * GoogleApiHelperActivity request codes. startWalletActivity keeps its emitter in pendingEmitter
 * until onResolutionResult settles it. An IntentSender captured by a failed wallet check waits in
 * resolutionIntentSender for that call.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.StringUtils;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.pays.entity.AddressEntity;
import com.evvemex.sdk.pays.exception.EmlPayException;
import com.evvemex.sdk.pays.model.ClientModel;
import com.evvemex.sdk.pays.model.ManualTokenModel;
import com.evvemex.sdk.pays.model.TokenModel;
import com.evvemex.sdk.pays.utils.TapAndPayRequestFactory;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.TapAndPayClient;
import com.google.android.gms.tapandpay.TapAndPayStatusCodes;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;
import com.google.android.gms.tapandpay.issuer.UserAddress;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.List;

class GooglePayProvider extends WalletProvider {
    private final Context context;
    private final TapAndPayClient tapAndPayClient;
    private final TapAndPayRequestFactory requestFactory;
    /**
     * Holds only the emitter of the latest startWalletActivity subscription; completePending and
     * failPending act on that one.
     */
    private CompletableEmitter pendingEmitter;
    /**
     * Set by getWalletStatus, read by startWalletActivity for RESOLUTION_CUSTOM, and cleared by
     * onResolutionResult.
     */
    protected IntentSender resolutionIntentSender;

    /**
     * Builds the provider with the real TapAndPay client and a new request factory; the package
     * constructor takes both as arguments.
     */
    static GooglePayProvider create(Context context, EmlApi eml, Scheduler apiScheduler, Scheduler uiScheduler, EmlApiErrorHandler apiErrorHandler, EmlLogger logger) {
        return new GooglePayProvider(
                context,
                eml,
                TapAndPay.getClient(context),
                new TapAndPayRequestFactory(),
                apiScheduler,
                uiScheduler,
                apiErrorHandler,
                logger
        );
    }

    GooglePayProvider(Context context, EmlApi eml, TapAndPayClient tapAndPayClient, TapAndPayRequestFactory requestFactory, Scheduler apiScheduler, Scheduler uiScheduler, EmlApiErrorHandler apiErrorHandler, EmlLogger logger) {
        // The superclass constructor calls getProviderId before the fields below are assigned;
        // this works because getProviderId returns a constant.
        super(eml, apiScheduler, uiScheduler, apiErrorHandler, logger);

        this.context = context;
        this.tapAndPayClient = tapAndPayClient;
        this.requestFactory = requestFactory;
    }

    @Override
    protected int getProviderId() {
        return PaysSdk.PAY_GOOGLE;
    }

    @Override
    protected Single<Integer> getWalletStatus() {
        // On success the result is always STATUS_AVAILABLE, whatever the wallet id is; the id is
        // only logged.
        // Each emit checks isDisposed because the Task listener can fire after the subscriber has
        // gone.
        return Single.create(emitter -> tapAndPayClient
                .getActiveWalletId()
                .addOnCompleteListener((task) -> {
                    if (task.isSuccessful()) {
                        logDebug("Wallet ID: " + task.getResult());

                        if (!emitter.isDisposed()) {
                            emitter.onSuccess(PaysSdk.STATUS_AVAILABLE);
                        }
                    } else {
                        EmlPayException failException;

                        // A failed Task without an exception is reported as unavailable, with a
                        // generic detail.
                        if (task.getException() == null) {
                            logError("Unknown Error");
                            failException = EmlPayException.googleUnavailable(
                                    context.getString(R.string.emlSdkErrorGoogleUnavailable),
                                    "Unknown Error"
                            );
                        } else if (task.getException() instanceof ApiException) {
                            final ApiException apiException = (ApiException) task.getException();
                            final int code = apiException.getStatusCode();
                            final Status status = apiException.getStatus();

                            // No active wallet maps to RESOLUTION_SETUP_WALLET, which
                            // startWalletActivity opens as the create-wallet intent. A status with
                            // a resolution maps to RESOLUTION_CUSTOM.
                            if (code == TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET) {
                                logDebug("No active wallet");
                                failException = EmlPayException.google(
                                        context.getString(R.string.emlSdkErrorGoogleSetup),
                                        PaysSdk.RESOLUTION_SETUP_WALLET,
                                        context.getString(R.string.emlSdkSetup)
                                );
                            } else if (status.hasResolution()) {
                                logDebug("Wallet error code has resolution: " + code);

                                final String statusMessage = status.getStatusMessage();
                                // Kept for startWalletActivity(RESOLUTION_CUSTOM) until
                                // onResolutionResult clears it.
                                resolutionIntentSender = status.getResolution().getIntentSender();

                                failException = EmlPayException.google(
                                        statusMessage != null ? statusMessage : context.getString(R.string.emlSdkErrorGoogleUnknown),
                                        PaysSdk.RESOLUTION_CUSTOM,
                                        context.getString(R.string.emlSdkResolve)
                                );
                            } else {
                                final String message = "Wallet error code: " + code;
                                logError(message);

                                failException = EmlPayException.googleUnavailable(
                                        context.getString(R.string.emlSdkErrorGoogleUnavailable),
                                        message
                                );
                            }
                        } else {
                            // Any other exception type is reported as unavailable, with its
                            // message as the detail.
                            failException = EmlPayException.googleUnavailable(
                                    context.getString(R.string.emlSdkErrorGoogleUnavailable),
                                    task.getException().getMessage()
                            );
                        }

                        if (!emitter.isDisposed()) {
                            emitter.onError(failException);
                        }
                    }
                })
        );
    }

    @Override
    protected void logHardwareId() {
        // Only a success listener is attached, so a failure to read the id passes silently;
        // WalletProvider calls this only for debug loggers when the wallet is not unavailable.
        tapAndPayClient
                .getStableHardwareId()
                .addOnSuccessListener((hardwareId) -> logDebug("Hardware ID: " + hardwareId));
    }

    AddCardResultListener getAddCardListener() {
        // Returns the listener stored by setAddCardResultListener, or null before one is set.
        return addCardListener;
    }

    private Single<Token> checkTokenStatus(String token) {
        // This Single never errors: a failed status query counts as the token not being found and
        // yields Token.empty().
        return Single.create((emitter) ->

                tapAndPayClient
                        .getTokenStatus(3, token)
                        .addOnCompleteListener((task) -> {
                            if (task.isSuccessful()) {
                                final TokenStatus status = task.getResult();
                                final int tokenState = status.getTokenState();

                                // The switch only logs; any other state value passes through
                                // without a message.
                                switch (tokenState) {
                                    case 3:
                                        logDebug("Ready, existing card needs ID");
                                        break;
                                    case 4:
                                        logDebug("Ready, existing card suspended");
                                        break;
                                    case 2:
                                        logDebug("Ready, existing card pending");
                                        break;
                                    case 5:
                                        logDebug("Ready, existing card " + (status.isSelected() ? "" : "not ") + "selected");
                                        break;
                                }

                                if (!emitter.isDisposed()) {
                                    // Only state 3 marks the token as flagged, which
                                    // WalletProvider turns into STATUS_VERIFICATION_REQUIRED; an
                                    // unflagged token with a value leads to STATUS_ADDED.
                                    emitter.onSuccess(new Token(token, tokenState == 3));
                                }

                            } else {
                                logDebug("Ready, existing card not found");

                                if (!emitter.isDisposed()) {
                                    // A failed query is treated as the card not being in the
                                    // wallet.
                                    emitter.onSuccess(Token.empty());
                                }
                            }
                        }));
    }

    public void registerDataChangedListener(TapAndPay.DataChangedListener listener) {
        tapAndPayClient.registerDataChangedListener(listener);
    }

    void createWallet(Activity launchContext) {
        // Opens Google Pay's create-wallet flow; the result returns to launchContext under
        // REQUEST_CREATE_WALLET.
        tapAndPayClient.createWallet(launchContext, GoogleApiHelperActivity.REQUEST_CREATE_WALLET);
    }

    @Override
    protected Single<Token> checkTokenStatuses(List<String> tokens) {
        // flatMapSingle subscribes to every status query at once, so first() picks the first found
        // token in completion order, not list order. For tokens [a, b], when b's query answers
        // first with a found token, b wins. When none is found the result is Token.empty(). After
        // first() takes a value, late callbacks from the other queries meet a disposed emitter.
        return
                // flowable: token list (logs the count on subscribe)
                Flowable.fromIterable(tokens)
                        .doOnSubscribe(t -> logDebug("Checking existing " + tokens.size() + " tokens"))

                        // flowable: token status requests
                        .flatMapSingle(this::checkTokenStatus)

                        // flowable: tokens that were found
                        .filter(Token::hasValue)

                        // single: first found token or empty
                        .first(Token.empty());
    }

    @Override
    protected Completable addTokenToWallet(TokenModel model) {
        // fromRunnable turns the thrown IllegalArgumentException into an error of the Completable;
        // on success it completes as soon as the activity is started, not when the card is added.
        return Completable.fromRunnable(() -> {
            final String displayName = model.getDisplayName();

            if (displayName == null) {
                throw new IllegalArgumentException("displayName is required when adding to Google Pay");
            }

            final Intent intent = GoogleApiHelperActivity.createPushTokenizeIntent(context, model);
            // NEW_TASK is needed because context may not be an Activity, and starting an activity
            // from another kind of context requires it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        });
    }

    @Override
    public Completable addCardToWalletManually(CardWalletManager.CardState state, String displayName) {
        return Completable.fromRunnable(() -> {
            // The reference comes from an earlier wallet check, which stores the found token in
            // the state.
            final String reference = state.getWalletReference();

            if (reference == null) {
                throw new IllegalArgumentException("card has not been been added to wallet");
            } else if (displayName == null) {
                throw new IllegalArgumentException("displayName is required when adding to Google Pay");
            }

            final ManualTokenModel model = new ManualTokenModel(
                    state.getEntity().getExternalAccountId(),
                    reference,
                    displayName
            );

            final Intent intent = GoogleApiHelperActivity.createTokenizeIntent(context, model);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        });
    }

    @Override
    public Completable startWalletActivity(int resolution) {
        // This Completable stays open until completePending or failPending runs;
        // onResolutionResult does so. RESOLUTION_CUSTOM without a stored sender, or any resolution
        // other than RESOLUTION_SETUP_WALLET or RESOLUTION_CUSTOM, fails at once.
        return Completable.create(emitter -> {
            // Stored before the intent is launched, so onResolutionResult can settle this
            // subscription.
            pendingEmitter = emitter;

            Intent intent = null;

            if (resolution == PaysSdk.RESOLUTION_CUSTOM && resolutionIntentSender != null) {
                intent = GoogleApiHelperActivity.createResolutionIntent(context, resolutionIntentSender);
            } else if (resolution == PaysSdk.RESOLUTION_SETUP_WALLET) {
                intent = GoogleApiHelperActivity.createWalletIntent(context);
            }

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (!emitter.isDisposed()) {
                emitter.onError(EmlPayException.google(
                        context.getString(R.string.emlSdkErrorGoogleUnknown)
                ));
            }
        });
    }

    @Override
    public Completable presentCardForPayment(CardWalletManager.CardState state) {
        // As a result, presenting a card for payment always fails on Google Pay.
        return Completable.error(new UnsupportedOperationException("presentCardForPayment is not implemented for Google Pay"));
    }

    private void completePending() {
        // Does nothing when no flow is pending or its subscriber has gone; a repeat call also does
        // nothing, because a terminated emitter reports itself disposed.
        if (pendingEmitter != null && !pendingEmitter.isDisposed()) {
            pendingEmitter.onComplete();
        }
    }

    private void failPending(Throwable err) {
        if (pendingEmitter != null && !pendingEmitter.isDisposed()) {
            pendingEmitter.onError(err);
        }
    }

    void onResolutionResult(int resultCode) {
        // Cleared first, so a later RESOLUTION_CUSTOM needs a new failed wallet check to supply a
        // sender.
        resolutionIntentSender = null;

        // A cancelled resolution still completes, so resolveWalletError goes on to observeStatus
        // either way.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            completePending();
        } else {
            failPending(EmlPayException.googleUnavailable(
                    context.getString(R.string.emlSdkErrorGoogleUnknown),
                    "Resolution result code: " + resultCode)
            );
        }
    }

    void pushTokenToWallet(Activity launchContext, TokenModel model) {
        // The token string's bytes are passed as the opaque payment card; the last digits, address
        // and display name come from the same model.
        final PushTokenizeRequest request = requestFactory.newPushTokenizeRequestBuilder()
                .setNetwork(3)
                .setTokenServiceProvider(3)
                .setOpaquePaymentCard(model.getToken().getBytes())
                .setLastDigits(model.getPanLastFour())
                .setUserAddress(buildUserAddress(model.getClient()))
                .setDisplayName(model.getDisplayName())
                .build();

        // The outcome goes to launchContext's activity result under REQUEST_PUSH_TOKENIZE.
        tapAndPayClient.pushTokenize(launchContext, request, GoogleApiHelperActivity.REQUEST_PUSH_TOKENIZE);
    }

    void tokenizeManualCard(Activity launchContext, ManualTokenModel model) {
        // Tokenizes an existing reference under the chosen display name; the outcome returns to
        // launchContext under REQUEST_TOKENIZE.
        tapAndPayClient
                .tokenize(
                        launchContext,
                        model.getTokenReference(),
                        3,
                        model.getDisplayName(),
                        3,
                        GoogleApiHelperActivity.REQUEST_TOKENIZE
                );
    }

    private UserAddress buildUserAddress(ClientModel client) {
        final AddressEntity address = client.getAddress();
        final UserAddress.Builder builder = requestFactory.newUserAddressBuilder();

        // Without an address, only the name and phone are set.
        if (address != null) {
            StringUtils.let(address.getLine1(), builder::setAddress1);
            StringUtils.let(address.getLine2(), (v) -> builder.setAddress2(v));
            StringUtils.let(address.getPostCode(), (v) -> builder.setPostalCode(v));
            StringUtils.let(address.getSuburb(), (v) -> builder.setLocality(v));
            StringUtils.let(address.getState(), (v) -> builder.setAdministrativeArea(v));
            // Country is set whenever an address exists, unlike the other address fields, which go
            // through StringUtils.let.
            builder.setCountryCode(address.getCountry());
        }

        // The name is the first name, one space, then the last name.
        builder.setName(client.getFirstName() + " " + client.getLastName());

        // The phone number is used unless StringUtils.isEmpty reports it empty, in which case the
        // mobile number is passed instead.
        StringUtils.let(
                StringUtils.isEmpty(client.getPhoneNumber()) ? client.getMobileNumber() : client.getPhoneNumber(),
                (v) -> builder.setPhoneNumber(v)
        );

        return builder.build();
    }

}
