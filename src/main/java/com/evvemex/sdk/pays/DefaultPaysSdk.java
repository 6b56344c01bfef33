/*
 * Implements the pays SDK by sending each call to one of three places. Account, activation,
 * transaction and update calls build a request from the card's company id, external account id and
 * processor, and run it through the inherited processResponse. Wallet calls go to the
 * CardWalletManager registered for the provider id, and card-not-present details and PIN screens
 * go to DipHelper and PinHelper. SessionManager holds the shared login state: setting a token
 * replaces the session and then registers the device id, and logout unregisters the device and
 * then clears the session.
 */
package com.evvemex.sdk.pays;

import android.app.Activity;
import android.view.View;

import com.evvemex.sdk.common.EmlLogger;
import com.evvemex.sdk.common.emlapi.EmlApiErrorHandler;
import com.evvemex.sdk.common.entity.CardEntity;
import com.evvemex.sdk.common.entity.TransactionsEntity;
import com.evvemex.sdk.common.model.TransactionsQueryMap;
import com.evvemex.sdk.pays.entity.AccountDetailsEntity;
import com.evvemex.sdk.pays.entity.AccountSummaryEntity;
import com.evvemex.sdk.pays.entity.CardDisplayEntity;
import com.evvemex.sdk.pays.entity.DipEntity;
import com.evvemex.sdk.pays.entity.DisplayEntity;
import com.evvemex.sdk.pays.entity.EmlAccountUpdateEntity;
import com.evvemex.sdk.pays.model.ActivateRequestModel;
import com.evvemex.sdk.pays.model.CardRegistrationUpdateRequestModel;
import com.evvemex.sdk.pays.model.DeactivateRequestModel;
import com.evvemex.sdk.pays.model.DeviceIdModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Date;
import java.util.Map;

/**
 * Package-private, and every collaborator arrives through the constructor into a final field, so
 * one instance keeps the same API, schedulers, session and provider map for its whole lifetime.
 */
final class DefaultPaysSdk extends ApiRequestBase implements PaysSdk {

    private final int apiVersion;
    private final DipHelper dipHelper;
    private final EmlDevices devices;
    /**
     * Wallet managers keyed by provider id; getProvider is the only reader and rejects ids that
     * have no entry.
     */
    private final Map<Integer, CardWalletManager> providers;
    private final PinHelper pinHelper;
    private final SessionManager session;

    /**
     * Schedulers, error handler and logger go to ApiRequestBase; the device registration paths
     * below then use the inherited logger field.
     */
    DefaultPaysSdk(EmlApi api, int apiVersion, Scheduler subscribeScheduler, Scheduler observeScheduler,
                   EmlApiErrorHandler errorHandler, SessionManager session, Map<Integer, CardWalletManager> providers,
                   DipHelper dipHelper, PinHelper pinHelper, EmlLogger logger, EmlDevices devices) {
        super(api, subscribeScheduler, observeScheduler, errorHandler, logger);
        this.apiVersion = apiVersion;
        this.session = session;
        this.providers = providers;
        this.dipHelper = dipHelper;
        this.pinHelper = pinHelper;
        this.devices = devices;
    }

    /**
     * Throws IllegalArgumentException at call time, before any stream exists, so a wallet method
     * given an unknown id throws directly to its caller instead of emitting an error to a
     * subscriber.
     */
    private CardWalletManager getProvider(int providerId) {
        CardWalletManager provider = providers.get(providerId);

        if (provider == null) {
            throw new IllegalArgumentException("Provider not supported: " + providerId);
        }

        return provider;
    }

    /**
     * Sends the id from EmlDevices and drops the response value; doOnError runs before
     * onErrorComplete, so a failure is logged first and then turned into normal completion.
     */
    private Completable registerDevice() {
        return processResponse(ApiRequests.registerDeviceRequest(new DeviceIdModel(devices.getDeviceId())))
                .doOnError((e) -> logger.e("Error registering deviceId", e))
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * Same shape as registerDevice, so it never ends in error; logout relies on that to clear the
     * session even when the server call fails.
     */
    private Completable unregisterDevice() {
        return processResponse(ApiRequests.unregisterDeviceRequest())
                .doOnError((e) -> logger.e("Error unregistering deviceId", e))
                .ignoreElement()
                .onErrorComplete();
    }

    @Override
    public Completable activate(CardEntity card, String activationCode) {
        // Every card-scoped request names the account by this triple of company id, external
        // account id and processor.
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        // The activation code becomes the request body; ignoreElement discards the response so
        // callers see only success or error.
        return processResponse(ApiRequests.activateRequest(new ActivateRequestModel(activationCode), company, account, processor))
                .ignoreElement();
    }

    @Override
    public Completable activatePlastic(CardEntity card, String productType) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        // Reuses ActivateRequestModel, but fills it with the product type instead of an activation
        // code.
        return processResponse(ApiRequests.activatePlasticRequest(new ActivateRequestModel(productType), company, account, processor))
                .ignoreElement();
    }

    @Override
    public Completable addCardToWallet(CardEntity card, int providerId, String cardName) {
        // Uses addCardWithName, whereas resumeAddToWallet calls startAddCard on the same manager.
        return getProvider(providerId).addCardWithName(card, cardName);
    }

    @Override
    public Completable deactivate(CardEntity card, int reason) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        return processResponse(ApiRequests.deactivateRequest(new DeactivateRequestModel(reason), company, account, processor))
                .ignoreElement();
    }

    @Override
    public Single<AccountDetailsEntity> getAccountDetails(CardEntity card, boolean includeBalance, boolean includePending) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        return processResponse(ApiRequests.accountDetailsRequest(includeBalance, includePending, company, account, processor));
    }

    @Override
    public Single<AccountSummaryEntity> getAccountSummary(CardEntity card) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        return processResponse(ApiRequests.accountSummaryRequest(company, account, processor));
    }

    @Override
    public int getApiVersion() {
        return apiVersion;
    }

    @Override
    public Single<DipEntity> getCardNotPresentDetails(CardEntity card) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();

        // Passes the fixed string "a" as the last argument to fetchDipDetails;
        // showCardNotPresentDetails passes no such argument to showDipDetails.
        return dipHelper.fetchDipDetails(company, account, processor, "a");
    }

    @Override
    public Single<TransactionsEntity> getSimplifiedTransactionHistory(CardEntity card, int offset, int limit, Date fromDate,
                                                                      Date toDate, boolean includeForeignExchangeCommission) {
        // Same request as getTransactionHistory but with mode "simplified". The boolean fills the
        // same TransactionsQueryMap slot in both, so its meaning depends on the mode: foreign
        // exchange commission here, authorisation requests with mode "all".
        return processResponse(ApiRequests.transactionsRequest(new TransactionsQueryMap(
                card, offset, limit, fromDate, toDate, "simplified", includeForeignExchangeCommission)));
    }

    @Override
    public Single<TransactionsEntity> getTransactionHistory(CardEntity card, int offset, int limit, Date fromDate,
                                                            Date toDate, boolean includeAuthorisationRequests) {
        return processResponse(ApiRequests.transactionsRequest(new TransactionsQueryMap(card, offset, limit,
                fromDate, toDate, "all", includeAuthorisationRequests)));
    }

    @Override
    public String getIdentifier() {
        return "com.evvemex.sdk.pays";
    }

    @Override
    public String getVersion() {
        return "3.0.0";
    }

    @Override
    public boolean isLoggedIn() {
        return session.isLoggedIn();
    }

    @Override
    public Completable logout() {
        // Because unregisterDevice always completes, session.clear runs after every unregister
        // attempt, whether it succeeded or failed; nothing is cleared until the returned
        // Completable is subscribed.
        return unregisterDevice().doOnComplete(session::clear);
    }

    @Override
    public Observable<Integer> observeWalletStatus(CardEntity card, int providerId) {
        return getProvider(providerId).observeStatus(card);
    }

    @Override
    public Completable presentCardForPayment(CardEntity card, int providerId) {
        return getProvider(providerId).presentCardForPayment(card);
    }

    @Override
    public Observable<Integer> resolveWalletError(CardEntity card, int providerId, int resolution) {
        return getProvider(providerId).resolveWalletError(card, resolution);
    }

    @Override
    public Completable resumeAddToWallet(CardEntity card, int providerId, String cardName) {
        return getProvider(providerId).startAddCard(card, cardName);
    }

    @Override
    public Completable setAuthenticationToken(String authorization) {
        // fromRunnable defers the work, so the session is untouched until subscription; andThen
        // starts device registration only after the new session is stored, and since
        // registerDevice swallows errors the result completes even if registration fails.
        return Completable.fromRunnable(
                () -> {
                    // Clearing first means no state from an earlier session survives next to the
                    // new token.
                    session.clear();
                    session.setSession(authorization);
                }
        ).andThen(registerDevice());
    }

    @Override
    public void showCardNotPresentDetails(CardEntity card, Activity activity, CardDisplayEntity spec, View cardView) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();
        // Unlike the other card calls this returns nothing; DipHelper handles the display with the
        // given activity, spec and view.
        dipHelper.showDipDetails(activity, spec, cardView, company, account, processor);
    }

    @Override
    public Completable showPin(CardEntity card, Activity activity, DisplayEntity spec) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();
        // Passes STEP_COMPLETED_MESSAGE where showUpdatePin passes null; that argument is the only
        // difference between the two calls.
        return pinHelper.launchPinActivity(activity, spec, company, account, processor,
                PinActivity.STEP_COMPLETED_MESSAGE);
    }

    @Override
    public Completable showUpdatePin(CardEntity card, Activity activity, DisplayEntity spec) {
        String company = card.getCompanyId();
        String account = card.getExternalAccountId();
        String processor = card.getProcessor();
        return pinHelper.launchPinActivity(activity, spec, company, account, processor, null);
    }

    @Override
    public Single<AccountDetailsEntity> updateAccountDetails(EmlAccountUpdateEntity update, CardEntity card) {
        return processResponse(ApiRequests.updateAccountDetailsRequest(new CardRegistrationUpdateRequestModel(update),
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor()));
    }
}
